/*
 * Exercises HistoryDatabase directly on a fresh database. It covers cached thread items with marks
 * and read flags, update-by-key saves, post filters, stored names and mails, the AA set, entry and
 * part tables, and upgrades from older schema versions. thread builds an Item whose board and
 * thread ids come from one key, so two calls with the same key describe the same stored row.
 * createOld writes an old-format history.db through the raw SQLite API before HistoryDatabase
 * opens it, so the upgrade path runs.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AaMode;
import app.settings.AntiAliasMode;
import app.settings.IdType;
import app.settings.ItemDraft;
import app.settings.PostFilter;
import app.settings.SiteType;
import app.settings.ListState;
import app.settings.SortOrder;
import app.settings.StarRating;
import app.settings.StorageKey;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.EditAASet;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.PostMail;
import net.r401.yaruobbs.data.model.PostName;
import net.r401.yaruobbs.data.model.SelectPod;
import testutil.Db;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HistoryDatabase db;

    @Before
    public void setUp() throws Exception {
        Db.reset();
    }

    @After
    public void close() {
        // db is null in tests that close it themselves, as the upgrade test does after each round.
        if (db != null) db.close();
    }

    private Item thread(String key) {
        Item item = new Item(StorageKey.THREAD);
        item.name = "thread " + key;
        item.siteType = SiteType.COMAPT;
        item.boardUrl = "http://example.com/";
        item.category = "board";
        item.boardId = key;
        item.threadId = "/test/read.cgi/board/" + key;
        item.posts = 42;
        item.scrollIndex = 7;
        item.viewType = AaMode.TEXT;
        return item;
    }

    @Test
    public void cacheItemsKeepTheirFieldsMarksAndReadState() {
        db = new HistoryDatabase(context);
        Item item = thread("100");
        // The returned row id is kept on the item so the row can be read back by id.
        item.id = db.setCacheItem(item);

        Item stored = db.getCacheItem(item.id);
        assertEquals("thread 100", stored.name);
        assertEquals(StorageKey.THREAD, stored.kind);
        assertEquals(SiteType.COMAPT, stored.siteType);
        assertEquals("/test/read.cgi/board/100", stored.threadId);
        // sortKey was never set, so NAME_ASC is what a save without it stores.
        assertEquals(SortOrder.NAME_ASC, stored.sortKey);
        assertEquals(42, (int) stored.posts);
        assertEquals(7, (int) stored.scrollIndex);
        assertEquals(AaMode.TEXT, stored.viewType);
        // findCacheItem matches on the thread, not on id: a fresh item with key 100 finds the row,
        // while 101 finds none and yields id 0.
        assertEquals(item.id, db.findCacheItem(thread("100")).id);
        assertEquals(0, db.findCacheItem(thread("101")).id);

        db.setCacheMark(thread("100"), StarRating.MARK3);
        // Marking the never-saved thread 101 also stores it, which is why the marks list counts
        // two.
        db.setCacheMark(thread("101"), StarRating.MARK5);
        ArrayList<Item> marked = db.getCacheItemList(new Item(StorageKey.MARK3)).items;
        assertEquals(1, marked.size());
        assertEquals(StarRating.MARK3, marked.get(0).mark);
        // MARKS lists every marked thread whatever its mark level.
        assertEquals(2, db.getCacheItemList(new Item(StorageKey.MARKS)).items.size());
        Item search = new Item(StorageKey.MARKS);
        // extra narrows the list, and with 101 the first match is thread 101.
        search.extra = "101";
        assertEquals("thread 101", db.getCacheItemList(search).items.get(0).name);
        // ItemLoader returns the same list, with the requested item set as current.
        ListState loaded = new ItemLoader(context).load(new Item(StorageKey.MARK3));
        assertEquals(StorageKey.MARK3, loaded.currentItem.kind);
        assertEquals("thread 100", loaded.items.get(0).name);

        db.setRecentPosted(thread("100"), true);
        db.setRecentRead(thread("100"), true);
        // After a post and a read the stored readState is 2, and oldCount takes the item's post
        // count of 42.
        assertEquals(2, db.syncCacheItem(thread("100")).readState);
        assertEquals(42, (int) db.syncCacheItem(thread("100")).oldCount);
        assertEquals(1, db.getCacheItemList(new Item(StorageKey.RECENT_POST)).items.size());
        // resetReadFlags empties the recent-read list.
        db.resetReadFlags();
        assertEquals(0, db.getCacheItemList(new Item(StorageKey.RECENT_READ)).items.size());
    }

    @Test
    public void savingWithIdZeroUpdatesTheStoredRowAndReturnsItsId() {
        db = new HistoryDatabase(context);
        long id = db.setCacheItem(thread("100"));
        // A new Item with id 0 but the same thread key updates the existing row and returns its id
        // instead of inserting a new one.
        Item again = thread("100");
        again.name = "renamed";
        assertEquals(id, db.setCacheItem(again));
        assertEquals("renamed", db.getCacheItem(id).name);
        // setRecentRead returns that same row id.
        assertEquals(id, db.setRecentRead(thread("100"), true));

        ItemDraft board = new ItemDraft();
        board.title = "board";
        board.boardUrl = "http://example.com/test/";
        long boardId = db.setBbs(board);
        board.title = "renamed";
        // Boards follow the same rule: the renamed draft hits the same row, so it is not matched
        // by title.
        assertEquals(boardId, db.setBbs(board));
        assertEquals("renamed", db.getBbs(board).title);
    }

    @Test
    public void filtersAndPostNamesAndMails() {
        db = new HistoryDatabase(context);
        PostFilter filter = new PostFilter();
        filter.type = IdType.TRIP;
        filter.text = "◆abc";
        // filter.id is kept for the later lookup and delete.
        filter.id = db.setFilterItem(filter);
        PostFilter ng = new PostFilter();
        ng.type = IdType.THREAD;
        ng.text = "spam";
        db.setFilterItem(ng);

        assertEquals("◆abc", db.getFilter(filter.id).text);
        assertTrue(db.getTripFilterNames().contains("◆abc"));
        assertTrue(db.getThreadFilterNames().contains("spam"));
        // getFilters(0) and getFilters(1) each return one filter, and the one returned for 1 is
        // the TRIP filter.
        assertEquals(1, db.getFilters(0).size());
        assertEquals(IdType.TRIP, db.getFilters(1).get(0).type);
        db.deleteFilter(filter.id);
        // Deleting the only trip filter leaves no trip names.
        assertTrue(db.getTripFilterNames().isEmpty());

        PostName first = new PostName("名無し");
        first.createdAt = 1L;
        db.setPostName(first);
        PostName again = new PostName("名無し");
        again.createdAt = 3L;
        // Saving the same name twice keeps one row, so two names remain; the repeated name, last
        // saved with createdAt 3 against the other's 2, comes first.
        db.setPostName(again);
        PostName other = new PostName("other");
        other.createdAt = 2L;
        db.setPostName(other);
        ArrayList<SelectPod> names = db.getPostNames();
        assertEquals(2, names.size());
        assertEquals("名無し", names.get(0).text);

        // setPostMail returns the new row's id, which is then used to delete it.
        int mail = db.setPostMail(new PostMail("sage"));
        assertEquals("sage", db.getPostMails().get(0).text);
        db.deletePostMail(mail);
        assertTrue(db.getPostMails().isEmpty());
    }

    @Test
    public void editAaSetsEntriesAndParts() {
        db = new HistoryDatabase(context);
        EditAASet set = new EditAASet();
        set.name = "set";
        set.type = StorageKey.TextStorySet;
        set.setId = db.setEditAASet(set);
        db.setEditAASetLine(set.setId, 5);
        EditAASet storedSet = db.getEditAASet(set.setId);
        assertEquals(5, storedSet.line);
        assertEquals(StorageKey.TextStorySet, storedSet.type);
        assertEquals(set.setId, db.getEditAASetByName("set").setId);

        EditAA aa = new EditAA();
        aa.threadId = set.setId;
        aa.orderNo = 1;
        aa.body = "body";
        aa.quoted = true;
        // quoted is stored as true and must read back as true.
        aa.entryId = db.setEditAA(aa);
        EditAA storedAa = db.getEditAA(aa.entryId);
        assertEquals("body", storedAa.body);
        assertTrue(storedAa.quoted);

        EditAAPart part = new EditAAPart();
        part.entryId = aa.entryId;
        part.type = AntiAliasMode.DeleteRight;
        part.orderNo = 2;
        part.label = "p12";
        part.text = "text";
        part.x = 3;
        part.y = 4;
        part.deleted = true;
        part.partId = db.setEditAAPart(part);
        // hidden is saved as a second part under the same entry, so getEditAAParts counts 2 below.
        EditAAPart hidden = part.withEntryId(aa.entryId);
        hidden.label = "p3";
        hidden.deleted = false;
        db.setEditAAPart(hidden);

        // true selects the parts marked deleted, so only the first part comes back.
        ArrayList<EditAAPart> parts = db.getEditAAPartsByDel(aa.entryId, true);
        assertEquals(1, parts.size());
        EditAAPart stored = parts.get(0);
        assertEquals(part.partId, stored.partId);
        assertEquals(AntiAliasMode.DeleteRight, stored.type);
        assertEquals("p12", stored.label);
        assertEquals("text", stored.text);
        assertEquals(3, stored.x);
        assertEquals(4, stored.y);
        assertEquals(2, db.getEditAAParts(aa.entryId).size());
        // The maximum is taken over the numbers in the part labels: p12 gives 12, which beats the
        // 3 from p3.
        assertEquals(12, db.getMaxEditAANumber(aa.entryId));

        Item setItem = storedSet.toItem();
        // A TextStorySet opens in TEXT view mode.
        assertEquals(AaMode.TEXT, setItem.viewType);
        assertEquals("body", db.getEditAAItemList(setItem).posts.get(0).body);
        assertEquals(1, db.getEditAASetList(new Item(StorageKey.TextStorySetList)).items.size());

        // Deleting a set also removes its entries and their parts.
        db.deleteEditAASet(set.setId);
        assertEquals(0, db.getEditAASet(set.setId).setId);
        assertEquals(0, db.getEditAA(aa.entryId).entryId);
        assertTrue(db.getEditAAParts(aa.entryId).isEmpty());
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (column.equals(c.getString(1))) return true;
            }
            return false;
        }
    }

    private void createOld(int version) {
        // The databases folder may not exist before the first open, so it is created first.
        context.getDatabasePath("history.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("history.db"), null);
        old.execSQL("CREATE TABLE cache(id INTEGER primary key autoincrement,  name TEXT, list_type INTEGER, date INTEGER,  bbs_type INTEGER, bbs_url TEXT, bbs_category TEXT, bbs_id INTEGER, thread_id INTEGER,  access_date INTEGER, checked_date INTEGER,  aorder TEXT, page INTEGER, pages INTEGER, search TEXT,  mark INTEGER, read INTEGER, line INTEGER, old_count INTEGER, new_count INTEGER, aamode INTEGER)");
        // Version 11 and later already have select_date on editaa_set; version 10 lacks it, so the
        // upgrade must add it.
        old.execSQL("CREATE TABLE editaa_set(id INTEGER primary key autoincrement, name TEXT, line INTEGER, date INTEGER, list_type TEXT" + (version >= 11 ? ", select_date INTEGER" : "") + ")");
        old.execSQL("INSERT INTO editaa_set(name, line, date, list_type) VALUES('old', 0, 0, 'aa_editaa_set')");
        if (version >= 12) {
            // The aaweb table exists only from version 12 on.
            old.execSQL("CREATE TABLE aaweb(id INTEGER primary key, parent_id INTEGER, name TEXT, full_name TEXT, url TEXT, list_type TEXT, date INTEGER, aorder TEXT, mark INTEGER, line INTEGER, select_date INTEGER) ");
        }
        // setVersion stores the user_version that the helper compares on open to decide which
        // upgrade steps run.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void upgradesOldSchemasToVersion13() {
        // 10 starts with neither select_date nor aaweb, and 12 starts with both; each must end at
        // version 13 with line2 added.
        for (int version : new int[]{10, 12}) {
            context.deleteDatabase("history.db");
            createOld(version);
            db = new HistoryDatabase(context);
            SQLiteDatabase upgraded = db.getReadableDatabase();
            assertEquals(13, upgraded.getVersion());
            assertTrue(hasColumn(upgraded, "cache", "line2"));
            assertTrue(hasColumn(upgraded, "editaa_set", "select_date"));
            assertTrue(hasColumn(upgraded, "aaweb", "select_date"));
            // The set row inserted into the old schema survives the upgrade and is listed under
            // SetList.
            assertEquals(1, db.getEditAASetList(new Item(StorageKey.SetList)).items.size());
            db.close();
            // Set to null so the After hook does not close it a second time.
            db = null;
        }
    }
}
