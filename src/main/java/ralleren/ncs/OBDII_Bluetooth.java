/*
 * Polls an ELM OBD-II adapter over a Bluetooth RFCOMM socket to measure distance driven from
 * vehicle speed. run() connects, sends one speed request and then enters a loop in which each
 * reply read from the socket triggers the next request, so only one command is in flight at a
 * time. Speed replies are integrated over the time between them into a metre total, and
 * distance-since-codes-cleared replies correct that total whenever the counter rises. Results and
 * link state go to the registered OBDEventsCallback, errors to the AVL_Service message listeners,
 * and cancel() ends the loop by clearing isReceive and closing the socket.
 */
package ralleren.ncs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import ralleren.ncs.obd.commands.ObdCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One instance serves one device; start() runs connect and the receive loop on this thread.
 */
class OBDII_Bluetooth extends Thread {

    /**
     * Set true once a socket is open or a line is read; cleared by cancel and by failed connects.
     */
    public boolean isConnectionAlive = false;
    /**
     * Becomes true only when a hex reply arrives and false on UNABLETOCONNECT or cancel; the
     * receive loop reports each transition once.
     */
    public boolean isConnectedToELM = false;
    private BluetoothDevice mmDevice        = null;
    private BluetoothSocket mmSocket;
    private InputStream     mmInStream;
    private OutputStream    mmOutStream;
    private String          address;
    /**
     * Command last written by sendMessage; a NODATA reply is blamed on it to decide whether the
     * codes-cleared distance request is supported.
     */
    private String          lastCommand = ObdCommand.getCodesClearedDistance;
    /**
     * Loop flag for start_receiver; cancel clears it so the loop ends after the current read.
     */
    private boolean         isReceive   = true;
    /**
     * Starts true so the codes-cleared distance is requested at least once; flips to false when
     * that request returns NODATA and back to true when any other request does.
     */
    private boolean        isCCDistanceCommandSupported = true;
    /**
     * Must be set before start(), since connect and the receive loop call it without a null check.
     */
    private OBDEventsCallback bt_callback;

    public interface OBDEventsCallback
    {
        void onConnectionStatusChange(boolean isConnectionAlive, boolean isConnectedToELM, BluetoothDevice mmDevice);
        void onDistanceTravelled(double currentMetricDistance, double metricSpeed, double metricDistance);
    }

    public  void setBluetoothConnectionCallback(OBDEventsCallback c) {
        this.bt_callback = c;
    }

    public OBDII_Bluetooth(BluetoothDevice device)
    {
        this.setName("OBD_Bluetooth");
        this.mmDevice = device;
    }

    /**
     * Needs the device to be bonded: an unbonded device only gets a bonding request or a pairing
     * toast and the method returns with no socket, which makes run() end without polling.
     * Otherwise it opens an RFCOMM socket, publishes the streams and sends the adapter setup
     * commands; failures are reported through the callback as a dead link.
     */
    public void connect()
    {
        // Cancel any running discovery before connecting.
        try{ BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); }
        catch(Exception ex){
            for (IMessageListener msg_listener: AVL_Service.msg_listeners.values()) {
            msg_listener.exception("[exception in OBD_bluetooth][connect][" +ex.getMessage()+"]");
        }
        }

