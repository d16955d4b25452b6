package se.brabevan.ex.plugin.bluetooth;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceConnect;

/**
 * The plug-in's Bluetooth start: Unity calls these static methods, and results that are not
 * return values go back to Unity through RXCallback.
 */
public final class UnityBluetoothBridge {

    private static final String LOG_TAG = "UnityBluetoothBridge";

    private static IBluetoothService bluetoothService = new BluetoothService();

    /**
     * The Unity GameObject that receives RXCallback.
     */
    private static String gameObject;

    /**
     * Names of this product's units start with this prefix.
     */
    private static String unitNamePrefix;

    private static DeviceConnect deviceConnect;

    private UnityBluetoothBridge() {
    }

    /**
     * Initialize the plug-in. The answer reaches Unity through RXCallback.
     *
     * @param gameObject     The Unity GameObject that receives RXCallback.
     * @param unitNamePrefix The name prefix of this product's units.
     */
    public static void initBluetooth(String gameObject, String unitNamePrefix) {
        UnityBluetoothBridge.gameObject = gameObject;
        UnityBluetoothBridge.unitNamePrefix = unitNamePrefix;

        if (deviceConnect == null) {
            deviceConnect = new DeviceConnect();
            UnityPlayer.currentActivity.registerReceiver(deviceConnect, deviceConnect.getIntentFilter());
        }

        bluetoothService.initBluetooth();
    }

    public static boolean startDiscovery() {
        return bluetoothService.startDiscovery();
    }

    public static boolean cancelDiscovery() {
        return bluetoothService.cancelDiscovery();
    }

    public static boolean isDiscovering() {
        return bluetoothService.isDiscovering();
    }

    public static boolean createBond(String deviceAddress) {
        return bluetoothService.createBond(deviceAddress);
    }

    public static String returnBondedDevices() {
        return bluetoothService.returnBondedDevices();
    }

    public static boolean checkIfConnected(String deviceAddress) {
        return bluetoothService.checkIfConnected(deviceAddress);
    }

    public static boolean connectDevice(String deviceAddress, int socketId) {
        return bluetoothService.connectDevice(deviceAddress, socketId);
    }

    public static boolean disconnectDevice(String deviceAddress, int socketId) {
        return bluetoothService.disconnectDevice(deviceAddress, socketId);
    }

    public static boolean sendCommand(String msg, int socketId) {
        return bluetoothService.sendCommand(msg, socketId);
    }

    /**
     * Send a message to the GameObject's RXCallback method in Unity.
     */
    public static void RXCallback(String message) {
        UnityPlayer.UnitySendMessage(gameObject, "RXCallback", message);
    }

    public static void debugLog(String message) {
        Log.d(LOG_TAG, message);
    }

    /**
     * @return true when the device name belongs to one of this product's units.
     */
    public static boolean unitFilter(String name) {
        return name != null && name.startsWith(unitNamePrefix);
    }
}
