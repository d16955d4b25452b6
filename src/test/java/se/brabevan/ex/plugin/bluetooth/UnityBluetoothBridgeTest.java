/*
 * Checks each UnityBluetoothBridge call against Robolectric's simulated adapter and devices,
 * through what the calls return and what reaches Unity. UnitySendMessage prints to System.out,
 * which each test captures into a buffer; sent() returns and clears it. setUp rebuilds the
 * bridge's static state so that no receiver or service survives from an earlier test. Asynchronous
 * results are checked only after settle, which runs the background tasks and the main looper.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brabevan.ex.plugin.UnityExample.received;
import static se.brabevan.ex.plugin.UnityExample.settle;

@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothBridgeTest {

    private static final String UNIT = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";

    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // A new app: a new service and no receiver registered yet.
        ReflectionHelpers.setStaticField(UnityBluetoothBridge.class, "deviceConnect", null);
        // The bridge's fields are static and outlive a single test, so each test gets a fresh
        // service.
        ReflectionHelpers.setStaticField(UnityBluetoothBridge.class, "bluetoothService", new BluetoothService());
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter enabled and the two devices named, EX-1 passes the EX- prefix given in
        // init and Headset does not.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(UNIT)).setName("EX-1");
        shadowOf(adapter.getRemoteDevice(OTHER)).setName("Headset");
        // Autoflush makes each printed Unity message land in the buffer at once.
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void tearDown() {
        // Restores the real standard output captured when the test object was built.
        System.setOut(stdout);
    }

    /** What Unity was sent since the last call, and clears it. */
    private String sent() {
        String text = unity.toString();
        // Clearing the buffer makes the next sent() show only newer messages.
        unity.reset();
        return text;
    }

    private void init() {
        UnityBluetoothBridge.initBluetooth("Receiver", "EX-");
    }

    @Test
    public void initReportsTheAdapterState() {
        init();
        assertEquals("Receiver RXCallback Bluetooth enabled\n", sent());

        shadowOf(adapter).setEnabled(false);
        init();
        assertEquals("Receiver RXCallback Error: Bluetooth not enabled\n", sent());

        // The adapter-missing case is set last, after the enabled and disabled cases have been
        // checked.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        init();
        assertEquals("Receiver RXCallback Error: Bluetooth adapter not available\n", sent());
    }

    @Test
    public void discoveryStartsAndIsCancelled() {
        init();
        assertTrue(UnityBluetoothBridge.startDiscovery());
        assertTrue(UnityBluetoothBridge.isDiscovering());
        // Cancelling while a discovery runs returns true and ends it.
        assertTrue(UnityBluetoothBridge.cancelDiscovery());
        assertFalse(UnityBluetoothBridge.isDiscovering());
        // Nothing left to cancel.
        assertFalse(UnityBluetoothBridge.cancelDiscovery());
    }

    @Test
    public void createBondBondsTheDevice() {
        // The device is set to accept a bond before createBond asks for one.
        shadowOf(adapter.getRemoteDevice(UNIT)).setCreatedBond(true);
        init();
        assertTrue(UnityBluetoothBridge.createBond(UNIT));
        assertEquals(BluetoothDevice.BOND_BONDED, adapter.getRemoteDevice(UNIT).getBondState());
    }

    @Test
    public void bondedDevicesAreListedOrMarkedNone() {
        init();
        // With no bonded devices, the fixed marker BT NPR is returned instead of an empty list.
        assertEquals("BT NPR", UnityBluetoothBridge.returnBondedDevices());

        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                adapter.getRemoteDevice(UNIT), adapter.getRemoteDevice(OTHER))));
        // Bonded devices come out as address;name; pairs in the set's order.
        assertEquals(UNIT + ";EX-1;" + OTHER + ";Headset;", UnityBluetoothBridge.returnBondedDevices());
    }

    @Test
    public void connectReportsToUnityAndIsChecked() throws Exception {
        init();
        // Discards the init message so that only the connect result is compared.
        sent();
        assertFalse(UnityBluetoothBridge.checkIfConnected(UNIT));
        // connectDevice returns true at once; whether the connection worked arrives later through
        // RXCallback.
        assertTrue(UnityBluetoothBridge.connectDevice(UNIT, 3));
        settle();
        assertEquals("Receiver RXCallback connected socket 3\n", sent());
        assertTrue(UnityBluetoothBridge.checkIfConnected(UNIT));
    }

    @Test
    public void connectThatFailsIsReported() throws Exception {
        init();
        sent();
        shadowOf(adapter).setEnabled(false);
        // Even with the adapter off the call returns true; the failure shows up only in the
        // message after settle.
        assertTrue(UnityBluetoothBridge.connectDevice(UNIT, 4));
        settle();
        assertEquals("Receiver RXCallback connect socket failed 4\n", sent());
        assertFalse(UnityBluetoothBridge.checkIfConnected(UNIT));
    }

    @Test
    public void disconnectClosesTheSocketOnce() throws Exception {
        init();
        UnityBluetoothBridge.connectDevice(UNIT, 1);
        settle();
        assertTrue(UnityBluetoothBridge.disconnectDevice(UNIT, 1));
        assertFalse(UnityBluetoothBridge.checkIfConnected(UNIT));
        // A socket id that was already closed, or never opened, returns false.
        assertFalse(UnityBluetoothBridge.disconnectDevice(UNIT, 1));
        assertFalse(UnityBluetoothBridge.disconnectDevice(UNIT, 2));
    }

    @Test
    public void sendCommandWritesToTheConnectedUnit() throws Exception {
        init();
        UnityBluetoothBridge.connectDevice(UNIT, 1);
        settle();
        assertTrue(UnityBluetoothBridge.sendCommand("LED ON;", 1));
        settle();
        assertEquals("LED ON;", received(1));
        // Socket 2 was never connected, so the send is refused and nothing is queued.
        assertFalse(UnityBluetoothBridge.sendCommand("LED ON;", 2));
    }

    @Test
    public void droppedUnitIsReportedAndOtherDevicesAreNot() throws Exception {
        // DeviceConnect is registered once, however often init runs.
        init();
        init();
        sent();
        // Three disconnects: the unit, a device whose name lacks the prefix, and an address with
        // no name set.
        for (String address : new String[]{UNIT, OTHER, "CC:CC:CC:CC:CC:CC"}) {
            UnityPlayer.currentActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
        }
        settle();
        // Only the unit: the headset's name and the nameless device do not pass unitFilter.
        assertEquals("Receiver RXCallback disconnected bt:" + UNIT + ";EX-1;\n", sent());
    }
}