        try{
            // Holding the current thread's monitor is what lets this.wait pause when connect runs
            // on this thread from run().
            synchronized (Thread.currentThread()) {

                try{

                    if (mmDevice.getBondState() == BluetoothDevice.BOND_NONE)
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            mmDevice.createBond();
                        else
                            for (IMessageListener msg_listener: AVL_Service.msg_listeners.values()) {
                                msg_listener.exceptionToast("Perform Bluetooth Pairing from Settings");
                            }
                        return;
                    }
                    else
                    {
                        //if BT socket is already opened then close it so that new conn can be opened.
                        if(mmSocket != null)
                        {
                            mmSocket.close();
                            mmSocket = null;
                        }

                        try{
                            // The UUID is the standard Serial Port Profile identifier.
                            mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                            mmSocket.connect();
                        }
                        catch(Exception ex)
                        {
                            // The failed socket is closed before the fallback replaces it.
                            try{ if(mmSocket != null) mmSocket.close(); } catch(IOException closeException){}
                            // Fallback when the service-record socket cannot connect: the hidden
                            // createRfcommSocket method is looked up by reflection and called with
                            // channel 1; if that also fails, the exception reaches the outer
                            // handlers, which report the link as down.
                            Method m = mmDevice.getClass().getMethod("createRfcommSocket", Integer.TYPE);
                            mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                            mmSocket.connect();
                        }

                        if(mmSocket == null)
                        {
                            isConnectionAlive = false;
                            bt_callback.onConnectionStatusChange(isConnectionAlive, false, mmDevice);
                            return;
                        }

                        mmInStream = mmSocket.getInputStream();
                        mmOutStream = mmSocket.getOutputStream();
                        address = mmDevice.getAddress();
                        isConnectionAlive = true;
                        isReceive = true;

                        // Reported with the ELM flag false: the socket is up, but the adapter only
                        // counts as connected once its first hex reply is parsed in
                        // start_receiver.
                        bt_callback.onConnectionStatusChange(isConnectionAlive,false, mmDevice);
                        try {
                            // Setup order is echo off, line feeds off, timeout, then automatic
                            // protocol selection, with 200 ms pauses between commands so each is
                            // handled before the next is sent.
                            new EchoOffCommand().run(mmInStream, mmOutStream);
                            this.wait(200);
                            new LineFeedOffCommand().run(mmInStream, mmOutStream);
                            this.wait(200);
                            new TimeoutCommand(125).run(mmInStream, mmOutStream);
                            this.wait(200);
                            new SelectProtocolCommand(ObdProtocols.AUTO).run(mmInStream, mmOutStream);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            isConnectionAlive = false;
                            isReceive = false;
                            bt_callback.onConnectionStatusChange(isConnectionAlive,false, mmDevice);
                        }
                        catch (Exception e) {
                            LogExceptionMSG("[exception in OBD_Bluetooth][Connect][" +e.getMessage()+"]");
                        }
                    }
                }
                catch(IOException connectException)
                {
                    connectException.printStackTrace();
                    isConnectionAlive = false;
                    isReceive = false;
                    bt_callback.onConnectionStatusChange(isConnectionAlive, false, mmDevice);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            isConnectionAlive = false;
            isReceive = false;
            bt_callback.onConnectionStatusChange(isConnectionAlive,false, mmDevice);
        }
    }
    /**
     * Thread body: renames the thread, connects, and only if a socket exists waits 200 ms, starts
     * the timing clock and sends the first speed request before blocking in the receive loop until
     * it ends.
     */
    public void run()
    {
        Thread.currentThread().setName("OBD_Receiver");
        this.connect();
        try
        {
            synchronized (Thread.currentThread()) {
                if(mmSocket != null)
                {
                    this.wait(200);
                    // Taking startTime here makes the first speed reply's interval run from the
                    // first request.
                    startTime = System.currentTimeMillis();
                    this.sendMessage(ObdCommand.getSpeed);
                    // start_receiver calls this.wait, so it must run inside this synchronized
                    // block.
                    this.start_receiver();
                }
            }
        }
        catch (Exception e){}
    }

