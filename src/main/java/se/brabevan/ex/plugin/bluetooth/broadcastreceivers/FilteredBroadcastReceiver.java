package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A BroadcastReceiver that knows which broadcasts it is registered for.
 */
public abstract class FilteredBroadcastReceiver extends BroadcastReceiver {

    /**
     * @return the filter to register the receiver with.
     */
    public abstract IntentFilter getIntentFilter();
}
