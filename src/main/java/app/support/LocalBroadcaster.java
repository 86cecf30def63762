package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LocalBroadcaster {

    /**
     * These names are fixed, so every instance sends and listens on the same action and extra key.
     */
    private String actionName = "LB_NAME";
    private String statusKey = "LB_STATUS";
    private Context context;

    public LocalBroadcaster(Context context) {
        super();
        this.context = context;
    }

    public void sendStatus(int status) {
        Intent intent = new Intent(this.actionName).putExtra(this.statusKey, status);
        m0.a_2.b(this.context).d(intent);
    }

    public void register(BroadcastReceiver receiver) {
        m0.a_2.b(this.context).c(receiver, new IntentFilter(this.actionName));
    }

    /**
     * Pass the same receiver that was given to register.
     */
    public void unregister(BroadcastReceiver receiver) {
        m0.a_2.b(this.context).e(receiver);
    }
}
