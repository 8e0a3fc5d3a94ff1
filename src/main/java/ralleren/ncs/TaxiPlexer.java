/*
 * Hosts the OBD-II link for one screen: onCreate registers the activity as the "TaxiPlexer"
 * message listener, applies the unit extra and starts the link, and onDestroy undoes each of these
 * steps. The link calls onConnectionStatusChange and onDistanceTravelled from its own thread; each
 * rewrites one of two text fields and calls show, which joins them and posts the text to the UI
 * thread. Errors arrive through the listener methods and are either appended to Exception.txt or
 * shown as a toast.
 */
package ralleren.ncs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * The launcher screen. Started with the OBD adapter's Bluetooth address (extra OBD_Address) and
 * optionally the unit of distance (extra UnitOfDistance, "Km" or "Mile"), it runs the OBD-II link
 * and shows its state, the speed and the distance. The link's callbacks come from its own thread.
 */
public class TaxiPlexer extends Activity implements IMessageListener, OBDII_Bluetooth.OBDEventsCallback {

    public static TaxiPlexer taxiPlexer = null;
    private static File logFolder;
    private OBDII_Bluetooth obd;
    private TextView screen;
    private String linkState = "disconnected";
    private String reading = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        setContentView(screen);
        // Static and read by WriteinLogFile, so it is set before the link starts and can write a
        // log line from its thread.
        logFolder = getExternalFilesDir(null);
        taxiPlexer = this;
        AVL_Service.msg_listeners.put("TaxiPlexer", this);

        String unit = getIntent().getStringExtra("UnitOfDistance");
        // A null extra leaves the static unit as it was, so a later launch without the extra keeps
        // the last unit that was set.
        if (unit != null)
            AVL_Service.SDUnitOfDistance = unit;
        show();
        String address = getIntent().getStringExtra("OBD_Address");
        // Without an address no link is made, obd stays null, and onDestroy skips the cancel.
        if (address != null) {
            obd = new OBDII_Bluetooth(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
            obd.setBluetoothConnectionCallback(this);
            obd.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (obd != null)
            obd.cancel();
        AVL_Service.msg_listeners.remove("TaxiPlexer");
        taxiPlexer = null;
        super.onDestroy();
    }

    @Override
    public void onConnectionStatusChange(boolean isConnectionAlive, boolean isConnectedToELM, BluetoothDevice mmDevice) {
        // isConnectedToELM is checked first, so it shows "OBD connected" whatever
        // isConnectionAlive says; "disconnected" needs both to be false.
        linkState = isConnectedToELM ? "OBD connected" : (isConnectionAlive ? "Bluetooth connected" : "disconnected");
        show();
    }

    @Override
    public void onDistanceTravelled(double currentMetricDistance, double metricSpeed, double metricDistance) {
        boolean miles = AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile");
        // Distance arrives in metres and is converted here: 1609.34 m shows "1.000 miles" under
        // Mile and "1.609 km" under Km. Speed is printed with no decimals under the unit's label.
        reading = String.format(Locale.US, "%.0f %s\n%.3f %s", metricSpeed, miles ? "mph" : "km/h",
                miles ? metricDistance / 1609.34 : metricDistance / 1000, miles ? "miles" : "km");
        show();
    }

    private void show() {
        // Built before posting so the UI-thread lambda shows the pair as it stood at this call,
        // even if the link thread changes a field before the lambda runs.
        String text = linkState + "\n" + reading;
        runOnUiThread(() -> screen.setText(text));
    }

    @Override
    public void exception(String msg) {
        // Each line is a time-of-day stamp, a tab, then the message.
        WriteinLogFile("Exception", AVL_Service.get_HHMMSSsss() + "\t" + msg);
    }

    @Override
    public void exceptionToast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    /** Appends the text as one line to name.txt in the app's external files folder. */
    public static synchronized void WriteinLogFile(String name, String text) {
        // The true flag opens the file for appending, and the static synchronized method lets the
        // UI thread and the link thread each write a whole line in turn.
        try (FileWriter writer = new FileWriter(new File(logFolder, name + ".txt"), true)) {
            writer.write(text + "\n");
        } catch (IOException e) {
            // A failed write only goes to logcat and is not rethrown, so callers on the link
            // thread never see it.
            Log.e("TaxiPlexer", "writing " + name, e);
        }
    }
}
