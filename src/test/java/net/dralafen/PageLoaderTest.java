/*
 * Exercises PageLoader against a local BoardServer that holds two boards, checking which page body
 * a loader returns with and without preferCache. Each test gets a fresh server from start() and
 * stops it in stop(). The Robolectric application context is the one passed to both PageLoader and
 * HttpCacheUtil.
 */
package net.dralafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import boardserver.BoardServer;

// Loading board top pages of the stub board server, as the board edit form does.
@RunWith(RobolectricTestRunner.class)
public class PageLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BoardServer server;

    @Before
    public void start() throws Exception {
        // The URLs are always built from server.url(), so no test depends on the number passed
        // here.
        server = new BoardServer(0);
        server.addBoard("/a/", "一つ目の板");
        server.addBoard("/b/", "二つ目の板");
    }

    @After
    public void stop() {
        server.stop();
    }

    private PageLoader loader(boolean preferCache) {
        // Every loader in these tests uses a cache age of 0 and the Windows-31j charset, so only
        // preferCache varies between them.
        return new PageLoader(context).setPreferCache(preferCache).setCacheAge(0).setCharset("Windows-31j");
    }

    @Test
    public void aReusedLoaderReadsTheCacheOfItsNewUrl() {
        PageLoader loader = loader(true);
        // The same loader instance is pointed at /b/ after /a/. Its second body must come from
        // /b/, not from the page it read for /a/.
        assertTrue(loader.setUrl(server.url() + "/a/").load().body.contains("一つ目の板"));
        assertTrue(loader.setUrl(server.url() + "/b/").load().body.contains("二つ目の板"));
    }

    @Test
    public void aFailedFetchKeepsTheCachedPage() {
        String url = server.url() + "/a/";
        // This fetch, made while the server is still up, is the only chance to get /a/ before the
        // final assertion, which runs with the server stopped.
        loader(false).setUrl(url).load();
        server.stop();
        HttpCacheUtil.clearCache(context);
        // With the server stopped, a load that does not prefer the cache reports statusCode 999
        // instead of throwing.
        assertEquals(999, loader(false).setUrl(url).load().statusCode);
        assertTrue(loader(true).setUrl(url).load().body.contains("一つ目の板"));
    }
}
