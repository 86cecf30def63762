/*
 * Sends integer status codes through the in-process LocalBroadcastManager and registers receivers
 * for them. Every instance uses the same fixed action name and extra key, so a status sent from
 * any instance reaches every receiver registered through any other.
 */
package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcaster {

    private String actionName = "LB_NAME";
    private String statusKey = "LB_STATUS";
    private Context context;

    public LocalBroadcaster(Context context) {
        super();
        this.context = context;
    }

    public void sendStatus(int status) {
        Intent intent = new Intent(this.actionName).putExtra(this.statusKey, status);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    public void register(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, new IntentFilter(this.actionName));
    }

    public void unregister(BroadcastReceiver receiver) {
        // Pass the same receiver object that was given to register to stop its deliveries.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
    }
}
