/*
 * Reads a thread of a local BoardServer in ThreadFragment and checks rendering, reloads that fetch
 * only new posts, replies from the form, the reply popup, ID filtering and deleting the cached
 * data. Setup adds the fragment directly and waits until the first post appears in the HTML the
 * fragment hands to its WebView. html reads the last loadDataWithBaseURL call recorded by
 * Robolectric's ShadowWebView. Posts by others are made by sending form data straight to the
 * server's bbs.cgi.
 */
package app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.bbs.SortKey;
import app.history.HistoryDatabase;
import app.parse.DatCache;
import app.settings.IdType;
import app.settings.PostFilter;
import boardserver.BoardServer;
import testutil.Db;
import contextmenu.ThreadContextMenuFragment;
import net.r401.android.view.ArticleView;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

// The thread screen in MainActivity, reading a thread of the stub board server.
@RunWith(RobolectricTestRunner.class)
public class ThreadFragmentTest {
    private BoardServer server;
    private String key;
    private Item item;
    private MainActivity activity;
    private ThreadFragment fragment;

    @Before
    public void openThread() throws Exception {
        Db.reset();
        server = new BoardServer(0);
        server.addBoard("/test/", "テスト板");
        key = server.addThread("/test/", "テストスレ", "", "最初の書き込み");
        item = new SortKey(server.url() + "/test/read.cgi/test/" + key + "/").createItem();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = ThreadFragment.newInstance(item);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, fragment, ThreadFragment.TAG).commitNow();
        // Every test starts with the thread already loaded once, so its data is cached and later
        // refreshes only have new posts to fetch.
        waitFor(() -> html().contains("最初の書き込み"));
    }

    @After
    public void stop() {
        server.stop();
    }

    private ShadowWebView webView() {
        return shadowOf((ArticleView) fragment.requireView().findViewById(R.id.webview));
    }

    private String html() {
        // Before the first load there is no recorded call, and html gives "" so the wait
        // conditions can simply test contains.
        ShadowWebView.LoadDataWithBaseURL data = webView().getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    /**
     * Same loop as PostFragmentTest.waitFor, but it gives up after 10000 ms.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private void post(String from, String message) throws Exception {
        // Last-Modified has whole seconds: a post in the same second would look unchanged
        Thread.sleep(1100);
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/test/bbs.cgi").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // URL-encoding leaves only ASCII, so the default charset of getBytes does not change
            // the bytes sent.
            out.write(("bbs=test&key=" + key + "&FROM=" + URLEncoder.encode(from, "Windows-31j") + "&mail=&MESSAGE=" + URLEncoder.encode(message, "Windows-31j")).getBytes());
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void showsThePostsOfTheThread() {
        // Each post is a div whose id is its number; the page also loads ita.js from the app's
        // assets.
        assertTrue(html().contains("<div id=\"1\" class=\"post\""));
        assertTrue(html().contains("file:///android_asset/ita.js"));
        assertEquals("テストスレ", ((TextView) fragment.requireView().findViewById(R.id.list_title_left)).getText().toString());
    }

    // Each text shows once and in this order, and there are no other posts
    private void assertPostsOnce(String... texts) {
        int at = -1;
        for (String text : texts) {
            // indexOf equal to lastIndexOf means at most one copy. An absent text gives -1, and it
            // then fails the next check, because -1 is never greater than at, which is at least
            // -1.
            assertEquals(text, html().indexOf(text), html().lastIndexOf(text));
            assertTrue(text, html().indexOf(text) > at);
            at = html().indexOf(text);
        }
        // With four texts, for example, a div with id 5 would be a post outside the expected ones.
        assertFalse(html().contains("<div id=\"" + (texts.length + 1) + "\" class=\"post\""));
    }

    @Test
    public void reloadAppendsOnlyTheNewRange() throws Exception {
        // A changed cache shows that the old part is not fetched again
        DatCache cache = new DatCache(activity, new SortKey(item).getDatPath());
        // Only a reload that fetches past the cached bytes keeps this altered first post on
        // screen.
        cache.write(cache.readData().replace("最初の書き込み", "キャッシュの書き込み"));
        for (String text : new String[] {"二番目の書き込み", "三番目の書き込み", "四番目の書き込み"}) {
            // Three posts, each followed by its own refresh, make three appends in a row.
            post("", text);
            fragment.onDataRefresh();
            waitFor(() -> html().contains(text));
        }
        assertPostsOnce("キャッシュの書き込み", "二番目の書き込み", "三番目の書き込み", "四番目の書き込み");
    }

    @Test
    public void repliesFromTheFormShowOnceAndLaterPostsStillShow() throws Exception {
        for (String text : new String[] {"一つ目の返信", "二つ目の返信"}) {
            activity.openEditor(item, "");
            ShadowLooper.idleMainLooper();
            PostFragment form = (PostFragment) activity.getSupportFragmentManager().findFragmentByTag(PostFragment.TAG);
            ((EditText) form.requireView().findViewById(R.id.post_page_body)).setText(text);
            form.requireView().findViewById(R.id.post_page_post_button).performClick();
            // Both conditions are needed: the form must have closed and the reply must be shown in
            // the thread.
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PostFragment.TAG) == null && html().contains(text));
        }
        post("別の人", "別の人の書き込み");
        fragment.onDataRefresh();
        waitFor(() -> html().contains("別の人の書き込み"));
        // The form's replies and the later outside post each appear once and in posting order.
        assertPostsOnce("最初の書き込み", "一つ目の返信", "二つ目の返信", "別の人の書き込み");
    }

    @Test
    public void rawmodeReloadAppendsOnlyTheNewPosts() throws Exception {
        // A second board whose path has two levels, read through /bbs/read.cgi/ URLs.
        server.addBoard("/game/1234/", "ゲーム板");
        String raw = server.addThread("/game/1234/", "雑談", "", "一番目");
        fragment.showItem(new SortKey(server.url() + "/bbs/read.cgi/game/1234/" + raw + "/").createItem());
        waitFor(() -> html().contains("一番目"));
        // The same whole-second gap that post keeps, applied to this direct write.
        Thread.sleep(1100);
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/bbs/write.cgi/game/1234/" + raw + "/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // This board's form takes DIR, BBS, KEY and MESSAGE, with the text encoded as EUC-JP.
            out.write(("DIR=game&BBS=1234&KEY=" + raw + "&MESSAGE=" + URLEncoder.encode("二番目", "EUC-JP")).getBytes());
        }
        assertEquals(200, c.getResponseCode());
        fragment.onDataRefresh();
        waitFor(() -> html().contains("二番目"));
        // The first post must not come back a second time with the appended one.
        assertEquals(html().indexOf("一番目"), html().lastIndexOf("一番目"));
    }

    @Test
    public void replyLinkShowsThePostInAPopup() throws Exception {
        post("", ">>1 どうも");
        fragment.onDataRefresh();
        // The >>1 anchor is rendered as a call to appJsInterface.popupPost.
        waitFor(() -> html().contains("appJsInterface.popupPost('1')"));
        ((ThreadJsInterface) webView().getJavascriptInterface("appJsInterface")).popupPost("1");
        ShadowLooper.idleMainLooper();
        MiniThreadFragment popup = (MiniThreadFragment) fragment.getChildFragmentManager().findFragmentByTag(MiniThreadFragment.TAG);
        assertNotNull(popup);
        // The popup gets the posts it shows as a Parcelable list in its arguments; post 1 is the
        // one quoted.
        ArrayList<Post> posts = popup.requireArguments().getParcelableArrayList("posts");
        assertEquals(1, posts.get(0).number);
        assertTrue(posts.get(0).body.contains("最初の書き込み"));
    }

    @Test
    public void blockedIdHidesItsPosts() throws Exception {
        post("別の人", "別の人の書き込み");
        fragment.onDataRefresh();
        waitFor(() -> html().contains("別の人の書き込み"));
        // The span holds the ID and its count, e.g. "1a2b3c4d(1/1)"
        Matcher id = Pattern.compile("<span class=\"uid\">([^<(]+)").matcher(html());
        // The first uid span in the page belongs to post 1, so its ID is the one blocked.
        assertTrue(id.find());
        PostFilter filter = new PostFilter();
        filter.type = IdType.UID;
        // Group 1 is the ID alone, stopping before "(" and the count that follows it.
        filter.text = id.group(1);
        HistoryDatabase.getInstance(activity).setFilterItem(filter);
        fragment.onDataRefresh();
        // The refresh after the filter is stored removes post 1 but keeps the other poster's post.
        waitFor(() -> !html().contains("最初の書き込み"));
        assertFalse(html().contains("<div id=\"1\" class=\"post\""));
        assertTrue(html().contains("別の人の書き込み"));
        // The title's right side counts the hidden posts.
        assertEquals("NG : 1", ((TextView) fragment.requireView().findViewById(R.id.list_title_right)).getText().toString());
    }

    @Test
    public void contextMenuDeletesTheCachedData() {
        DatCache cache = new DatCache(activity, new SortKey(item).getDatPath());
        // The setup load has already written the thread's cache.
        assertTrue(cache.exists());
        ThreadContextMenuFragment menu = ThreadContextMenuFragment.newInstance(item, false);
        // The menu goes into the fragment's child manager, inside fragment_root_view.
        fragment.getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_root_view, menu, ThreadContextMenuFragment.TAG).commitNow();
        TextView label = menu.requireView().findViewById(R.id.context_menu_delete_dat_text);
        // The label ends with the cache size in parentheses, for example "(1.2KB)".
        assertTrue(label.getText().toString().matches(".*\\([0-9.]+KB\\)"));
        menu.requireView().findViewById(R.id.context_menu_delete_dat).performClick();
        assertFalse(cache.exists());
    }
}
