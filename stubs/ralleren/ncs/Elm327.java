/*
 * Stand-in for the ELM327 OBD-II adapter and the car behind it: a device, not rebuilt here. It reads
 * the commands that the app writes (each ends in "\r") and writes each reply followed by "\r\r>":
 * "OK" to AT commands; to 010D, the speed in km/h that its caller sets, or once, when its caller asks,
 * a reply without that data byte; to 0131, the kilometres since codes were cleared that its caller
 * sets; NO DATA to either while its caller gives no value; UNABLE TO CONNECT to a PID request while
 * its caller says the car is unreachable. Switched off, it ends its
 * thread at the next command without a reply, so the app's read fails as a lost link does.
 */
package ralleren.ncs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class Elm327 extends Thread {

    public volatile Integer speed = 0;
    public volatile Integer codesClearedKm = null;
    public volatile boolean carReachable = true;
    public volatile boolean truncateNextSpeedReply = false;
    private volatile boolean switchedOff = false;
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private final InputStream fromApp;
    private final OutputStream toApp;

    public Elm327(InputStream fromApp, OutputStream toApp) {
        super("ELM327");
        setDaemon(true);
        this.fromApp = fromApp;
        this.toApp = toApp;
    }

    public void switchOff() {
        switchedOff = true;
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        try {
            while (true) {
                // The app writes without flushing, which would leave a piped read asleep for a second.
                for (int i = 0; i < 100 && fromApp.available() == 0; i++)
                    Thread.sleep(10);
                int c = fromApp.read();
                if (c == -1)
                    return;
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                if (switchedOff)
                    return;
                commands.add(command.toString());
                toApp.write((reply(command.toString()) + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                toApp.flush();
                command.setLength(0);
            }
        } catch (IOException | InterruptedException linkClosed) {
            // The app's end of the link is gone.
        }
    }

    private String reply(String command) {
        Integer kmh = speed, km = codesClearedKm;
        if (command.startsWith("AT"))
            return "OK";
        if (!carReachable)
            return "UNABLE TO CONNECT";
        if (command.equals("010D") && truncateNextSpeedReply) {
            truncateNextSpeedReply = false;
            return "41 0D";
        }
        if (command.equals("010D") && kmh != null)
            return String.format(Locale.US, "41 0D %02X", kmh);
        if (command.equals("0131") && km != null)
            return String.format(Locale.US, "41 31 %02X %02X", km >> 8, km & 0xFF);
        return "NO DATA";
    }
}
