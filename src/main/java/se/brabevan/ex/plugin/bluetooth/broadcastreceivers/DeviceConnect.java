/*
 * Listens for Bluetooth link events and, when a link drops for a device whose name passes
 * UnityBluetoothBridge.unitFilter, sends "disconnected bt:address;name;" back through
 * UnityBluetoothBridge.RXCallback. Only the disconnect branch does any work; the other two
 * branches just log.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Handler for Bluetooth connection changed e.g. disconnected
 * <p>
 * The state is sent back to Unity.
 */
public final class DeviceConnect extends FilteredBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            Log.d("DeviceConnect", "disconnected");
            handleAclDisconnected(intent);

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            Log.d("DeviceConnect", "disconnect requested");

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            Log.d("DeviceConnect", "connected");
        }
    }

    private void handleAclDisconnected(Intent intent) {
        // Every name is passed to debugLog before filtering, so all disconnects are logged but
        // only matching names are reported.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        UnityBluetoothBridge.debugLog("name:" + device.getName());
        if (UnityBluetoothBridge.unitFilter(device.getName())) {
            UnityBluetoothBridge.RXCallback("disconnected bt:" + device.getAddress() + ";" + device.getName() + ";");
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        // Only the disconnect action is listed, so the requested and connected branches in
        // onReceive run only if those intents reach the receiver some other way.
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return filter;
    }
}
