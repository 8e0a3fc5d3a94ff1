/*
 * Robolectric tests that run the OBD-II link end to end through TaxiPlexer. Each test attaches the
 * Elm327 thread to the socket of ADDRESS, launches the screen, and then waits with waitFor until
 * the commands the adapter recorded, the screen text, the toasts or the log files reach the
 * expected state. closeScreen destroys any screen a test leaves open, so its link is cancelled
 * before the next test starts.
 */
package ralleren.ncs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralleren.ncs.TaxiPlexerStart.ADDRESS;
import static ralleren.ncs.TaxiPlexerStart.attachAdapter;
import static ralleren.ncs.TaxiPlexerStart.launch;
import static ralleren.ncs.TaxiPlexerStart.linkRunning;
import static ralleren.ncs.TaxiPlexerStart.log;
import static ralleren.ncs.TaxiPlexerStart.text;
import static ralleren.ncs.TaxiPlexerStart.waitFor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OBDII_BluetoothTest {

    private ActivityController<TaxiPlexer> controller;

    @After
    public void closeScreen() {
        // A test that closes the screen itself sets controller to null, so the screen is not
        // destroyed twice.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private TaxiPlexer open(String unit) {
        controller = launch(ADDRESS, unit);
        return controller.get();
    }

    private static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /**
     * Counts exact matches over the whole recorded list; the CopyOnWriteArrayList lets the stream
     * run while the adapter thread is still appending.
     */
    private static long count(Elm327 elm, String command) {
        return elm.commands.stream().filter(command::equals).count();
    }

    private static double shownDistance(TaxiPlexer screen) {
        // The third screen line holds the distance: "0.000 km" parses to 0.0, and the unit word
        // after the space is dropped.
        return Double.parseDouble(text(screen).split("\n")[2].split(" ")[0]);
    }

    @Test
    public void connectCancelsDiscoverySetsTheAdapterUpAndPollsSpeed() throws Exception {
        // Discovery is started before launch so the test can check that connecting turned it off.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        Elm327 elm = attachAdapter(BluetoothDevice.BOND_BONDED);
        // With the car unreachable every PID request gets UNABLE TO CONNECT, so the link never
        // reaches "OBD connected" and keeps sending 010D.
        elm.carReachable = false;
        TaxiPlexer screen = open("Km");

        assertTrue(waitFor(() -> elm.commands.size() >= 6));
        // The four AT setup commands come first and in this order, and speed polling follows.
        assertEquals(List.of("AT E0", "AT L0", "AT ST 7d", "AT SP 0", "010D", "010D"), elm.commands.subList(0, 6));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("Bluetooth connected\n", text(screen));
    }

    @Test
    public void anUnbondedAdapterIsAskedToBondAndGetsNoSocket() throws Exception {
        Elm327 elm = attachAdapter(BluetoothDevice.BOND_NONE);
        // The bond request succeeds, and the test then waits until the device is bonded and no
        // OBD_ thread is left; no command may have been sent.
        shadowOf(device()).setCreatedBond(true);
        TaxiPlexer screen = open("Km");

        assertTrue(waitFor(() -> device().getBondState() == BluetoothDevice.BOND_BONDED && !linkRunning()));
        assertTrue(elm.commands.isEmpty());
        assertEquals("disconnected\n", text(screen));
    }

    @Test
    public void speedRepliesGiveTheDistanceOnScreenAndMovingSamplesInTheLog() throws Exception {
        Elm327 elm = attachAdapter(BluetoothDevice.BOND_BONDED);
        TaxiPlexer screen = open("Km");
        // At 0 km/h three polls pass with no OBD log line and no 0131 request.
        assertTrue(waitFor(() -> count(elm, "010D") >= 3));
        assertEquals("OBD connected\n0 km/h\n0.000 km", text(screen));
        assertTrue(log("OBD").isEmpty());
        assertEquals(0, count(elm, "0131"));

        long start = System.currentTimeMillis();
        elm.speed = 72;
        assertTrue(waitFor(() -> log("OBD").size() >= 3));
        // The time since the speed change sets the upper bound on the logged distance.
        double seconds = (System.currentTimeMillis() - start) / 1000.0;
        String[] line = log("OBD").get(2).split("\t");
        assertEquals("72.0", line[1]);
        double metres = Double.parseDouble(line[2]);
        // 72 km/h is 20.16 m/s by the link's factor; three samples are each at least 0.2 s apart.
        assertTrue(metres > 20.16 * 0.6 && metres < 20.16 * (seconds + 1));
        // 0.012 km is 12 m, just under the 12.1 m lower bound above, so the screen must show the
        // distance travelled.
        assertTrue(waitFor(() -> text(screen).startsWith("OBD connected\n72 km/h\n") && shownDistance(screen) > 0.012));

        // A speed reply cut short is skipped, and polling goes on.
        elm.truncateNextSpeedReply = true;
        int sent = elm.commands.size();
        // The flag goes back to false once the short reply is sent, and three more commands after
        // that show that polling went on.
        assertTrue(waitFor(() -> !elm.truncateNextSpeedReply && elm.commands.size() >= sent + 3));
    }

    @Test
    public void eachRiseOfTheCodesClearedCounterIsToastedAndCorrectsFromTheSecondOn() throws Exception {
        Elm327 elm = attachAdapter(BluetoothDevice.BOND_BONDED);
        elm.speed = 50;
        // The adapter sends 300 as two bytes, 300 >> 8 = 0x01 and 300 & 0xFF = 0x2C, giving "41 31
        // 01 2C".
        elm.codesClearedKm = 300;
        TaxiPlexer screen = open("Mile");
        assertTrue(waitFor(() -> count(elm, "0131") >= 2));
        // Two replies with an unchanged counter raise no toast; only a rise is reported.
        assertEquals(0, ShadowToast.shownToastCount());

        elm.codesClearedKm = 301;
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Ref Distance: 0\\.\\d\\d Mile\nDifference = \\d+"));
        // 50 km/h shows as 31 mph under the Mile unit.
        assertTrue(text(screen).startsWith("OBD connected\n31 mph\n"));
        // The first rise only sets the reference, so the shown distance stays near zero.
        assertTrue(shownDistance(screen) < 0.1);

        elm.codesClearedKm = 302;
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2));
        // The distance now stands about 1 km (0.62 miles) past the reference that the first rise set.
        assertTrue(waitFor(() -> shownDistance(screen) > 0.62));
        List<String> obdLog = log("OBD");
        // A five-field OBD log line carries the counter in its fourth field, here 302.0.
        assertTrue(obdLog.stream().anyMatch(l -> l.split("\t").length == 5 && l.split("\t")[3].equals("302.0")));
    }

    @Test
    public void noDataTurnsCodesClearedPollingOffAfter0131AndOnAgainAfter010D() throws Exception {
        Elm327 elm = attachAdapter(BluetoothDevice.BOND_BONDED);
        elm.speed = 50;
        open("Km");
        assertTrue(waitFor(() -> elm.commands.contains("0131")));
        int first = elm.commands.indexOf("0131");
        assertTrue(waitFor(() -> elm.commands.size() >= first + 5));
        // While the counter has no value 0131 is sent once: after its NO DATA reply only speed is
        // polled for the next five commands.
        assertEquals(first, elm.commands.lastIndexOf("0131"));

        // Speed replies turn to NO DATA for two commands; once speed returns, a later 0131 shows
        // that counter polling is back on.
        elm.speed = null;
        int sent = elm.commands.size();
        assertTrue(waitFor(() -> elm.commands.size() >= sent + 2));
        elm.speed = 50;
        assertTrue(waitFor(() -> elm.commands.lastIndexOf("0131") > first));
    }

    @Test
    public void unableToConnectReportsTheCarLostAndKeepsPollingSpeed() throws Exception {
        Elm327 elm = attachAdapter(BluetoothDevice.BOND_BONDED);
        TaxiPlexer screen = open("Km");
        assertTrue(waitFor(() -> text(screen).startsWith("OBD connected")));

        elm.carReachable = false;
        // Losing the car drops the state to "Bluetooth connected", and the next two commands are
        // both speed requests.
        assertTrue(waitFor(() -> text(screen).startsWith("Bluetooth connected")));
        int sent = elm.commands.size();
        assertTrue(waitFor(() -> elm.commands.size() >= sent + 2));
        assertEquals(List.of("010D", "010D"), elm.commands.subList(sent, sent + 2));

        // A reachable car again brings the state back to "OBD connected".
        elm.carReachable = true;
        assertTrue(waitFor(() -> text(screen).startsWith("OBD connected")));
    }

    @Test
    public void aReadErrorCancelsTheLinkAndLogsItsReason() throws Exception {
        Elm327 elm = attachAdapter(BluetoothDevice.BOND_BONDED);
        TaxiPlexer screen = open("Km");
        assertTrue(waitFor(() -> text(screen).startsWith("OBD connected")));

        // Once switched off, the adapter ends at the next command without replying, so the link's
        // read fails.
        elm.switchOff();
        assertTrue(waitFor(() -> text(screen).startsWith("disconnected") && !linkRunning()));
        // Matches a stamp of digits, colons and dots, a tab, "OBD " and a reason that is not
        // empty.
        assertTrue(log("Exception").stream().anyMatch(l -> l.matches("[\\d:.]+\tOBD \\S.*")));
    }

    @Test
    public void closingTheScreenCancelsTheLink() throws Exception {
        attachAdapter(BluetoothDevice.BOND_BONDED);
        TaxiPlexer screen = open("Km");
        assertTrue(waitFor(() -> text(screen).startsWith("OBD connected")));

        controller.pause().stop().destroy();
        controller = null;
        assertTrue(waitFor(() -> !linkRunning()));
        // The device's socket must no longer report being connected.
        assertFalse(device().createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
        // onDestroy cleared the static reference and removed the only listener.
        assertNull(TaxiPlexer.taxiPlexer);
        assertTrue(AVL_Service.msg_listeners.isEmpty());
    }

    @Test
    public void pairingCallsSetThePinBondAndUnbondAndReportAFailedUnbond() {
        // Set up with no extras, so no link starts; creating the activity still sets the log
        // folder that unpairDevice writes to.
        controller = Robolectric.buildActivity(TaxiPlexer.class).setup();
        BluetoothDevice device = device();
        OBDII_Bluetooth link = new OBDII_Bluetooth(device);

        link.setpin("0000");
        // setpin hands the pin string's bytes to the device.
        assertArrayEquals("0000".getBytes(), shadowOf(device).getPin());
        shadowOf(device).setCreatedBond(true);
        assertTrue(link.pairDevice());
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        link.unpairDevice(device);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        assertTrue(log("Exception").isEmpty());

        // Without the BLUETOOTH_CONNECT permission the device refuses removeBond.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        link.unpairDevice(device);
        // The refused removeBond is written to Exception.txt, tagged with the method name.
        assertTrue(log("Exception").get(0).contains("[unpairDevice]"));
    }
}
