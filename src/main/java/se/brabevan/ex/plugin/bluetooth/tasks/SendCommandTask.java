package se.brabevan.ex.plugin.bluetooth.tasks;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Background task used to write a command to a connected hardware device.
 */
public final class SendCommandTask extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = "SendCommandTask";

    private final BluetoothSocket socket;
    private final String msg;

    /**
     * Constructor.
     *
     * @param socket The connected socket to write to.
     * @param msg    The message to send.
     */
    public SendCommandTask(BluetoothSocket socket, String msg) {
        this.socket = socket;
        this.msg = msg;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        try {
            socket.getOutputStream().write(msg.getBytes());
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not send command " + msg, e);
        }

        return null;
    }
}
