/*
 * Turns a board or thread URL, or a stored Item, into a site type plus server, category, board and
 * thread keys. It then rebuilds every URL, post form and Item from those keys alone. The URL
 * constructor tries the most specific pattern first, so a thread URL is never taken for a board.
 * getUrl, key and the referer methods all go through getBoardUrl or getThreadUrl. The two site
 * types therefore differ only in those builders and in getDatPath, getPostUrl and buildPostData.
 * The parser getters pass on item, which only the Item constructor sets.
 */
package app.bbs;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.parse.DatPostParser;
import app.parse.PostParser;
import app.parse.SubjectParser;
import app.settings.FormFields;
import app.settings.ItemDraft;
import app.settings.ListState;
import app.settings.SiteType;
import app.settings.StorageKey;
import net.r401.yaruobbs.data.model.Item;

/**
 * A board or thread location, read from a URL or an Item, and the URLs and form data derived
 * from it. Two board types are known:
 * COMAPT boards are http://host/board/ with threads http://host/test/read.cgi/board/key/.
 * SHITARABA boards are http://host/category/number/ with threads
 * http://host/bbs/read.cgi/category/number/key/.
 * In an Item, boardUrl holds the board URL, category the category, boardId the board and threadId
 * the thread key.
 */
public class SortKey {
    private static final Pattern RAW_THREAD = Pattern.compile("^(https?://[^/]+)/bbs/(?:read|rawmode)\\.cgi/([^/]+)/([^/]+)/([^/]+)");
    private static final Pattern DAT_THREAD = Pattern.compile("^(https?://[^/]+)/test/read\\.cgi/([^/]+)/([^/]+)");
    private static final Pattern RAW_BOARD = Pattern.compile("^(https?://[^/]+)/([^/]+)/([0-9]+)(?:/|$)");
    /**
     * Matches any URL with a first path segment, including thread and SHITARABA board URLs, so it
     * must be tried after the other three.
     */
    private static final Pattern DAT_BOARD = Pattern.compile("^(https?://[^/]+)/([^/]+)");
    private static final Pattern SERVER = Pattern.compile("^(https?://[^/]+)");

    private Item item;
    private String url = "";
    private String name = "";
    private SiteType type = SiteType.NULL;
    private String server = "";
    private String category = "";
    private String board = "";
    private String thread = "";

    /**
     * If nothing matches, type stays NULL and every key stays "". The early return skips reading
     * the server, and load then adds no item.
     */
    public SortKey(String url) {
        this.url = url;
        Matcher m;
        if ((m = RAW_THREAD.matcher(url)).find()) {
            type = SiteType.SHITARABA;
            category = m.group(2);
            board = m.group(3);
            thread = m.group(4);
        } else if ((m = DAT_THREAD.matcher(url)).find()) {
            type = SiteType.COMAPT;
            board = m.group(2);
            thread = m.group(3);
        } else if ((m = RAW_BOARD.matcher(url)).find()) {
            type = SiteType.SHITARABA;
            category = m.group(2);
            board = m.group(3);
        } else if ((m = DAT_BOARD.matcher(url)).find()) {
            type = SiteType.COMAPT;
            board = m.group(2);
        } else {
            return;
        }
        // m holds whichever matcher found a match, and group 1 is the scheme and host in all four
        // patterns.
        server = m.group(1);
    }

    public SortKey(String name, String url) {
        this(url);
        this.name = name;
    }

    /**
     * Only the scheme and host are taken from boardUrl; the keys come from the item's own fields.
     */
    public SortKey(Item item) {
        this.item = item;
        Matcher m = SERVER.matcher(item.boardUrl);
        if (m.find()) {
            server = m.group(1);
        }
        name = item.name;
        type = item.siteType;
        category = item.category;
        board = item.boardId;
        thread = item.threadId;
        // url is rebuilt from the keys rather than copied from the item, so it always has the form
        // the builders produce.
        url = getUrl();
    }

    private boolean isRaw() {
        return type == SiteType.SHITARABA;
    }

    // The board URL when there is no thread
    public String getUrl() {
        return thread.isEmpty() ? getBoardUrl() : getThreadUrl();
    }

    public String key() {
        return getUrl();
    }

    public String getBoardUrl() {
        return isRaw() ? String.format("%s/%s/%s/", server, category, board)
                : String.format("%s/%s/", server, board);
    }

