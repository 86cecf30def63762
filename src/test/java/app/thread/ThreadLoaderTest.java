/*
 * Checks ThreadLoader against a local BoardServer that is started before and stopped after every
 * test, so each test gets a fresh board. datOfNewThread adds a thread and turns its read.cgi URL
 * into the data path the loader takes, via SortKey.getDatPath.
 */
package app.thread;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bbs.SortKey;
import boardserver.BoardServer;

// Loading a thread's data from the stub board server.
@RunWith(RobolectricTestRunner.class)
public class ThreadLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BoardServer server;

    @Before
    public void start() throws Exception {
        server = new BoardServer(0);
        server.addBoard("/test/", "テスト板");
    }

    @After
    public void stop() {
        server.stop();
    }

    private String datOfNewThread(String body) {
        String key = server.addThread("/test/", "テストスレ", "", body);
        // The page URL has the form server/test/read.cgi/test/key/, built on the running server's
        // address.
        return new SortKey(server.url() + "/test/read.cgi/test/" + key + "/").getDatPath();
    }

    @Test
    public void withoutCharsetTheBodyIsReadInItsOwnCharset() {
        // No setCharset call comes first, so the body must still decode to the same Japanese text.
        assertTrue(new ThreadLoader(context).loadThread(datOfNewThread("最初の書き込み")).contains("最初の書き込み"));
    }

    @Test
    public void aLoadAfterARangedReloadFetchesTheWholeData() {
        // setCharset and setUrl return the loader itself, which allows the chained setup.
        ThreadLoader loader = new ThreadLoader(context).setCharset("Windows-31j").setUrl(datOfNewThread("長い書き込み".repeat(50)));
        loader.loadDat();
        // The data is cached now, so this one asks only for the part after it
        loader.loadDat();
        // A new thread's path given to the same loader must return that thread's whole body, not a
        // range continuing from the earlier cached data.
        assertTrue(loader.loadThread(datOfNewThread("別のスレ")).contains("別のスレ"));
    }
}
