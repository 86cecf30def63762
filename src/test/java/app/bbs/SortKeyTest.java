/*
 * Checks how SortKey derives every endpoint from a single input URL. A plain board URL is treated
 * as a COMAPT board. A /test/read.cgi/ thread URL yields the board, thread, dat and reply URLs. A
 * /bbs/read.cgi/ URL with two path segments before the thread number is treated as SHITARABA, with
 * rawmode.cgi and write.cgi endpoints.
 */
package app.bbs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.settings.SiteType;

public class SortKeyTest {

    @Test
    public void boardUrlGivesItsListAndPostUrls() {
        // The input has no trailing slash, yet every derived board URL below ends with one.
        SortKey key = new SortKey("http://host.example/board");
        assertEquals(SiteType.COMAPT, key.toDraft().siteType);
        assertEquals("http://host.example/board/", key.getBoardUrl());
        // For a board key getUrl is the board URL itself.
        assertEquals("http://host.example/board/", key.getUrl());
        assertEquals("http://host.example/board/subject.txt", key.getListUrl());
        assertEquals("http://host.example/test/bbs.cgi", key.getPostUrl());
        // A board key has no thread number, so the post form's key field is either absent or
        // empty; getOrDefault accepts both.
        assertEquals("", key.buildPostData(new app.settings.FormFields()).getOrDefault("key", ""));
    }

    @Test
    public void threadUrlGivesItsDatAndReplyForm() {
        // The trailing l50 range is dropped when the thread URL is rebuilt.
        SortKey key = new SortKey("https://host.example/test/read.cgi/board/1234567890/l50");
        assertEquals("https://host.example/board/", key.getBoardUrl());
        assertEquals("https://host.example/test/read.cgi/board/1234567890/", key.getThreadUrl());
        // The dat path goes through the board directory: board/dat/ followed by the thread number
        // and .dat.
        assertEquals("https://host.example/board/dat/1234567890.dat", key.getDatPath());
        assertEquals("https://host.example/test/read.cgi/board/1234567890/", key.getReplyReferer());
        // For a thread the form's key is the thread number and bbs is the board segment of the
        // path.
        assertEquals("1234567890", key.buildPostData(new app.settings.FormFields()).get("key"));
        assertEquals("board", key.buildPostData(new app.settings.FormFields()).get("bbs"));
    }

    @Test
    public void rawmodeBoardAndThreadUrls() {
        SortKey thread = new SortKey("https://host.example/bbs/read.cgi/game/1234/1234567890/");
        assertEquals(SiteType.SHITARABA, thread.toDraft().siteType);
        assertEquals("https://host.example/game/1234/", thread.getBoardUrl());
        // Thread data comes from rawmode.cgi with the same game/1234/number path that read.cgi
        // had.
        assertEquals("https://host.example/bbs/rawmode.cgi/game/1234/1234567890/", thread.getDatPath());
        assertEquals("https://host.example/bbs/write.cgi/game/1234/1234567890/", thread.getPostUrl());
        SortKey board = new SortKey("https://host.example/game/1234/");
        assertEquals("https://host.example/game/1234/subject.txt", board.getListUrl());
        // A board key posts to a new/ path, while a thread key posts to its own number.
        assertEquals("https://host.example/bbs/write.cgi/game/1234/new/", board.getPostUrl());
    }
}