    /**
     * The board's top page, whose title names the board.
     */
    public String getRequestUrl() {
        return getBoardUrl();
    }

    // The board's thread list
    public String getListUrl() {
        return getBoardUrl() + "subject.txt";
    }

    // The thread page a browser opens
    public String getThreadUrl() {
        return isRaw() ? String.format("%s/bbs/read.cgi/%s/%s/%s/", server, category, board, thread)
                : String.format("%s/test/read.cgi/%s/%s/", server, board, thread);
    }

    /**
     * The URL of the thread's data (dat, or rawmode lines for SHITARABA). It is also the key of
     * its DatCache.
     */
    public String getDatPath() {
        return isRaw() ? String.format("%s/bbs/rawmode.cgi/%s/%s/%s/", server, category, board, thread)
                : String.format("%sdat/%s.dat", getBoardUrl(), thread);
    }

    /**
     * The CGI that takes posts.
     */
    public String getPostUrl() {
        return isRaw() ? String.format("%s/bbs/write.cgi/%s/%s/%s/", server, category, board, isNew() ? "new" : thread)
                : server + "/test/bbs.cgi";
    }

    /**
     * The page a reply is sent from.
     */
    public String getReplyReferer() {
        return getThreadUrl();
    }

    /**
     * The page a new thread is sent from.
     */
    public String getNewThreadReferer() {
        return getBoardUrl();
    }

    private boolean isNew() {
        // A thread key that is empty or the literal "new" both count as a new thread, matching the
        // "new" path segment getPostUrl writes.
        return thread.isEmpty() || thread.equals("new");
    }

    /**
     * Form fields: the name, the mail, the message and the subject of a new thread. A reply sends
     * the thread key, a new thread the subject.
     */
    public HashMap<String, String> buildPostData(FormFields fields) {
        HashMap<String, String> data = new HashMap<>();
        // The post time in whole seconds since the epoch.
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        // The two site types use differently named fields: SHITARABA uses uppercase DIR, BBS, TIME
        // and KEY, while COMAPT uses lowercase bbs, time and key and sends the name as FROM.
        if (isRaw()) {
            data.put("DIR", category);
            data.put("BBS", board);
            data.put("TIME", time);
            data.put("NAME", fields.name);
            data.put("MAIL", fields.mail);
            data.put("MESSAGE", fields.message);
            if (isNew()) {
                data.put("SUBJECT", fields.subject);
            } else {
                data.put("KEY", thread);
            }
        } else {
            data.put("bbs", board);
            data.put("time", time);
            data.put("FROM", fields.name);
            data.put("mail", fields.mail);
            data.put("MESSAGE", fields.message);
            if (isNew()) {
                data.put("subject", fields.subject);
            } else {
                data.put("key", thread);
            }
        }
        // Sent on both site types with the same button label.
        data.put("submit", "書き込む");
        return data;
    }

    /**
     * A URL with a thread key gives a THREAD item, any other a BBS item.
     */
    public Item createItem() {
        return createItem(thread.isEmpty() ? StorageKey.BBS : StorageKey.THREAD);
    }

    public Item createItem(StorageKey kind) {
        Item newItem = new Item(kind);
        newItem.name = name;
        newItem.siteType = type;
        // boardUrl gets the rebuilt board URL; the Item constructor later reads back only its
        // scheme and host.
        newItem.boardUrl = getBoardUrl();
        newItem.category = category;
        newItem.boardId = board;
        newItem.threadId = thread;
        return newItem;
    }

    /**
     * Only the title, type and board URL are carried over; the thread key is not.
     */
    public ItemDraft toDraft() {
        ItemDraft draft = new ItemDraft();
        draft.title = name;
        draft.siteType = type;
        draft.boardUrl = getBoardUrl();
        return draft;
    }

    /**
     * Parser of the item's thread data.
     */
    public PostParser getThreadParser() {
        return new DatPostParser(item);
    }

    /**
     * Parser of the item's board thread list.
     */
    public PostParser getThreadListParser() {
        return new SubjectParser(item);
    }

    /**
     * A URL typed as a search: the list holds the board or thread it names, or nothing when it
     * names neither. extra keeps the URL.
     */
    public ListState load() {
        ListState state = new ListState();
        state.currentItem.extra = url;
        if (type != SiteType.NULL) {
            state.items.add(createItem());
        }
        return state;
    }
}
