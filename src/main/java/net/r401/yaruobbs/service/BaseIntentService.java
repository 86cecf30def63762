/*
 * Runs one queued background job per intent on the IntentService worker thread and reports it
 * through a single status notification. onHandleIntent sets up the channel and builder, reads the
 * Queue from the intent, and skips jobs whose status is not runnable. It then calls execute(),
 * which subclasses override and which may post interim updates through updateNotification using
 * the shared title, message, item and builder fields. The returned status picks the closing
 * message, and the final updateNotification attaches a tap target back to MainActivity and
 * broadcasts status 1001.
 */
package net.r401.yaruobbs.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import types.ServiceStatus;

import app.support.Logger;
import app.support.LocalBroadcaster;

import app.history.HistoryDatabase;

import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.service.model.Queue;

@SuppressLint("Registered")
public class BaseIntentService extends IntentService {

    protected static final String TAG = "BaseIntentService";
    protected HistoryDatabase repository;
    protected Item item;

    protected String title = "";
    protected String message = "";

    protected Queue queue = new Queue();

    protected NotificationManager notificationManager;
    protected NotificationCompat.Builder notificationBuilder;

    public BaseIntentService() {
        // The string names the worker thread that IntentService starts for onHandleIntent.
        super("UpdateIntentService");
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder in onHandleIntent, and
            // IMPORTANCE_LOW keeps these updates silent; below API 26 no channel is created.
            NotificationChannel serviceChannel = new NotificationChannel(
                    "YaruoBBS",
                    "更新確認",
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.enableVibration(false);
            serviceChannel.enableLights(false);
            serviceChannel.setShowBadge(true);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if(manager != null)
                manager.createNotificationChannel(serviceChannel);
        }
    }


    public ServiceStatus execute() {
        // Hook for subclasses; the base version returns NULL, which matches no case in
        // onHandleIntent, so the message stays as it is and the job ends as PROC_END.
        return ServiceStatus.NULL;
    }

    public void cancelNotification() {
        LocalBroadcaster localBroadcaster = new LocalBroadcaster(getApplicationContext());
        // Sent from updateNotification once a job reaches PROC_END or CANCELED.
        localBroadcaster.sendStatus(1001);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        createNotificationChannel();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Built before execute() runs, so the first title and message are whatever the fields hold
        // now; each later updateNotification call overwrites them.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"YaruoBBS")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.notification_icon);

        if (intent != null) {
            // Replaces the default Queue from field initialisation, whose status is WAITING and
            // category NULL.
            queue = intent.getParcelableExtra("QUEUE");
        }

        if (!ServiceStatus.isRunnable(queue.status))
            return;

        Logger.logTagged(TAG,"onHandlerIntent1:" + queue.timestamp + " " + queue.category);


        // Every result except CANCELED, errors included, closes as PROC_END, so the tap target is
        // still attached and only the message differs.
        ServiceStatus status = ServiceStatus.PROC_END;

        // Statuses with no case, such as SUCCESS, keep the message that execute left in the field.
        switch (execute()) {
            case CANCELED:
                message = getString(R.string.queue_canceled);
                status = ServiceStatus.CANCELED;
                break;
            case ERROR_PROGRAM:
            case FAILED:
                message = getString(R.string.queue_error);
                break;
            case ERROR_NO_LOGIN:
                message = getString(R.string.queue_error_no_login);
                break;
            case ERROR_NO_LINE:
                message = getString(R.string.queue_err_xml_loading);
                break;
            case ERROR_NO_ITEM:
                message = getString(R.string.queue_search_nohit);
                break;
        }
        updateNotification(status);
    }

    /**
     * updateNotification
     *
     * NotificationをPROC_ENDまたはCANCELEDで更新する場合は、MainActivityを開くPendingIntentも設定する。
     *
     * @param status ServiceStatus
     */
    protected void updateNotification(ServiceStatus status) {
        // Every call rebuilds from the current fields and posts under id 1, so it replaces the
        // previous notification instead of adding another.
        notificationBuilder.setContentTitle(title).setContentText(message);

        Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Intermediate statuses such as CHECKING only refresh the text and progress, with no tap
        // target and no broadcast.
        switch (status) {
            case PROC_END:
            case CANCELED:
                if(item != null)
                    notifyIntent.putExtra("BASE",item);
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());
                taskStackBuilder.addParentStack(MainActivity.class);
                taskStackBuilder.addNextIntent(notifyIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in
                // the newest extras, so a tap opens MainActivity, on top of its declared parent
                // stack, with the item of the latest finished job.
                PendingIntent pendingIntent =
                        taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setAutoCancel(true);

                cancelNotification();
                break;
        }

        notificationManager.notify(1, notificationBuilder.build());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
