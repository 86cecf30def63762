/*
 * Posts through the form to a local BoardServer that holds one board and one thread. It checks how
 * characters outside Windows-31j are sent, that the poster's name is kept and offered again, and
 * that a refused new thread shows the board's error in a dialog. Setup resets the database and
 * fills the server before the activity is built. waitFor is public because the picker tests also
 * use it.
 */
package app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.bbs.SortKey;
import app.history.HistoryDatabase;
import app.history.ItemLoader;
import app.nortator.PartsSelectorDialog;
import boardserver.BoardServer;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;
import net.r401.yaruobbs.data.model.SelectPod;
import testutil.Db;

// The post form opened by MainActivity.openEditor, posting to the stub board server.
@RunWith(RobolectricTestRunner.class)
public class PostFragmentTest {
    private BoardServer server;
    private String key;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Db.reset();
        server = new BoardServer(0);
        server.addBoard("/test/", "テスト板");
        // addThread returns the thread key that the read.cgi URLs below are built from.
        key = server.addThread("/test/", "テストスレ", "", "最初の書き込み");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls the condition and idles the main looper between polls, so callbacks posted by
     * background work can run. The 20 ms sleep lets network threads progress. The test fails with
     * "timed out" after 15000 ms.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private PostFragment open(Item item) {
        activity.openEditor(item, "");
        ShadowLooper.idleMainLooper();
        return (PostFragment) activity.getSupportFragmentManager().findFragmentByTag(PostFragment.TAG);
    }

    private <T extends android.view.View> T view(PostFragment form, int id) {
        return form.requireView().findViewById(id);
    }

    /**
     * The post button must stay disabled while only the name is set; filling the body enables it.
     * The wait needs the form removed both after a successful post and, as the second test relies
     * on, after a refused one.
     */
    private void submit(PostFragment form, String name, String body) throws InterruptedException {
        ((EditText) view(form, R.id.post_page_name)).setText(name);
        assertFalse(view(form, R.id.post_page_post_button).isEnabled());
        ((EditText) view(form, R.id.post_page_body)).setText(body);
        view(form, R.id.post_page_post_button).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PostFragment.TAG) == null);
    }

    @Test
    public void replyIsPostedAndItsNameKeptInTheHistory() throws Exception {
        Item thread = new SortKey(server.url() + "/test/read.cgi/test/" + key + "/").createItem();
        submit(open(thread), "テスト名", "返信の本文♡😀");

        // what Windows-31j lacks is sent as character references
        boolean found = false;
        // The reply is read back from the server through ItemLoader. ♡ is code point 9825 (0x2661)
        // and 😀 is 128512 (0x1F600), a single reference for the whole code point rather than one
        // per UTF-16 half.
        for (Post post : new ItemLoader(activity).load(thread).posts) found |= post.body.contains("返信の本文&#9825;&#128512;");
        assertTrue(found);
        boolean kept = false;
        // Posting stores the name in the name history that the picker lists.
        for (SelectPod pod : HistoryDatabase.getInstance(activity).getPostNames()) kept |= pod.text.equals("テスト名");
        assertTrue(kept);

        // the next form starts with it, and the picker lists it and picks it
        PostFragment form = open(thread);
        assertEquals("テスト名", ((EditText) view(form, R.id.post_page_name)).getText().toString());
        ((EditText) view(form, R.id.post_page_name)).setText("");
        view(form, R.id.post_page_name_button).performClick();
        ShadowLooper.idleMainLooper();
        // The picker is a child of the form, so it is found in the form's child manager and not
        // the activity's.
        PartsSelectorDialog picker = (PartsSelectorDialog) form.getChildFragmentManager().findFragmentByTag(PartsSelectorDialog.TAG);
        ListView list = picker.requireView().findViewById(R.id.list);
        // Row 0 is the only stored name.
        list.performItemClick(null, 0, 0);
        assertEquals("テスト名", ((EditText) view(form, R.id.post_page_name)).getText().toString());
    }

    @Test
    public void refusedNewThreadShowsTheBoardsError() throws Exception {
        Item board = new SortKey(server.url() + "/test/").createItem();
        // no thread title: the board refuses it
        submit(open(board), "", "本文だけ");
        // The refused post leaves an alert whose title view is looked up by the appcompat id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.post_failed), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The message carries the board's own error text.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("サブジェクトが存在しません"));
    }
}
