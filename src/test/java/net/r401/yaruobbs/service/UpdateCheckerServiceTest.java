/*
 * Runs UpdateCheckerService once against a local BoardServer. It checks that a stored thread whose
 * post count has fallen behind gets the new count, and that a finished notification opening
 * MainActivity is posted. The thread is stored with one post, a second post is sent through the
 * board's bbs.cgi, and the service is then driven synchronously. The server is stopped in the
 * finally block even when an assertion fails.
 */
package net.r401.yaruobbs.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bbs.SortKey;
import app.history.HistoryDatabase;
import boardserver.BoardServer;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.service.model.Queue;
import testutil.Db;

// The background check of the stored threads against the stub board server.
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerServiceTest {
    @Before
    public void resetDb() throws Exception {
        Db.reset();
    }

    @Test
    public void storesTheNewCountAndNotifiesWhenFinished() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BoardServer server = new BoardServer(0);
        try {
            server.addBoard("/test/", "テスト板");
            // The returned key is used both in the read.cgi URL and in the post form.
            String key = server.addThread("/test/", "テストスレ", "", "一");
            Item thread = new SortKey(server.url() + "/test/read.cgi/test/" + key + "/").createItem();
            // Stored as one post, so the server's count of two after the reply below is a change
            // the service must pick up.
            thread.posts = 1;
            HistoryDatabase db = HistoryDatabase.getInstance(context);
            // setCacheItem returns the row id, kept on the item so the row can be read back after
            // the check.
            thread.id = db.setCacheItem(thread);
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/test/bbs.cgi").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // Form fields for a reply to the thread, with empty name and mail and the message
                // 2.
                out.write(("bbs=test&key=" + key + "&FROM=&mail=&MESSAGE=2").getBytes());
            }
            // Asking for the response code sends the request. 200 shows the reply was accepted
            // before the service runs.
            assertEquals(200, c.getResponseCode());

            // the default queue checks the stored threads of no mark
            Robolectric.buildIntentService(UpdateCheckerService.class, new Intent().putExtra("QUEUE", new Queue())).create().handleIntent();

            assertEquals(2, (int) db.getCacheItem(thread.id).posts);
            // Notification id 1 carries the finished message.
            Notification done = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
            assertEquals(context.getString(R.string.queue_finished), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Tapping the notification must open MainActivity.
            assertEquals(MainActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
