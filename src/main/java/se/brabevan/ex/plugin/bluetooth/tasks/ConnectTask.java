/*
 * Opens an insecure RFCOMM connection to one device off the main thread and reports the outcome
 * through two optional listeners. onPreExecute stops any discovery and creates the socket,
 * doInBackground blocks in connect, and onPostExecute calls onConnect with the socket or onFailed
 * when it gets null. If creating the socket fails, the task cancels itself and onCancelled reports
 * that as a failure too. The socket field carries state from onPreExecute to doInBackground, so
 * that order of steps is required.
 */
package se.brabevan.ex.plugin.bluetooth.tasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Background tasks used to connect to a hardware device.
 */
public final class ConnectTask extends AsyncTask<Void, Void, BluetoothSocket> {

    /**
     * On successful RFCOMM connection listener.
     */
    public interface OnConnectListener {
        /**
         * Called on successful connect.
         *
         * @param socket BluetoothSocket that is connected.
         */
        void onConnect(BluetoothSocket socket);
    }

    /**
     * On failed RFCOMM connection listener.
     */
    public interface OnConnectionFailedListener {
        /**
         * Called on failed connection.
         */
        void onFailed();
    }

    /**
     * The standard Serial Port Profile service UUID, used to look up the device's serial channel.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String LOG_TAG = "ConnectTask";

    private final BluetoothDevice bluetoothDevice;
    /**
     * Set in onPreExecute and reset to null after a failed connect, which is how failure reaches
     * onPostExecute.
     */
    private BluetoothSocket socket;
    private OnConnectListener onConnectListener;
    private OnConnectionFailedListener onConnectionFailedListener;

    /**
     * Constructor.
     *
     * @param device                    The target device to connect with.
     * @param onConnectListener         Called on successful connection.
     * @param onConnectionFailedListener Called on failed connection.
     */
    public ConnectTask(BluetoothDevice device, OnConnectListener onConnectListener, OnConnectionFailedListener onConnectionFailedListener) {
        this.bluetoothDevice = device;
        this.onConnectListener = onConnectListener;
        this.onConnectionFailedListener = onConnectionFailedListener;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        // An ongoing scan slows connection attempts, so it is stopped first.
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }

        Log.d(LOG_TAG, "Starting connect task for " + bluetoothDevice.getName());

        try {
            // Insecure means the link is not required to be authenticated or encrypted.
            socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not create service record", e);
            if (!isCancelled()) {
                // Cancelling before the background step starts means doInBackground does not run
                // and onCancelled reports the failure.
                cancel(true);
            }
        }
    }

    @Override
    protected final BluetoothSocket doInBackground(Void... params) {
        try {
            Log.d(LOG_TAG, "Connecting to " + bluetoothDevice.getName());
            // Blocks until the connection is made or throws.
            socket.connect();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not connect to socket for device " + bluetoothDevice.getName(), e);
            try {
                socket.close();
            } catch (IOException ignored) {
                // The failed connect is what gets reported.
            }
            // Returning null makes onPostExecute call onFailed instead of onConnect.
            socket = null;
        }

        return socket;
    }

    @Override
    protected final void onPostExecute(BluetoothSocket bluetoothSocket) {
        // check result
        if (bluetoothSocket != null) {
            // Either listener may be null; a missing one means that outcome is silently dropped.
            if (onConnectListener != null) {
                onConnectListener.onConnect(bluetoothSocket);
            }
        } else {
            if (onConnectionFailedListener != null) {
                onConnectionFailedListener.onFailed();
            }
        }
    }

    @Override
    protected final void onCancelled(BluetoothSocket bluetoothSocket) {
        // The argument is ignored; any cancellation is reported as a failed connection.
        if (onConnectionFailedListener != null) {
            onConnectionFailedListener.onFailed();
        }
    }
}
