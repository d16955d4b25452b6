package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.Set;

import se.brabevan.ex.plugin.bluetooth.tasks.ConnectTask;
import se.brabevan.ex.plugin.bluetooth.tasks.SendCommandTask;

/**
 * Handles all of the bluetooth communication.
 */
final class BluetoothService implements IBluetoothService {

    private static final String LOG_TAG = "BluetoothService";

    /**
     * Every other method dereferences this without a null check, so initBluetooth must run first
     * and must have found an adapter.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Keyed by the caller's socketId. Entries are added only on a successful connect and are never
     * removed here, so a closed socket stays until a later connect on the same id replaces it.
     */
    private SparseArray<BluetoothSocket> sockets = new SparseArray<>();

    /**
     * Initialize the Bluetooth service.
     */
    public void initBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Results go to Unity as text through RXCallback, not as return values.
            UnityBluetoothBridge.RXCallback("Error: Bluetooth adapter not available");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth not enabled");
            return;
        }

        UnityBluetoothBridge.RXCallback("Bluetooth enabled");
    }

    /**
     * Start device discover.
     *
     * @return boolean indicating if discovery starts.
     */
    public boolean startDiscovery() {
        cancelDiscovery(); // cancel any running discovery first
        return bluetoothAdapter.startDiscovery();
    }

    /**
     * Cancel device discovery.
     *
     * @return boolean indicating if discovery was cancelled.
     */
    public boolean cancelDiscovery() {
        // Short-circuits, so this returns false without calling the adapter when no discovery is
        // running.
        return isDiscovering() && bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Check if discovery is currently running.
     *
     * @return true if discovering, else false.
     */
    public boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    /**
     * Bond hardware device.
     *
     * @param deviceAddress The address of the device to bond.
     * @return boolean indicating if bond was created.
     */
    public boolean createBond(String deviceAddress) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        return device.createBond();
    }

    /**
     * The address and name of bonded devices are semicolon-separated.
     *
     * @return "address;name;address;name;"
     */
    public String returnBondedDevices() {
        Set<BluetoothDevice> allDevices = bluetoothAdapter.getBondedDevices();
        // Callers must check for this marker, because an empty set does not produce an empty
        // string.
        if (allDevices.isEmpty()) return "BT NPR";

        StringBuilder bondedDevices = new StringBuilder();

        for (BluetoothDevice device : allDevices) {
            // Each device adds two fields, each ending in ';', e.g. two devices give
            // "A1;n1;A2;n2;". A null name is appended as "null".
            bondedDevices.append(device.getAddress()).append(";");
            bondedDevices.append(device.getName()).append(";");
        }

        return bondedDevices.toString();
    }

    /**
     * Check if a device is connected.
     *
     * @param deviceAddress The address of the device to check.
     * @return boolean indicating if the device is connected or not.
     */
    public boolean checkIfConnected(String deviceAddress) {
        // The first entry in ascending id order whose address matches decides the result, even if
        // another id for the same address is connected.
        for (int i = 0; i < sockets.size(); i++) {
            BluetoothSocket socket = sockets.valueAt(i);
            BluetoothDevice device = socket.getRemoteDevice();
            String address = device.getAddress();

            if (address.equals(deviceAddress)) {
                return socket.isConnected();
            }
        }

        return false;
    }

    /**
     * Connect to a hardware device.
     *
     * @param deviceAddress The address of the device to connect to.
     * @return boolean indicating if connect started.
     */
    public boolean connectDevice(String deviceAddress, final int socketId) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);

        Log.d(LOG_TAG, "Connecting to " + device.getName() + "@" + socketId);

        // Closes any socket already on this id before the new attempt. The map entry is
        // overwritten only if the new connect succeeds.
        disconnectDevice(deviceAddress, socketId);
        new ConnectTask(device, new ConnectTask.OnConnectListener() {
            @Override
            public void onConnect(BluetoothSocket socket) {
                // Runs from the task's onPostExecute, on the UI thread.
                sockets.put(socketId, socket);
                UnityBluetoothBridge.RXCallback("connected socket " + socketId);
            }
        }, new ConnectTask.OnConnectionFailedListener() {
            @Override
            public void onFailed() {
                UnityBluetoothBridge.RXCallback("connect socket failed " + socketId);
            }
        }).execute();

        // Always true. The outcome arrives later through RXCallback as "connected socket N" or
        // "connect socket failed N".
        return true;
    }

    /**
     * Disconnect a hardware device.
     *
     * @param deviceAddress The address of the device to disconnect from.
     * @return boolean indicating if the device has disconnected or not.
     */
    public boolean disconnectDevice(String deviceAddress, int socketId) {
        // True only when a connected socket was closed. An unknown id or an already closed socket
        // gives false, and the entry stays in the map.
        boolean hasDisconnected = false;

        BluetoothSocket socket = sockets.get(socketId);
        if (socket == null) {
            return false;
        }

        BluetoothDevice device = socket.getRemoteDevice();

        try {
            if (socket.isConnected()) {
                Log.d(LOG_TAG, "Disconnecting from " + device.getName() + "@" + socketId);

                socket.close();
                hasDisconnected = true;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to disconnect device: " + device.getName(), e);
        }

        return hasDisconnected;
    }

    /**
     * Sends the command to the connected (if any) device.
     *
     * @param msg The message to send.
     * @return boolean indicating if the message was sent or not.
     */
    public boolean sendCommand(String msg, int socketId) {
        boolean sent = false;

        BluetoothSocket socket = sockets.get(socketId);
        // True means the write was handed to a background task, not that the bytes were sent.
        if (socket != null && socket.isConnected()) {
            new SendCommandTask(socket, msg).execute();
            sent = true;
        }

        return sent;
    }
}