    /**
     * Distances below are in metres and speed in km/h; ref_MetricDistance is the metre total at
     * the last codes-cleared counter step and stays zero until the first step is seen.
     */
    private double  metricSpeed             = 0;
    private long    startTime               = 0;
    private long    endTime                 = 0;
    private double  currentMetricDistance = 0;
    private double  metricDistance          = 0;
    private double  codesClearedDistance  = 0;
    private double  ref_MetricDistance      = 0;
    private void start_receiver()
    {
        // readLine blocks until the adapter sends a line; cancel() closing the socket makes it
        // fail with an IOException.
        BufferedReader reader = new BufferedReader(new InputStreamReader(mmInStream, StandardCharsets.UTF_8));
        String line;
        while(isReceive)
        {
            try{
                line = reader.readLine();
                // readLine returns null at end of stream: the adapter has closed the link, which is
                // handled as a read failure.
                if(line == null)
                    throw new IOException("disconnected");
                // Strips the prompt character, all whitespace, bus-init text and dots, so "41 0D
                // 7B >" becomes "410D7B" and "NO DATA" becomes "NODATA", the forms the checks
                // below compare against.
                line = line.replaceAll(">", "").replaceAll("\\s", "").replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");
                isConnectionAlive = true;
                Log.d("Bytes from OBD",line);

                // Only all-hex lines are data replies; an empty line fails this match and the text
                // checks below, so it is skipped.
                if (line.matches("([0-9A-F])+"))
                {
                    if(!isConnectedToELM)
                        bt_callback.onConnectionStatusChange(isConnectionAlive,true, mmDevice);
                    isConnectedToELM = true;

                    List<Integer> ResponseValues = new ArrayList<Integer>();
                    // Convert response hex string to integer values
                    for (int i = 0; i + 2 <= line.length(); i += 2)
                        ResponseValues.add(Integer.decode("0x" + line.substring(i, i + 2)));
                    //Message = '41 0D 7B 00 00 00 00 00 00 00 00 00 00'
                    //ResponseCode = 41
                    //PID = 0D
                    //SpeedValue = 7B

                    if(line.startsWith(ObdCommand.speed))
                    {
                        // A lower reading is averaged with the previous one before the distance
                        // step, e.g. 50 then 30 km/h uses 40; a higher reading is used as is. The
                        // raw reading is stored again after the step, so the average only affects
                        // distance.
                        if(ResponseValues.get(2) < metricSpeed)
                            metricSpeed = (metricSpeed + ResponseValues.get(2))/2;
                        else
                            metricSpeed = ResponseValues.get(2);
                        endTime = System.currentTimeMillis();

                        if(metricSpeed > 0)
                            currentMetricDistance = metricSpeed * 0.28 * ((double)(endTime-startTime)/1000);
                        else
                            currentMetricDistance = 0;

                        // Restarting the clock right after the reply makes each interval cover one
                        // request-reply round trip, including the 200 ms pause.
                        startTime = System.currentTimeMillis();
                        metricDistance += currentMetricDistance;
                        metricSpeed = ResponseValues.get(2);
                        // Speed goes to the callback in miles per hour when the configured unit is
                        // "Mile", while both distances stay in metres.
                        bt_callback.onDistanceTravelled(currentMetricDistance,
                                ((AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile"))?(metricSpeed/1.60934):metricSpeed),
                                metricDistance);

                        if(currentMetricDistance > 0)
                        {
                            TaxiPlexer.WriteinLogFile("OBD",
                                                AVL_Service.get_HHMMSSsss() + "\t" +
                                                ((AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile"))?(ResponseValues.get(2)/1.60934):(ResponseValues.get(2))) + "\t" +
                                                String.format(java.util.Locale.US,"%.2f", metricDistance) + "\t" +
                                                codesClearedDistance);

                            // While the car moves and the request is supported, the next request
                            // is the codes-cleared distance, so that reading is interleaved with
                            // speed polls; at standstill only speed is polled.
                            this.wait(200);
                            if(isCCDistanceCommandSupported)
                                this.sendMessage(ObdCommand.getCodesClearedDistance);
                            else
                                this.sendMessage(ObdCommand.getSpeed);
                        }
                        else
                        {
                            this.wait(200);
                            this.sendMessage(ObdCommand.getSpeed);
                        }
                    }
                    else if(line.startsWith(ObdCommand.codesClearedDistance))
                    {
                        // The counter is two bytes, A×256+B: bytes 0x01 and 0x2C give 300.
                        double receivedCCDistance = ResponseValues.get(2)*256 + ResponseValues.get(3);

                        // A rise over a nonzero previous reading marks one counter step; the
                        // metres counted since the last step are compared with 1000 plus a third
                        // of the latest increment. E.g. reference 5000, total 5950, last increment
                        // 30: uncorrected 950, correction 1000+10-950 = 60.
                        if((codesClearedDistance > 0) && (receivedCCDistance > codesClearedDistance))
                        {
                            double uncorrectedDistance = metricDistance - ref_MetricDistance;
                            double correction = (1000 + (currentMetricDistance/3)) - uncorrectedDistance;

                            if(TaxiPlexer.taxiPlexer != null)
                                TaxiPlexer.taxiPlexer.exceptionToast(
                                                    String.format(java.util.Locale.US,
                                                    "Ref Distance: %.2f %s\nDifference = %.0f",
                                                    ((AVL_Service.SDUnitOfDistance.equalsIgnoreCase("mile"))?(metricDistance/1609.34):(metricDistance/1000)),
                                                    AVL_Service.SDUnitOfDistance,
                                                    correction));

                            TaxiPlexer.WriteinLogFile("OBD",
                                                AVL_Service.get_HHMMSSsss() + "\t" +
                                                ((AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile"))?(metricSpeed/1.60934):metricSpeed) + "\t" +
                                                String.format(java.util.Locale.US,"%.2f", metricDistance + correction + (currentMetricDistance/3)) + "\t" +
                                                receivedCCDistance + "\t" +
                                                String.format(java.util.Locale.US,"%.2f", correction));

                            // The correction is applied only once a reference exists, so the first
                            // step after start merely sets the reference.
                            if(ref_MetricDistance > 0)
                                metricDistance += correction;

                            // The new reference adds the same third of the last increment that was
                            // added to 1000 above.
                            ref_MetricDistance = metricDistance + (currentMetricDistance/3);
                        }

                        // Stored on every reply so the next rise is measured against the latest
                        // counter; the first reading only seeds it.
                        codesClearedDistance = receivedCCDistance;

                        this.wait(200);
                        this.sendMessage(ObdCommand.getSpeed);
                    }
                }
                else if (line.equalsIgnoreCase("UNABLETOCONNECT"))
                {
                    // The drop is reported only on the transition from connected, and speed
                    // requests keep being sent so polling retries.
                    if(isConnectedToELM)
                        bt_callback.onConnectionStatusChange(isConnectionAlive,false, mmDevice);
                    isConnectedToELM = false;
                    this.wait(200);
                    this.sendMessage(ObdCommand.getSpeed);
                }
                else if (line.equalsIgnoreCase("NODATA"))
                {
                    // NODATA after a codes-cleared distance request marks that request
                    // unsupported; after any other request it marks it supported again.
                    isCCDistanceCommandSupported = !lastCommand.equals(ObdCommand.getCodesClearedDistance);
                    this.wait(200);
                    this.sendMessage(ObdCommand.getSpeed);
                }
            }catch (IOException e)
            {
                // Read failures, including end of stream, close the link, report it down and leave
                // the loop; the message keeps the text before the first comma, e.g. "OBD
                // disconnected".
                this.cancel();
                bt_callback.onConnectionStatusChange(false, false, mmDevice);
                LogExceptionMSG("OBD " + ((e.getMessage().length() > 0)?(e.getMessage().split(",")[0]):("disconnected")));
                break;
            }
            catch (Exception ex){
                LogExceptionMSG("[exception in OBD_Bluetooth]\n[" + ex.getMessage() + "]");
                // A reply that cannot be parsed, such as one cut short, still gets the next speed
                // request, so polling goes on.
                if(isReceive)
                    this.sendMessage(ObdCommand.getSpeed);
            }
        }

        // Also reached when cancel() cleared isReceive from elsewhere; a second cancel only
        // repeats the flag clearing and interrupt, since the socket was already nulled.
        this.cancel();
    }

    /**
     * Writes the command with a carriage return terminator, locking the output stream so writes
     * from different threads don't interleave; lastCommand changes only after a successful write.
     * Any failure, including streams not yet opened, cancels the connection and reports it down.
     */
    public void sendMessage(String cmd)
    {
        try {
            synchronized (mmOutStream) {
                mmOutStream.write((cmd + "\r").getBytes());
            }
            lastCommand = cmd;
            Log.d("Bytes to OBD", cmd);
        }
        catch (Exception e)
        {
            this.cancel();
            bt_callback.onConnectionStatusChange(false, false, mmDevice);
        }
    }


    private void LogExceptionMSG(String msg){

        for (IMessageListener msg_listener: AVL_Service.msg_listeners.values()) {
            msg_listener.exception(msg);
        }

    }

    /**
     * Clears all three flags so the receive loop exits, closes the socket to unblock a pending
     * read, and interrupts the thread to break a wait(200) in progress.
     */
    public void cancel()
    {
        isConnectedToELM = false;
        isConnectionAlive = false;
        isReceive = false;
        try
        {
            if(mmSocket != null)
            {
                mmSocket.close();
                mmSocket = null;
            }
        }
        catch(Exception ex){}
        this.interrupt();
    }

    /**
     * Bluetooth address recorded on the last successful connect; null before that.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Sets the bonding PIN through the hidden convertPinToBytes and setPin methods found by
     * reflection; failures are only printed.
     */
    public void setpin(String pin) {
        try {
          Class<?> clazz = Class.forName(BluetoothDevice.class.getCanonicalName());

          Method m = clazz.getMethod("convertPinToBytes", new Class[] {String.class});
          byte[] pinBytes = (byte[]) m.invoke(mmDevice, pin);
          m = clazz.getMethod("setPin", new Class[] {byte[].class});
          m.invoke(mmDevice, new Object[] {pinBytes});

        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    /**
     * Calls createBond by reflection; returns false if the lookup or the call throws.
     */
    public boolean pairDevice() {
        try {
            Class<?> clazz = Class.forName(BluetoothDevice.class.getCanonicalName());
            Method m = clazz.getMethod("createBond");
            return (boolean)m.invoke(mmDevice);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Acts on the given device, not mmDevice, via the hidden removeBond method; failures go to the
     * message listeners.
     */
    protected void unpairDevice(BluetoothDevice device) {
        try {
          Method m = device.getClass()
              .getMethod("removeBond", (Class[]) null);
          m.invoke(device, (Object[]) null);
          } catch (Exception e) {
              for (IMessageListener msg_listener: AVL_Service.msg_listeners.values())
              {
                  msg_listener.exception("[exception in OBD_bluetooth][unpairDevice][" +e.getMessage()+"]");
              }
        }
    }
}
