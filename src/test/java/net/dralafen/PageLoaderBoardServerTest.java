package net.dralafen;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bbs.EditorHistory;
import app.bbs.SortKey;
import app.settings.AaMode;
import app.settings.ListState;
import boardserver.BoardServer;
import content.DefaultContentParser;
import content.PageResult;

@RunWith(RobolectricTestRunner.class)
public class PageLoaderBoardServerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsBoardTitleAndThreadList() throws Exception {
        BoardServer server = new BoardServer(0);
        try {
            server.addBoard("/test/", "テスト板");
            String threadKey = server.addThread("/test/", "最初のスレ", "", "本文");
            SortKey key = new SortKey(server.url() + "/test/");

            PageResult top = new PageLoader(context).setUrl(key.getRequestUrl()).setCharset("Windows-31j")
                    .setParser(new DefaultContentParser(context)).load();
            assertEquals(200, top.statusCode);
            assertEquals("テスト板", EditorHistory.extractTitle(top.body));

            PageResult list = new PageLoader(context).setUrl(key.getListUrl()).setCharset("Windows-31j").load();
            ListState threads = new SortKey(key.createItem()).getParser().parse(list.body, 1, 1, AaMode.AUTO);
            assertEquals(1, threads.items.size());
            assertEquals("最初のスレ", threads.items.get(0).name);
            assertEquals(threadKey, threads.items.get(0).path);
            assertEquals(1, (int) threads.items.get(0).posts);
        } finally {
            server.stop();
        }
    }
}
