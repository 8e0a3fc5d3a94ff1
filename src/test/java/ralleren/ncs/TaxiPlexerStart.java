/*
 * Provides the helpers the link tests share, and a start test that drives a short run and prints
 * the results. attachAdapter must run before launch, so the Elm327 thread is already on the
 * device's socket when the link connects. waitFor is the only helper that runs the main looper, so
 * screen text and toasts posted through runOnUiThread appear only after a call to it. log and
 * linkRunning read the results that the app's threads leave behind.
 */
package ralleren.ncs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts TaxiPlexer as Android would, under Robolectric, with the ELM327 stand-in on the Bluetooth
 * socket, drives a few speeds and one counter step, and prints what the driver sees and the OBD log.
 * Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiPlexerStart {

    /**
     * Each helper and test uses this one address, so the device whose socket is fed is the one the
     * screen opens.
     */
    static final String ADDRESS = "02:00:00:0B:D2:01";

    /** Grants the Bluetooth permissions and attaches the stand-in to the device at ADDRESS. */
    static Elm327 attachAdapter(int bondState) throws IOException {
        // Both Bluetooth permissions are granted before the link runs, so its Bluetooth calls are
        // allowed.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setBondState(bondState);
        // The app writes to this socket's output, which the Elm327 reads through the sink; the
        // Elm327's replies go through the feeder to the socket's input, which the app reads.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        Elm327 elm = new Elm327(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        elm.start();
        return elm;
    }

    static ActivityController<TaxiPlexer> launch(String address, String unit) {
        // Passes both extras under the names TaxiPlexer reads.
        Intent intent = new Intent(app(), TaxiPlexer.class).putExtra("OBD_Address", address).putExtra("UnitOfDistance", unit);
        // setup runs the activity through create, start and resume, so the link has been started
        // when this returns.
        return Robolectric.buildActivity(TaxiPlexer.class, intent).setup();
    }

    /** Runs the screen's posted work until the condition holds, for ten seconds at most. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and returns false when time runs out instead of throwing, so each
        // caller must assert the result.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs the tasks queued on the main looper, which delivers the text posted by show and
            // any toasts.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    static String text(TaxiPlexer screen) {
        // The TextView is the only child of the content frame that setContentView filled.
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    static List<String> log(String name) {
        File file = new File(app().getExternalFilesDir(null), name + ".txt");
        try {
            // A log that was never written reads as an empty list.
            return file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether a link thread is still running. */
    static boolean linkRunning() {
        // Link threads are recognised by the "OBD_" name prefix.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OBD_"));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void start() throws Exception {
        Elm327 elm = attachAdapter(BluetoothDevice.BOND_BONDED);
        elm.codesClearedKm = 1200;
        ActivityController<TaxiPlexer> controller = launch(ADDRESS, "Km");
        TaxiPlexer screen = controller.get();
        // Each speed is held for 1.5 s, then one waitFor pass runs the posted UI work before the
        // screen is printed.
        for (int kmh : new int[] {0, 40, 90, 60}) {
            elm.speed = kmh;
            Thread.sleep(1500);
            waitFor(() -> true);
            System.out.println("[screen] " + text(screen).replace('\n', ' '));
        }
        // The counter rises by one, and the toast is printed only if one appears within ten
        // seconds.
        elm.codesClearedKm = 1201;
        if (waitFor(() -> ShadowToast.shownToastCount() > 0))
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast().replace('\n', ' '));
        // The screen is destroyed, which cancels the link, before the OBD log is read.
        controller.pause().stop().destroy();
        for (String line : log("OBD"))
            System.out.println("[OBD log] " + line);
    }
}
