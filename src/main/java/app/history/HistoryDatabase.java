/*
 * Keeps the app's local SQLite store: thread visit history and marks in cache, post filters,
 * previously used post names and mails, saved boards, edited AA sets with their entries and parts,
 * and aaweb entries. One shared instance from getInstance holds a write handle and a read handle,
 * both opened in the constructor, and each method runs its own statements on them with no
 * transaction around them. Lookups return a fresh model object whose id is 0 when no row matched.
 * Several set methods call such a lookup first to choose between INSERT and UPDATE, returning the
 * new rowid or the existing id. Cursor reads depend on the order of the column arrays, so each
 * array and its readers must change together; onCreate builds the schema and onUpgrade brings
 * older files to version 13.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.support.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.EditAASet;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.PostMail;
import net.r401.yaruobbs.data.model.PostName;
import net.r401.yaruobbs.data.model.SelectPod;

import app.settings.AaMode;
import app.settings.AntiAliasMode;
import app.settings.IdType;
import app.settings.ItemDraft;
import app.settings.ListState;
import app.settings.PostFilter;
import app.settings.SiteType;
import app.settings.SortOrder;
import app.settings.StarRating;
import app.settings.StorageKey;

public class HistoryDatabase extends SQLiteOpenHelper {

    /**
     * Tag passed to every Logger.logTagged call in this class.
     */
    protected static final String LOG_TAG = "b";
    /**
     * Shared helper handed out by getInstance; it is assigned only inside that synchronized
     * method.
     */
    private static HistoryDatabase instance;
    /**
     * Opened once in the constructor and used for every INSERT, UPDATE and DELETE; close() closes
     * it together with readDb.
     */
    private final SQLiteDatabase writeDb;
    /**
     * Used for every query. SQLiteOpenHelper returns the already-open writable database from
     * getReadableDatabase, so both fields normally refer to the same connection.
     */
    private final SQLiteDatabase readDb;

    /**
     * Projection for every cache query. getCacheItem, findCacheItem and getCacheItemList read
     * cursor columns by these positions, so inserting or reordering an entry shifts every later
     * getX index in all three readers.
     */
    private static final String[] CACHE_COLUMNS = {
        "id",                //0
        "name",
        "list_type",
        "date",
        "bbs_type",                //4
        "bbs_url",                //5
        "bbs_category",
        "bbs_id",
        "thread_id",
        "access_date",        //9
        "checked_date",        //10
        "aorder",
        "page",
        "pages",
        "search",
        "mark",                //15
        "read",                //16
        "line",
        "line2",
        "old_count",
        "new_count",
        "aamode",    //21
    };


    /**
     * Projection for the filter table; position 2 is the filter text, which is what the
     * filter-name getters collect.
     */
    private static final String[] FILTER_COLUMNS = {
        "id",                //0
        "filter_type",
        "name",
    };

    /**
     * Projection for the bbs table, read by getBbs and getBbsList into ItemDraft fields in this
     * order.
     */
    private static final String[] BBS_COLUMNS = {
        "id",                //0
        "name",
        "bbs_type",
        "url",
        "access_date",        //4
        "updated_at",        //5
    };

    /**
     * Projection for post_name: position 0 (id) is read into position and position 1 (order_num)
     * into createdAt.
     */
    private static final String[] POST_NAME_COLUMNS = {
        "id",                //0
        "order_num",
        "name",
    };

    /**
     * Projection for post_mail, mapped the same way as POST_NAME_COLUMNS: id into position,
     * order_num into createdAt.
     */
    private static final String[] POST_MAIL_COLUMNS = {
        "id",                //0
        "order_num",
        "mail",
    };

    /**
     * Projection for editaa_part, shared by getEditAAParts, getEditAAPartsByDel and
     * getMaxEditAANumber; position 8 (del) becomes deleted when it is greater than 0.
     */
    private static final String[] EDITAA_PART_COLUMNS = {
        "id",                //0
        "editaa_id",
        "aamode",
        "order_no",
        "name",                //4
        "body",
        "x",
        "y",
        "del",
    };

    /**
     * Projection for editaa: position 1 (editaaset_id) is read into threadId and position 3
     * (posted) into quoted.
     */
    private static final String[] EDITAA_COLUMNS = {
        "id",                //0
        "editaaset_id",
        "order_no",
        "posted",
        "body",            //4
    };

    /**
     * Projection for editaa_set; readers map positions 0 to 4, and select_date at position 5
     * drives the USE_DESC ordering in getEditAASetList.
     */
    private static final String[] EDITAA_SET_COLUMNS = {
        "id",                //0
        "name",
        "line",
        "date",
        "list_type",    //4
        "select_date"    //5
    };

    /**
     * Index 10 is select_date, read back into Item.lastRead.
     */
    private static final String[] AAWEB_COLUMNS = {
        "id",                //0
        "parent_id",
        "name",
        "full_name",    //3
        "url",
        "list_type",    //5
        "date",        //6
        "aorder",
        "mark",
        "line",
        "select_date",    //10
    };

    public HistoryDatabase(Context context) {
        // Database file history.db at schema version 13; onUpgrade holds the steps that bring
        // older files up to this number.
        super(context, "history.db", null, 13);
        // Opening the writable handle here makes SQLiteOpenHelper run onCreate or onUpgrade before
        // any query, so every method can use writeDb and readDb without checking the schema.
        writeDb = getWritableDatabase();
        readDb = getReadableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. Later calls ignore the
     * context they pass and return the existing object.
     */
    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null)
            instance = new HistoryDatabase(context);

        return instance;
    }

    /**
     * Records a visit to a thread, with read set to 2 when posted and 0 otherwise. oldCount takes
     * newCount first, so the stored row counts every current post as seen. With no stored row the
     * whole item is inserted. Otherwise only read, old_count and access_date change, and the
     * stored row's id is returned.
     */
    public long setRecentPosted(Item item, boolean posted) {
        item.readState = posted ? 2 : 0;
        item.oldCount = item.posts;
        // The stored row is found by the five key columns, not by item.id, so an item built fresh
        // from a board and thread still finds its row.
        Item recent = findCacheItem(item);

        // findCacheItem returns id 0 when no row matched the key.
        if (recent.id == 0) {
            //未登録の場合は挿入
            Logger.logTagged(LOG_TAG, "setRecent insert item");
            // The insert carries the readState and oldCount just set above, so a new row starts
            // out marked as posted or not and with all current posts counted as seen.
            return setCacheItem(item);

        } else {

            //リードフラグを有効にして読了ポイントを書き込む
            SQLiteStatement sql = writeDb.compileStatement("UPDATE cache SET read = ?, old_count = ?, access_date = ? WHERE id = ?");
            sql.bindLong(1, posted ? 2 : 0);
            sql.bindLong(2, item.posts);
            sql.bindLong(3, System.currentTimeMillis());
            sql.bindLong(4, recent.id);
            sql.execute();
            Logger.logTagged(LOG_TAG, "setRecent update item " + item.readState + " " + item.kind + " " + item.name);
            return recent.id;
        }
    }

    /**
     * Records a read visit. For an existing row, read becomes 2 only when the stored row already
     * had 2 and save is true, 1 when save is true otherwise, and 0 when save is false: stored 2
     * with save false gives 0, stored 0 with save true gives 1. A missing row is inserted with
     * readState 1 whatever save is. old_count and access_date are refreshed in both cases, and the
     * row id is returned.
     */
    public long setRecentRead(Item item, boolean save) {
        // Set before the branch so the insert path stores it; the update binds item.posts
        // directly, which is the same number.
        item.oldCount = item.posts;
        Item recent = findCacheItem(item);

        if (recent.id == 0) {
            //未登録の場合は挿入
            item.readState = 1;
            return setCacheItem(item);

        } else {

            int read;

            if (recent.readState == 2 && save) {
                read = 2;
                item.readState = 2;
            } else if (save) {
                read = 1;
                item.readState = 1;
            } else {
                read = 0;
                item.readState = 0;
            }

            //リードフラグを有効にして読了ポイントを書き込む
            SQLiteStatement sql = writeDb.compileStatement("UPDATE cache SET read = ?, old_count = ?, access_date = ? WHERE id = ?");
            sql.bindLong(1, read);
            sql.bindLong(2, item.posts);
            sql.bindLong(3, System.currentTimeMillis());
            sql.bindLong(4, recent.id);
            sql.execute();
            Logger.logTagged(LOG_TAG, "setRecent update item " + item.readState);
            return recent.id;
        }

    }

    /**
     * Clears read on every cache row. That empties the RECENT_POST and RECENT_READ lists of
     * getCacheItemList, which filter on read = 2 and read > 0, while marks and counts stay.
     */
    public void resetReadFlags() {
        SQLiteStatement sql = writeDb.compileStatement("UPDATE cache SET read = 0");
        sql.execute();
    }

    /**
     * Stores a mark for the row found by the key columns and returns the mark passed in. A missing
     * row is inserted as a whole item carrying this mark; an existing row gets only mark and name
     * rewritten, so the stored name follows the caller's current name.
     */
    public StarRating setCacheMark(Item item, StarRating mark) {
        Item dbItem = findCacheItem(item);

        if (dbItem.id == 0) {
            item.mark = mark;
            setCacheItem(item);
            return mark;

        } else {
            dbItem.mark = mark;
            dbItem.name = item.name;

            SQLiteStatement sql = writeDb.compileStatement("UPDATE cache SET mark = ?, name = ? WHERE id = ?");
            sql.bindLong(1, dbItem.mark.getKey());
            sql.bindString(2, dbItem.name);
            sql.bindLong(3, dbItem.id);
            sql.execute();
        }

        return dbItem.mark;
    }

    /**
     * Makes sure an aaweb row exists under item.id, then stamps select_date with the current time,
     * which drives the use_desc order in getAAWebList. The insert writes select_date from
     * item.lastRead, and the update right after overwrites it.
     */
    public void setAAWebSelectDate(Item item) {
        // getAAWebItem gives id 0 when no aaweb row has this id, so the row is created before the
        // stamp below can update it.
        if (getAAWebItem(item.id).id == 0L) {
            setAAWeb(item);
        }

        //現在時刻を更新
        SQLiteStatement sql = writeDb.compileStatement("UPDATE aaweb SET select_date = ? WHERE id = ?");
        sql.bindLong(1, System.currentTimeMillis());
        sql.bindLong(2, item.id);
        sql.execute();
    }

    /**
     * Loads one cache row by primary key. Id 0 returns an empty Item without querying, and an
     * unknown id also returns an empty Item, so callers compare the result's id with 0.
     */
    public Item getCacheItem(long id) {
        String[] selectionArgs = new String[]{String.valueOf(id)};

        if (id == 0L)
            return new Item();

        Cursor cursor = readDb.query("cache", CACHE_COLUMNS,
            "id = ?", selectionArgs,
            null, null, null);

        // At most one row can match because id is the primary key; with none, dbItem keeps the
        // values of a fresh Item.
        boolean hasRow = cursor.moveToFirst();
        Item dbItem = new Item();

        if (hasRow) {
            // Positions follow CACHE_COLUMNS. The same mapping is written out in findCacheItem and
            // getCacheItemList and must be changed in all three together.
            dbItem.id = cursor.getLong(0);
            dbItem.name = cursor.getString(1);
            dbItem.kind = StorageKey.fromKey(cursor.getString(2));
            dbItem.timestamp = cursor.getLong(3);
            dbItem.siteType = SiteType.fromValue(cursor.getInt(4));
            dbItem.boardUrl = cursor.getString(5);
            dbItem.category = cursor.getString(6);
            dbItem.boardId = cursor.getString(7);
            dbItem.threadId = cursor.getString(8);
            dbItem.lastRead = cursor.getLong(9);
            dbItem.lastWritten = cursor.getLong(10);
            dbItem.sortKey = SortOrder.fromKey(cursor.getString(11));
            dbItem.page = cursor.getInt(12);
            dbItem.pages = cursor.getInt(13);
            dbItem.extra = cursor.getString(14);
            dbItem.mark = StarRating.fromKey(cursor.getInt(15));
            dbItem.readState = cursor.getInt(16);
            dbItem.line = cursor.getInt(17);
            dbItem.scrollIndex = cursor.getInt(18);
            dbItem.oldCount = cursor.getInt(19);
            dbItem.posts = cursor.getInt(20);
            dbItem.viewType = AaMode.fromValue(cursor.getInt(21));
        }

        cursor.close();
        return dbItem;
    }

    /**
     * Matches on site type, board URL, category, board id and thread id together. This five-column
     * key is how setCacheItem, setRecentPosted, setRecentRead, setCacheMark and syncCacheItem find
     * a stored row. If several rows share the key, only the first row of the cursor is returned;
     * no match gives a new Item with id 0.
     */
    public Item findCacheItem(Item item) {
        String sql = " bbs_type = ? AND bbs_url = ? AND bbs_category = ? AND bbs_id = ? AND thread_id = ? ";
        // All five key values must be non-null, since Android's query rejects a null selection
        // argument with IllegalArgumentException. The site type is compared through its numeric
        // value turned into a string.
        String[] selectionArgs = new String[]{String.valueOf(item.siteType.getValue()), item.boardUrl, item.category, item.boardId, item.threadId};

        //レコードを検索
        Cursor cursor = readDb.query("cache", CACHE_COLUMNS,
            sql, selectionArgs,
            null, null, null);

        boolean hasRow = cursor.moveToFirst();
        Item dbItem = new Item();

        if (hasRow) {
            dbItem.id = cursor.getLong(0);
            dbItem.name = cursor.getString(1);
            dbItem.kind = StorageKey.fromKey(cursor.getString(2));
            dbItem.timestamp = cursor.getLong(3);
            dbItem.siteType = SiteType.fromValue(cursor.getInt(4));
            dbItem.boardUrl = cursor.getString(5);
            dbItem.category = cursor.getString(6);
            dbItem.boardId = cursor.getString(7);
            dbItem.threadId = cursor.getString(8);
            dbItem.lastRead = cursor.getLong(9);
            dbItem.lastWritten = cursor.getLong(10);
            dbItem.sortKey = SortOrder.fromKey(cursor.getString(11));
            dbItem.page = cursor.getInt(12);
            dbItem.pages = cursor.getInt(13);
            dbItem.extra = cursor.getString(14);
            dbItem.mark = StarRating.fromKey(cursor.getInt(15));
            dbItem.readState = cursor.getInt(16);
            dbItem.line = cursor.getInt(17);
            dbItem.scrollIndex = cursor.getInt(18);
            dbItem.oldCount = cursor.getInt(19);
            dbItem.posts = cursor.getInt(20);
            dbItem.viewType = AaMode.fromValue(cursor.getInt(21));
        }

        cursor.close();
        return dbItem;
    }

    /**
     * Copies the stored per-user state onto the caller's item and returns that same object: id,
     * access and checked times, mark, read flag, both line positions, old count and view mode.
     * Name, posts and the key fields keep the caller's values. With no stored row these fields
     * take the values of a fresh Item, with id 0.
     */
    public Item syncCacheItem(Item item) {
        Item dbItem = findCacheItem(item);

        item.id = dbItem.id;
        item.lastRead = dbItem.lastRead;
        item.lastWritten = dbItem.lastWritten;
        item.mark = dbItem.mark;
        item.readState = dbItem.readState;
        item.line = dbItem.line;
        item.scrollIndex = dbItem.scrollIndex;
        item.oldCount = dbItem.oldCount;
        item.viewType = dbItem.viewType;
        return item;
    }

    /**
     * Upsert keyed by findCacheItem's five columns. On a miss all 21 data columns are inserted; on
     * a hit every column of that row is overwritten. item.id plays no part in the choice. An
     * insert returns the new rowid and an update the stored id.
     */
    public long setCacheItem(Item item) {

        Item dbItem = findCacheItem(item);

        Logger.logTagged(LOG_TAG, "set SQL: " + item.id + " " + item.name + " " + item.viewType);

        SQLiteStatement sql;

        //初回
        if (dbItem.id == 0) {

            sql = writeDb.compileStatement(
                "INSERT INTO cache('name', 'list_type', 'date', " +
                    " 'bbs_type', 'bbs_url', 'bbs_category', 'bbs_id', 'thread_id', 'access_date', 'checked_date', 'aorder', 'page', 'pages', 'search', " +
                    " 'mark', 'read', 'line', 'line2', 'old_count', 'new_count', 'aamode') VALUES(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?)");

            //異なる項目が一致する場合は上書き
        } else {
            sql = writeDb.compileStatement(
                "UPDATE cache SET name = ?, list_type = ?, date = ?, " +
                    " bbs_type = ?, bbs_url = ?, bbs_category = ?, bbs_id = ?, thread_id = ?, access_date = ?, checked_date = ?, aorder = ?, page = ?, pages = ?, search = ?, " +
                    " mark = ?, read = ?, line = ?, line2 = ?, old_count = ?, new_count = ?, aamode = ? WHERE id = ?");

            // Parameter 22 exists only in the UPDATE text, where it is the WHERE id; the INSERT
            // has 21 placeholders.
            sql.bindLong(22, dbItem.id);
        }

        // Indices 1 to 21 follow the same column order in both statement texts, so one set of
        // binds serves either branch. bindString throws IllegalArgumentException on null, so name,
        // boardUrl, category, boardId, threadId and extra must be set.
        sql.bindString(1, item.name);
        sql.bindString(2, item.kind.getKey());
        sql.bindLong(3, item.timestamp);

        sql.bindLong(4, item.siteType.getValue());
        sql.bindString(5, item.boardUrl);
        sql.bindString(6, item.category);
        sql.bindString(7, item.boardId);
        sql.bindString(8, item.threadId);

        sql.bindLong(9, item.lastRead);
        sql.bindLong(10, item.lastWritten);

        sql.bindString(11, item.sortKey.getKey());

        sql.bindLong(12, item.page);
        sql.bindLong(13, item.pages);
        sql.bindString(14, item.extra);

        sql.bindLong(15, item.mark.getKey());

        sql.bindLong(16, item.readState);
        sql.bindLong(17, item.line);
        sql.bindLong(18, item.scrollIndex);
        // old_count takes oldCount and new_count takes posts; the readers load them back into the
        // same two fields.
        sql.bindLong(19, item.oldCount);
        sql.bindLong(20, item.posts);

        sql.bindLong(21, item.viewType.getKey());

        if (dbItem.id == 0L) {
            return sql.executeInsert();
        } else {
            sql.execute();
            return dbItem.id;
        }
    }

    //履歴ログ一覧
    public ListState getCacheItemList(Item parentItem) {

        // Builds the history list for parentItem. The sort switch sets a default order, then the
        // kind switch picks the filter. For the three fixed lists it also replaces that order:
        // RECENT_POST (read = 2) and RECENT_READ (read > 0) by newest access first, MARKS (any
        // mark) by name. Any other kind lists rows whose mark equals its mark type key, in the
        // chosen sort.
        String where;
        String[] selectionArgs = new String[]{};
        String orderby = " name ";

        // A non-empty extra becomes a single LIKE argument; for example "abc" binds "%abc%" and
        // matches any name containing abc.
        if (!parentItem.extra.isEmpty()) {
            selectionArgs = new String[]{"%" + parentItem.extra + "%"};
        }

        // Sort keys not listed here keep the name-ascending default.
        switch (parentItem.sortKey) {
            case NAME_DESC:
                orderby = " name DESC ";
                break;
            case DATE_ASC:
                orderby = " date ";
                break;
            case DATE_DESC:
                orderby = " date DESC ";
                break;
            case PDATE_ASC:
                orderby = " checked_date ";
                break;
            case PDATE_DESC:
                orderby = " checked_date DESC ";
                break;
        }

        switch (parentItem.kind) {
            case RECENT_POST:
                where = " read = 2 AND list_type = 'thread' ";
                orderby = " access_date DESC ";
                break;

            case RECENT_READ:
                where = " read > 0 AND list_type = 'thread' ";
                orderby = " access_date DESC ";
                break;

            case MARKS:
                where = " mark > 0 AND list_type = 'thread' ";
                orderby = " name ";
                break;

            // The mark key is concatenated as a number, so this filter needs no argument. Unlike
            // the three fixed lists, it has no list_type condition.
            default:
                where = " mark = " + parentItem.kind.getMarkType().getKey();
                break;
        }
        // The placeholder is added after the kind switch so it joins whichever filter was chosen.
        // The argument and the placeholder both depend only on extra being non-empty, so their
        // counts always agree.
        if (selectionArgs.length > 0) where += " AND name LIKE ? ";

        Cursor cursor = readDb.query("cache", CACHE_COLUMNS,
            where, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();
        ListState listPack = new ListState();

        listPack.currentItem = parentItem;

        while (hasRow) {

            Item listItem = new Item();
            listItem.id = cursor.getLong(0);
            listItem.name = cursor.getString(1);
            listItem.kind = StorageKey.fromKey(cursor.getString(2));
            listItem.timestamp = cursor.getLong(3);
            listItem.siteType = SiteType.fromValue(cursor.getInt(4));
            listItem.boardUrl = cursor.getString(5);
            listItem.category = cursor.getString(6);
            listItem.boardId = cursor.getString(7);
            listItem.threadId = cursor.getString(8);
            listItem.lastRead = cursor.getLong(9);
            listItem.lastWritten = cursor.getLong(10);
            listItem.sortKey = SortOrder.fromKey(cursor.getString(11));
            listItem.page = cursor.getInt(12);
            listItem.pages = cursor.getInt(13);
            listItem.extra = cursor.getString(14);
            listItem.mark = StarRating.fromKey(cursor.getInt(15));
            listItem.readState = cursor.getInt(16);
            listItem.line = cursor.getInt(17);
            listItem.scrollIndex = cursor.getInt(18);
            listItem.oldCount = cursor.getInt(19);
            listItem.posts = cursor.getInt(20);
            listItem.viewType = AaMode.fromValue(cursor.getInt(21));

            listPack.items.add(listItem);

            hasRow = cursor.moveToNext();
        }

        // Set once the query has run, including when no row matched, so an empty history is still
        // marked 200.
        listPack.statusCode = 200;

        cursor.close();

        return listPack;
    }

    /**
     * Loads one filter by id. A missing id, including 0, returns a PostFilter whose id stays 0;
     * setFilterItem relies on that to decide to insert.
     */
    public PostFilter getFilter(long id) {
        String sql = "id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};

        Cursor cursor = readDb.query("filter", FILTER_COLUMNS,
            sql, selectionArgs,
            null, null, null);

        boolean hasRow = cursor.moveToFirst();
        PostFilter dbItem = new PostFilter();

        if (hasRow) {
            dbItem.id = cursor.getInt(0);
            dbItem.type = IdType.fromKey(cursor.getInt(1));
            dbItem.text = cursor.getString(2);
        }

        cursor.close();

        return dbItem;
    }

    /**
     * Collects the text of every THREAD filter into a set, so repeated texts appear once. If the
     * database cannot be opened or the query throws IllegalArgumentException, the set is returned
     * as collected so far: empty when the query itself failed.
     */
    public Set<String> getThreadFilterNames() throws SQLiteCantOpenDatabaseException {

        // The type key is concatenated into the WHERE text, so selectionArgs stays empty.
        String where = " filter_type = " + IdType.THREAD.getKey();
        String[] selectionArgs = new String[]{};
        String orderby = "";

        Set<String> filterSet = new HashSet<>();

        try {
            Cursor cursor = readDb.query("filter", FILTER_COLUMNS,
                where, selectionArgs,
                null, null, orderby, null);

            boolean hasRow = cursor.moveToFirst();

            while (hasRow) {

                filterSet.add(cursor.getString(2));

                hasRow = cursor.moveToNext();
            }
            cursor.close();

        } catch (SQLiteCantOpenDatabaseException | IllegalArgumentException e) {
            //読み込めない場合は空のまま返す
        }

        return filterSet;
    }

    /**
     * Collects TRIP filter texts in the same way and with the same fallback to the partial or
     * empty set on failure.
     */
    public Set<String> getTripFilterNames() throws SQLiteCantOpenDatabaseException {

        String where = " filter_type = " + IdType.TRIP.getKey();
        String[] selectionArgs = new String[]{};
        String orderby = "";

        Set<String> filterSet = new HashSet<>();

        try {
            Cursor cursor = readDb.query("filter", FILTER_COLUMNS,
                where, selectionArgs,
                null, null, orderby, null);

            boolean hasRow = cursor.moveToFirst();

            while (hasRow) {

                filterSet.add(cursor.getString(2));

                hasRow = cursor.moveToNext();
            }
            cursor.close();

        } catch (SQLiteCantOpenDatabaseException | IllegalArgumentException e) {
            //読み込めない場合は空のまま返す
        }

        return filterSet;
    }

    /**
     * Collects UID filter texts; only the filter_type value differs from the other two getters.
     */
    public Set<String> getUidFilterNames() throws SQLiteCantOpenDatabaseException {

        String where = " filter_type = " + IdType.UID.getKey();
        String[] selectionArgs = new String[]{};
        String orderby = "";

        Set<String> filterSet = new HashSet<>();

        try {
            Cursor cursor = readDb.query("filter", FILTER_COLUMNS,
                where, selectionArgs,
                null, null, orderby, null);

            boolean hasRow = cursor.moveToFirst();

            while (hasRow) {

                filterSet.add(cursor.getString(2));

                hasRow = cursor.moveToNext();
            }
            cursor.close();

        } catch (SQLiteCantOpenDatabaseException | IllegalArgumentException e) {
            //読み込めない場合は空のまま返す
        }

        return filterSet;
    }

    /**
     * Upsert by filter.id. getFilter finds nothing for id 0 or for an id not in the table; in both
     * cases a new row is inserted and its rowid returned, and the given id is not reused.
     * Otherwise the row is rewritten and filter.id returned.
     */
    public long setFilterItem(PostFilter filter) {
        PostFilter dbItem = getFilter(filter.id);

        SQLiteStatement sql;

        //初回
        if (dbItem.id == 0L) {
            sql = writeDb.compileStatement("INSERT INTO filter('filter_type', 'name') VALUES(?,?)");

        } else {
            sql = writeDb.compileStatement("UPDATE filter SET filter_type = ?, name = ? WHERE id = ?");
            sql.bindLong(3, filter.id);
        }

        sql.bindLong(1, filter.type.getKey());
        sql.bindString(2, filter.text);

        if (dbItem.id == 0L) {
            return sql.executeInsert();
        } else {
            sql.execute();
            return filter.id;
        }
    }

    /**
     * An id with no row deletes nothing.
     */
    public void deleteFilter(long id) {
        SQLiteStatement sql = writeDb.compileStatement("DELETE FROM filter WHERE id = ?");
        sql.bindLong(1, id);
        sql.execute();
    }

    /**
     * Type 0 lists only thread filters. Any other value lists every filter that is not a thread
     * filter, so trip and uid filters come back together. Rows are ordered by filter type, then
     * text.
     */
    public ArrayList<PostFilter> getFilters(int type) {

        String where = "";
        String[] selectionArgs = new String[]{};
        String orderby = " filter_type, name ";

        if (type == 0) {
            where += " filter_type = ";
        } else {
            where += " filter_type != ";
        }

        where += IdType.THREAD.getKey();

        Cursor cursor = readDb.query("filter", FILTER_COLUMNS,
            where, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();
        ArrayList<PostFilter> filters = new ArrayList<>();

        while (hasRow) {

            PostFilter dbItem = new PostFilter();
            dbItem.id = cursor.getInt(0);
            dbItem.type = IdType.fromKey(cursor.getInt(1));
            dbItem.text = cursor.getString(2);

            filters.add(dbItem);

            hasRow = cursor.moveToNext();
        }

        cursor.close();

        return filters;
    }

    /**
     * Looks up post_mail by exact mail text. The row's id goes into position and order_num into
     * createdAt. setPostMail treats position 0 as no match.
     */
    public PostMail findPostMail(PostMail item) {
        String sql = "mail = ?";
        String[] selectionArgs = new String[]{String.valueOf(item.text)};

        //レコードを検索
        Cursor cursor = readDb.query("post_mail", POST_MAIL_COLUMNS,
            sql, selectionArgs,
            null, null, null);

        boolean hasRow = cursor.moveToFirst();
        PostMail dbItem = new PostMail();

        if (hasRow) {
            dbItem.position = cursor.getInt(0);
            dbItem.createdAt = cursor.getInt(1);
            dbItem.text = cursor.getString(2);
        }

        cursor.close();
        return dbItem;
    }

    /**
     * Keeps one row per mail text. Text already stored keeps its row and only gets a new order_num
     * from createdAt; new text is inserted. Because getPostMails orders by order_num descending,
     * saving an existing mail again with a larger createdAt moves it to the top. The row id is
     * returned narrowed to int.
     */
    public int setPostMail(PostMail mail) {
        PostMail dbItem = findPostMail(mail);

        SQLiteStatement sql;

        //初回
        if (dbItem.position == 0) {

            sql = writeDb.compileStatement(
                "INSERT INTO post_mail('order_num', 'mail') VALUES(?,?)");

            //異なる項目が一致する場合は上書き
        } else {
            sql = writeDb.compileStatement(
                "UPDATE post_mail SET order_num = ?, mail = ? WHERE id = ?");

            sql.bindLong(3, dbItem.position);
        }

        sql.bindLong(1, mail.createdAt);
        sql.bindString(2, mail.text);

        if (dbItem.position == 0) {
            return (int) sql.executeInsert();
        } else {
            sql.execute();
            return dbItem.position;
        }
    }

    //名前欄
    public PostName findPostName(PostName item) {
        // Exact-text lookup in post_name, mapped like findPostMail: id into position and order_num
        // into createdAt, with position 0 meaning no match.
        String sql = "name = ?";
        String[] selectionArgs = new String[]{item.text};

        //レコードを検索
        Cursor cursor = readDb.query("post_name", POST_NAME_COLUMNS,
            sql, selectionArgs,
            null, null, null);

        boolean hasRow = cursor.moveToFirst();
        PostName dbItem = new PostName();

        if (hasRow) {
            dbItem.position = cursor.getInt(0);
            dbItem.createdAt = cursor.getInt(1);
            dbItem.text = cursor.getString(2);
        }

        cursor.close();

        return dbItem;
    }

    /**
     * Same upsert as setPostMail, for names: a repeated name only updates order_num, and a new one
     * is inserted and its rowid returned as int.
     */
    public int setPostName(PostName name) {
        PostName dbItem = findPostName(name);

        SQLiteStatement sql;

        //初回
        if (dbItem.position == 0) {

            sql = writeDb.compileStatement(
                "INSERT INTO post_name('order_num', 'name') VALUES(?,?)");

        } else {
            sql = writeDb.compileStatement(
                "UPDATE post_name SET order_num = ?, name = ? WHERE id = ?");

            sql.bindLong(3, dbItem.position);
        }

        sql.bindLong(1, name.createdAt);
        sql.bindString(2, name.text);

        if (dbItem.position == 0) {
            return (int) sql.executeInsert();
        } else {
            sql.execute();
            return dbItem.position;
        }
    }

    /**
     * Returns every stored mail, largest order_num first, as SelectPod items.
     */
    public ArrayList<SelectPod> getPostMails() {
        String where = "";
        String[] selectionArgs = new String[]{};
        String orderby = " order_num DESC";

        Cursor cursor = readDb.query("post_mail", POST_MAIL_COLUMNS,
            where, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();
        ArrayList<SelectPod> mails = new ArrayList<>();

        while (hasRow) {

            PostMail dbItem = new PostMail();
            dbItem.position = cursor.getInt(0);
            dbItem.createdAt = cursor.getInt(1);
            dbItem.text = cursor.getString(2);

            mails.add(dbItem);

            hasRow = cursor.moveToNext();
        }

        cursor.close();

        return mails;
    }

    /**
     * Returns every stored name, largest order_num first, built the same way as getPostMails.
     */
    public ArrayList<SelectPod> getPostNames() {
        String where = "";
        String[] selectionArgs = new String[]{};
        String orderby = " order_num DESC";

        Cursor cursor = readDb.query("post_name", POST_NAME_COLUMNS,
            where, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();
        ArrayList<SelectPod> names = new ArrayList<>();

        while (hasRow) {

            PostName dbItem = new PostName();
            dbItem.position = cursor.getInt(0);
            dbItem.createdAt = cursor.getInt(1);
            dbItem.text = cursor.getString(2);

            names.add(dbItem);

            hasRow = cursor.moveToNext();
        }

        cursor.close();


        return names;
    }

    public void deletePostName(long id) {
        SQLiteStatement sql = writeDb.compileStatement("DELETE FROM post_name WHERE id = ?");
        sql.bindLong(1, id);
        sql.execute();
    }

    public void deletePostMail(long id) {

        SQLiteStatement sql = writeDb.compileStatement("DELETE FROM post_mail WHERE id = ?");
        sql.bindLong(1, id);
        sql.execute();

    }

    /**
     * Deletes by URL, not by id, so every bbs row holding item.boardUrl is removed.
     */
    public void deleteBbs(Item item) {

        SQLiteStatement sql = writeDb.compileStatement("DELETE FROM bbs WHERE url = ?");
        sql.bindString(1, item.boardUrl);
        sql.execute();
    }

    //BBS設定一覧
    public ListState getBbsList(Item parentItem) {
        // Lists saved boards, optionally narrowed by a name substring from extra. They are sorted
        // by name by default, or by name descending or URL in either direction. Each row becomes
        // an ItemDraft converted with toItem, and each title is logged.
        String where = "";
        String[] selectionArgs = new String[]{};
        String orderby = " name ";

        // Without a filter, where stays empty and the query returns every row.
        if (!parentItem.extra.isEmpty()) {
            where += " name like ? ";
            selectionArgs = new String[]{"%" + parentItem.extra + "%"};
        }

        switch (parentItem.sortKey) {
            case NAME_DESC:
                orderby = " name DESC ";
                break;
            case URL_ASC:
                orderby = " url ";
                break;
            case URL_DESC:
                orderby = " url DESC ";
                break;
        }

        Cursor cursor = readDb.query("bbs", BBS_COLUMNS,
            where, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();
        ListState listPack = new ListState();

        listPack.currentItem = parentItem;

        while (hasRow) {

            ItemDraft listItem = new ItemDraft();
            listItem.id = cursor.getInt(0);
            listItem.title = cursor.getString(1);
            listItem.siteType = SiteType.fromValue(cursor.getInt(2));
            listItem.boardUrl = cursor.getString(3);
            listItem.accessedAt = cursor.getLong(4);
            listItem.updatedAt = cursor.getLong(5);

            Logger.logTagged(LOG_TAG, listItem.title);

            listPack.items.add(listItem.toItem());

            hasRow = cursor.moveToNext();
        }

        listPack.statusCode = 200;

        cursor.close();
        return listPack;
    }

    /**
     * Finds a board by id when bbs.id is non-zero, otherwise by URL. No match returns an ItemDraft
     * with id 0, which setBbs reads as a request to insert.
     */
    public ItemDraft getBbs(ItemDraft bbs) {
        String sql = "id = ?";
        String[] selectionArgs = new String[]{String.valueOf(bbs.id)};

        //IDが既知の場合は優先して検索
        if (bbs.id == 0L) {
            // The one-element argument array is reused: with id 0 and boardUrl U, the query
            // becomes url = U.
            sql = "url = ?";
            selectionArgs[0] = bbs.boardUrl;
        }

        //レコードを検索
        Cursor cursor = readDb.query("bbs", BBS_COLUMNS,
            sql, selectionArgs,
            null, null, null);

        boolean hasRow = cursor.moveToFirst();
        ItemDraft dbItem = new ItemDraft();

        if (hasRow) {
            dbItem.id = cursor.getInt(0);
            dbItem.title = cursor.getString(1);
            dbItem.siteType = SiteType.fromValue(cursor.getInt(2));
            dbItem.boardUrl = cursor.getString(3);
            dbItem.accessedAt = cursor.getLong(4);
            dbItem.updatedAt = cursor.getLong(5);
        }

        cursor.close();

        return dbItem;
    }

    /**
     * Whether to insert or update is decided by getBbs, so by id or, with id 0, by url. An insert
     * returns the new rowid; an update returns the stored row's id.
     */
    public long setBbs(ItemDraft bbs) {
        ItemDraft dbItem = getBbs(bbs);

        Logger.logTagged(LOG_TAG, "setBBS");

        SQLiteStatement sql;

        //初回
        if (dbItem.id == 0L) {

            sql = writeDb.compileStatement(
                "INSERT INTO bbs('name', 'bbs_type', 'url', 'access_date', 'updated_at') VALUES(?,?,?,?,?)");
        } else {
            sql = writeDb.compileStatement(
                "UPDATE bbs SET name = ?, bbs_type = ?, url = ?, access_date = ?, updated_at = ? WHERE id = ?");

            // The update targets the stored row's id. After a URL match that id comes from the
            // database, not from bbs.id, which was 0.
            sql.bindLong(6, dbItem.id);
        }

        sql.bindString(1, bbs.title);
        sql.bindLong(2, bbs.siteType.getValue());
        sql.bindString(3, bbs.boardUrl);
        sql.bindLong(4, bbs.accessedAt);
        sql.bindLong(5, bbs.updatedAt);

        if (dbItem.id == 0L) {
            Logger.logTagged(LOG_TAG, "setBBS 2A " + dbItem.id + " " + bbs.title);

            return sql.executeInsert();

        } else {
            sql.execute();
            Logger.logTagged(LOG_TAG, "setBBS 2B " + dbItem.id + " " + bbs.title);

            return dbItem.id;
        }
    }


    /**
     * Writes an aaweb row under the caller's id. getAAWebItem decides between the INSERT and
     * UPDATE text. With a non-zero item.id the chosen statement is run with execute and item.id is
     * returned; only item.id 0 goes through executeInsert, which returns the new rowid.
     */
    public long setAAWeb(Item item) {
        Item dbItem = getAAWebItem(item.id);

        SQLiteStatement sql;

        //初回
        if (dbItem.id == 0L) {

            sql = writeDb.compileStatement(
                "INSERT INTO aaweb('parent_id', 'name', 'full_name', 'url', 'list_type',  'date', 'aorder', 'mark', 'line', 'select_date', 'id') VALUES(?,?,?,?,?, ?,?,?,?,?, ?)");
        } else {
            sql = writeDb.compileStatement(
                "UPDATE aaweb SET parent_id = ?, name = ?, full_name = ?, url = ?, list_type = ?,  date = ?, aorder = ?, mark = ?, line = ?, select_date = ? WHERE id = ?");
        }

        // parent_id comes from position, full_name from note and url from key; getAAWebItem and
        // getAAWebList read these columns back into the same fields.
        sql.bindLong(1, item.position);
        sql.bindString(2, item.name);
        sql.bindString(3, item.note);

        sql.bindString(4, item.key);
        sql.bindString(5, item.kind.getKey());
        sql.bindLong(6, item.timestamp);

        sql.bindString(7, item.sortKey.getKey());
        sql.bindLong(8, item.mark.getKey());
        sql.bindLong(9, item.line);
        // select_date is filled from lastRead. getAAWebItem and getAAWebList read it back into
        // lastRead.
        sql.bindLong(10, item.lastRead);

        // Parameter 11 is the explicit id in the INSERT and the WHERE id in the UPDATE. Since
        // aaweb.id is a plain INTEGER primary key, inserted rows keep the id the caller supplies.
        sql.bindLong(11, item.id);

        if (item.id == 0L) {
            return sql.executeInsert();

        } else {
            sql.execute();
            return item.id;
        }
    }

    /**
     * Lists aaweb entries for parentItem, with filter and order chosen by the sort key string.
     * use_desc shows entries ever selected, newest selection first; for AAWebViewList marked and
     * unmarked ones alike, for other kinds only marked ones. date_desc and name_asc, and any other
     * key, show marked entries only.
     */
    public ListState getAAWebList(Item parentItem) {
        String where;
        String[] selectionArgs = new String[]{};
        String orderby = " name ASC ";

        // Switches on the key string of sortKey rather than on the enum constant.
        switch (parentItem.sortKey.getKey()) {
            case "use_desc":
                where = parentItem.kind == StorageKey.AAWebViewList ? " select_date > 0 " : " mark > 0 AND select_date > 0 ";
                orderby = " select_date DESC ";
                break;
            // With no break here, the date order set for date_desc stays in place while the shared
            // filter below is applied.
            case "date_desc":
                orderby = " date DESC";
                //条件は名前順と共通
            case "name_asc":
            // Unknown keys also get the marked-only filter, with name order.
            default:
                where = " mark > 0 ";
                break;
        }

        Cursor cursor = readDb.query("aaweb", AAWEB_COLUMNS,
            where, selectionArgs,
            null, null, orderby, null);

        ListState listPack = new ListState();
        listPack.currentItem = parentItem;

        boolean hasRow = cursor.moveToFirst();

        while (hasRow) {

            Item item = new Item();
            item.id = cursor.getInt(0);
            item.position = cursor.getInt(1);
            item.name = cursor.getString(2);
            item.note = cursor.getString(3);
            item.key = cursor.getString(4);
            item.kind = StorageKey.fromKey(cursor.getString(5));
            item.timestamp = cursor.getLong(6);
            item.sortKey = SortOrder.fromKey(cursor.getString(7));
            item.mark = StarRating.fromKey(cursor.getInt(8));
            item.line = cursor.getInt(9);
            item.lastRead = cursor.getLong(10);

            listPack.items.add(item);

            hasRow = cursor.moveToNext();
        }

        cursor.close();

        return listPack;
    }

    /**
     * Removes one part by its own id; the entry and its other parts stay.
     */
    public void deleteEditAAPart(long id) {

        Logger.logTagged(LOG_TAG, "removeEditAAPart: " + id);

        SQLiteStatement sql = writeDb.compileStatement("DELETE FROM editaa_part WHERE id = ?");
        sql.bindLong(1, id);
        sql.execute();
    }

    /**
     * Deletes a set by hand-cascading. Each entry of the set goes through deleteEditAA, which also
     * removes that entry's parts, and then the set row itself is deleted. The steps are separate
     * statements with no transaction around them, so a failure partway leaves the earlier
     * deletions in place. Always returns true.
     */
    public boolean deleteEditAASet(long id) {

        // The entries are loaded before any delete, so the loop works on a fixed list.
        ArrayList<EditAA> aaList = getEditAAListBySetId(id);

        for (EditAA part : aaList) {
            deleteEditAA(part.entryId);
        }

        SQLiteStatement sql = writeDb.compileStatement("DELETE FROM editaa_set WHERE id = ?");
        sql.bindLong(1, id);
        sql.execute();

        return true;
    }

    /**
     * Deletes an entry's parts before the entry, so parts never outlive the entry they belong to.
     */
    public void deleteEditAA(long id) {

        SQLiteStatement sql = writeDb.compileStatement("DELETE FROM editaa_part WHERE editaa_id = ?");
        sql.bindLong(1, id);
        sql.execute();

        sql = writeDb.compileStatement("DELETE FROM editaa WHERE id = ?");
        sql.bindLong(1, id);
        sql.execute();

    }

    /**
     * All parts of one entry in order_no order, deleted-flagged ones included; getEditAAPartsByDel
     * narrows this by flag.
     */
    public ArrayList<EditAAPart> getEditAAParts(long editAAId) {
        String sql = "editaa_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(editAAId)};

        //並び順はorder
        String orderby = " order_no ";

        //レコードを検索
        Cursor cursor = readDb.query("editaa_part", EDITAA_PART_COLUMNS,
            sql, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();

        ArrayList<EditAAPart> siblingParts = new ArrayList<>();

        while (hasRow) {

            EditAAPart resultItem = new EditAAPart();
            resultItem.partId = cursor.getInt(0);
            resultItem.entryId = cursor.getInt(1);
            resultItem.type = AntiAliasMode.fromKey(cursor.getInt(2));
            resultItem.orderNo = cursor.getLong(3);
            resultItem.label = cursor.getString(4);
            resultItem.text = cursor.getString(5);
            resultItem.x = cursor.getInt(6);
            resultItem.y = cursor.getInt(7);
            // deleted is true for any positive del value.
            resultItem.deleted = cursor.getInt(8) > 0;

            siblingParts.add(resultItem);

            //次のカーソル
            hasRow = cursor.moveToNext();
        }
        cursor.close();

        return siblingParts;
    }

    public ArrayList<EditAAPart> getEditAAPartsByDel(long editAAId, boolean del) {
        String sql = "editaa_id = ? AND del = ?";
        // del is bound as the text "1" or "0". The column's INTEGER affinity makes SQLite compare
        // it as a number, matching the 1 or 0 that setEditAAPart writes.
        String[] selectionArgs = new String[]{String.valueOf(editAAId), del ? "1" : "0"};

        //並び順はorder
        String orderby = " order_no ";

        //レコードを検索
        Cursor cursor = readDb.query("editaa_part", EDITAA_PART_COLUMNS,
            sql, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();

        ArrayList<EditAAPart> siblingParts = new ArrayList<>();

        while (hasRow) {

            EditAAPart resultItem = new EditAAPart();
            resultItem.partId = cursor.getInt(0);
            resultItem.entryId = cursor.getInt(1);
            resultItem.type = AntiAliasMode.fromKey(cursor.getInt(2));
            resultItem.orderNo = cursor.getLong(3);
            resultItem.label = cursor.getString(4);
            resultItem.text = cursor.getString(5);
            resultItem.x = cursor.getInt(6);
            resultItem.y = cursor.getInt(7);
            resultItem.deleted = cursor.getInt(8) > 0;

            siblingParts.add(resultItem);

            //次のカーソル
            hasRow = cursor.moveToNext();
        }
        cursor.close();

        return siblingParts;
    }

    /**
     * Inserts when partId is 0 and returns the new rowid; otherwise updates that row and returns
     * partId. The update leaves editaa_id as stored, so a part stays with the entry it was
     * inserted under.
     */
    public long setEditAAPart(EditAAPart part) {

        SQLiteStatement sql;

        //初回
        if (part.partId == 0L) {

            sql = writeDb.compileStatement(
                "INSERT INTO editaa_part('editaa_id', 'aamode', 'order_no', 'name', 'body', 'x', 'y', 'del') VALUES(?,?,?,?, ?,?,?,?)");

            sql.bindLong(1, part.entryId);
            sql.bindLong(2, part.type.getKey());
            sql.bindLong(3, part.orderNo);
            sql.bindString(4, part.label);
            sql.bindString(5, part.text);
            sql.bindLong(6, part.x);
            sql.bindLong(7, part.y);
            sql.bindLong(8, part.deleted ? 1L : 0L);

        } else {
            sql = writeDb.compileStatement(
                "UPDATE editaa_part SET aamode = ?, order_no = ?, name = ?, body = ?, x = ?, y = ?, del = ? WHERE id = ?");

            sql.bindLong(1, part.type.getKey());
            sql.bindLong(2, part.orderNo);
            sql.bindString(3, part.label);
            sql.bindString(4, part.text);
            sql.bindLong(5, part.x);
            sql.bindLong(6, part.y);
            sql.bindLong(7, part.deleted ? 1L : 0L);

            sql.bindLong(8, part.partId);
        }

        if (part.partId == 0L) {
            return sql.executeInsert();

        } else {
            sql.execute();
            return part.partId;
        }
    }

    /**
     * Loads one set by id. With no row, setId keeps the fresh object's value;
     * updateEditAASetSelectDate and setEditAASetLine compare it with 0 to skip unknown ids.
     */
    public EditAASet getEditAASet(long id) {
        String sql = "id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};

        //レコードを検索
        Cursor cursor = readDb.query("editaa_set", EDITAA_SET_COLUMNS,
            sql, selectionArgs,
            null, null, null);

        boolean hasRow = cursor.moveToFirst();
        EditAASet item = new EditAASet();

        if (hasRow) {
            item.setId = cursor.getInt(0);
            item.name = cursor.getString(1);
            item.line = cursor.getInt(2);
            item.createdAt = cursor.getLong(3);
            item.type = StorageKey.fromKey(cursor.getString(4));
        }

        cursor.close();

        return item;
    }

    /**
     * Exact name match; when several sets share a name, only the first row of the cursor is
     * returned.
     */
    public EditAASet getEditAASetByName(String name) {
        String sql = "name = ?";
        String[] selectionArgs = new String[]{name};

        //レコードを検索
        Cursor cursor = readDb.query("editaa_set", EDITAA_SET_COLUMNS,
            sql, selectionArgs,
            null, null, null);

        boolean hasRow = cursor.moveToFirst();
        EditAASet item = new EditAASet();

        if (hasRow) {
            item.setId = cursor.getInt(0);
            item.name = cursor.getString(1);
            item.line = cursor.getInt(2);
            item.createdAt = cursor.getLong(3);
            item.type = StorageKey.fromKey(cursor.getString(4));
        }

        cursor.close();

        return item;
    }

    /**
     * Loads one entry by id; threadId receives the entry's editaaset_id and quoted is true when
     * posted is greater than 0.
     */
    public EditAA getEditAA(long id) {
        String sql = "id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};

        //レコードを検索
        Cursor cursor = readDb.query("editaa", EDITAA_COLUMNS,
            sql, selectionArgs,
            null, null, null);

        boolean hasRow = cursor.moveToFirst();
        EditAA item = new EditAA();

        if (hasRow) {
            item.entryId = cursor.getInt(0);
            item.threadId = cursor.getInt(1);
            item.orderNo = cursor.getInt(2);
            item.quoted = cursor.getInt(3) > 0;
            item.body = cursor.getString(4);
        }

        cursor.close();

        return item;
    }

    /**
     * Entries of one set in order_no order. deleteEditAASet and renumberEditAA both walk this
     * list.
     */
    public ArrayList<EditAA> getEditAAListBySetId(long parentItemId) {
        String sql = "editaaset_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(parentItemId)};
        String orderby = " order_no ";

        //レコードを検索
        Cursor cursor = readDb.query("editaa", EDITAA_COLUMNS,
            sql, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();
        ArrayList<EditAA> siblingAAs = new ArrayList<>();

        while (hasRow) {

            EditAA item = new EditAA();
            item.entryId = cursor.getInt(0);
            item.threadId = cursor.getInt(1);
            item.orderNo = cursor.getInt(2);
            item.quoted = cursor.getInt(3) > 0;
            item.body = cursor.getString(4);

            siblingAAs.add(item);

            //次のカーソル
            hasRow = cursor.moveToNext();
        }

        cursor.close();

        return siblingAAs;
    }

    /**
     * Turns a set's entries into posts for display, each rendered with the parent's viewType.
     * orderNo is replaced by a running 1-based counter rather than the stored order_no, so gaps do
     * not show: stored 1, 4, 7 are shown as 1, 2, 3.
     */
    public ListState getEditAAItemList(Item parentItem) {

        String sql = "editaaset_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(parentItem.id)};
        String orderby = " order_no ";

        //レコードを検索
        Cursor cursor = readDb.query("editaa", EDITAA_COLUMNS,
            sql, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();

        ListState listPack = new ListState();
        listPack.currentItem = parentItem;

        int number = 1;

        while (hasRow) {

            EditAA item = new EditAA();
            item.entryId = cursor.getInt(0);
            item.threadId = cursor.getInt(1);
            item.orderNo = number;
            item.quoted = cursor.getInt(3) > 0;
            item.body = cursor.getString(4);

            listPack.posts.add(item.toPost(parentItem.viewType));

            hasRow = cursor.moveToNext();
            number++;
        }
        cursor.close();

        return listPack;
    }

    /**
     * Rewrites order_no for every entry after editAAId in the set: each gets its 1-based rank in
     * the current order plus one. For entries A, B, C, D with target B, A and B are left as they
     * are, C (rank 3) gets 4 and D (rank 4) gets 5. If editAAId is not in the set, nothing is
     * written.
     */
    public void renumberEditAA(long editAAId, long editAASetId) {
        int position = 0;
        boolean beforeTarget = true;

        // The list arrives in order_no order, so position is each entry's 1-based rank in that
        // order.
        for (EditAA item : getEditAAListBySetId(editAASetId)) {
            position++;

            // The target keeps its own order_no; only the entries after it are rewritten.
            if (item.entryId == editAAId) {
                beforeTarget = false;
                continue;
            }

            if (beforeTarget) {
                continue;
            }

            //対象より後の項目の番号を一つずらす
            item.orderNo = position + 1;
            setEditAA(item);
            Logger.logTagged(LOG_TAG, "RENUMBER POSITION:" + item.orderNo);
        }
    }

    /**
     * Lists edit sets for parentItem. The three set-list kinds limit rows to their own list_type,
     * and any other kind lists every type. A non-empty extra adds a name substring filter. Sorting
     * is by type then name by default, by type then newest date for DATE_DESC, and by type then
     * latest selection for USE_DESC.
     */
    public ListState getEditAASetList(Item parentItem) {
        String sql = "";
        String[] selectionArgs = new String[]{};
        String orderby = " list_type ASC, name ";

        switch (parentItem.kind) {
            case AAStorySetList:
                // The key is formatted into the SQL text inside quotes, so this filter takes no
                // argument.
                sql = String.format("list_type = '%s' ", StorageKey.AAStorySet.getKey());
                break;
            case TextStorySetList:
                sql = String.format("list_type = '%s' ", StorageKey.TextStorySet.getKey());
                break;
            case AAPaletteSetList:
                sql = String.format("list_type = '%s' ", StorageKey.AAPaletteSet.getKey());
                break;
        }

        //フィルタ
        if (!parentItem.extra.isEmpty()) {
            // AND is added only when a type filter already exists, so the name filter alone still
            // forms a valid WHERE clause.
            if (!sql.isEmpty()) sql += " AND ";
            sql += " name like ? ";
            selectionArgs = new String[]{"%" + parentItem.extra + "%"};
        }

        // Both custom orders keep list_type first so sets stay grouped by type. Under USE_DESC,
        // sets with equal select_date, such as unselected ones at 0, fall back to name order.
        switch (parentItem.sortKey) {
            case DATE_DESC:
                orderby = " list_type ASC, date DESC";
                break;

            case USE_DESC:
                orderby = " list_type ASC, select_date DESC, name";
                break;
        }

        //レコードを検索
        Cursor cursor = readDb.query("editaa_set", EDITAA_SET_COLUMNS,
            sql, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();
        ListState listPack = new ListState();

        listPack.currentItem = parentItem;

        while (hasRow) {

            EditAASet item = new EditAASet();
            item.setId = cursor.getInt(0);
            item.name = cursor.getString(1);
            item.line = cursor.getInt(2);
            item.createdAt = cursor.getLong(3);
            item.type = StorageKey.fromKey(cursor.getString(4));

            listPack.items.add(item.toItem());

            hasRow = cursor.moveToNext();
        }
        listPack.statusCode = 200;

        cursor.close();

        return listPack;
    }

    /**
     * Stamps the set with the current time so USE_DESC in getEditAASetList lists it first. Unknown
     * ids are skipped without writing.
     */
    public void updateEditAASetSelectDate(long editAASetId) {
        EditAASet item = getEditAASet(editAASetId);

        if (item.setId != 0L) {
            Logger.logTagged(LOG_TAG, "UPDATE setEditAASet: " + item.setId);

            SQLiteStatement sql = writeDb.compileStatement("UPDATE editaa_set SET select_date = ? WHERE id = ?");
            sql.bindLong(1, System.currentTimeMillis());
            sql.bindLong(2, item.setId);
            sql.execute();
        }
    }

    /**
     * Saves only the line column and leaves name, date and select_date as they are; unknown ids
     * are skipped.
     */
    public void setEditAASetLine(long id, int line) {
        EditAASet setItem = getEditAASet(id);

        if (setItem.setId != 0L) {
            Logger.logTagged(LOG_TAG, "UPDATE setEditAASet: " + setItem.setId + " " + setItem.createdAt);

            SQLiteStatement sql = writeDb.compileStatement("UPDATE editaa_set SET line = ? WHERE id = ?");
            sql.bindLong(1, line);
            sql.bindLong(2, setItem.setId);
            sql.execute();

        }
    }

    /**
     * Inserts when setId is 0 and returns the new rowid; otherwise overwrites name, line, date and
     * list_type and returns setId. select_date is left alone by the update, so saving a set does
     * not change its USE_DESC position.
     */
    public long setEditAASet(EditAASet listItem) {

        if (listItem.setId == 0L) {
            //初回のみ初期化
            Logger.logTagged(LOG_TAG, "INSERT setEditAASet: " + listItem.type);

        } else {
            Logger.logTagged(LOG_TAG, "UPDATE setEditAASet: " + listItem.setId + " " + listItem.createdAt);
        }

        SQLiteStatement sql;

        //初回
        if (listItem.setId == 0L) {
            // select_date starts at 0 in the SQL text, so a new set sorts after every selected set
            // under USE_DESC until updateEditAASetSelectDate stamps it.
            sql = writeDb.compileStatement("INSERT INTO editaa_set('name', 'line', 'date', 'list_type', 'select_date') VALUES(?,?,?,?,0)");
        } else {
            sql = writeDb.compileStatement("UPDATE editaa_set SET name = ?, line = ?, date = ?, list_type = ? WHERE id = ?");
            sql.bindLong(5, listItem.setId);
        }

        sql.bindString(1, listItem.name);
        sql.bindLong(2, listItem.line);
        sql.bindLong(3, listItem.createdAt);
        sql.bindString(4, listItem.type.getKey());

        if (listItem.setId == 0L) {
            return sql.executeInsert();

        } else {
            sql.execute();
            return listItem.setId;
        }
    }

    /**
     * The select_date column comes back in lastRead. A missing id gives an Item with id 0, which
     * setAAWebSelectDate uses to decide whether to insert.
     */
    public Item getAAWebItem(long id) {
        // A missing id returns an Item whose id stays 0, and no query argument is special-cased;
        // id 0 is looked up like any other.
        String sql = "id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};

        //レコードを検索
        Cursor cursor = readDb.query("aaweb", AAWEB_COLUMNS,
            sql, selectionArgs,
            null, null, null);

        boolean hasRow = cursor.moveToFirst();
        Item item = new Item();

        if (hasRow) {

            item.id = cursor.getInt(0);
            item.position = cursor.getInt(1);
            item.name = cursor.getString(2);
            item.note = cursor.getString(3);
            item.key = cursor.getString(4);
            item.kind = StorageKey.fromKey(cursor.getString(5));
            item.timestamp = cursor.getLong(6);
            item.sortKey = SortOrder.fromKey(cursor.getString(7));
            item.mark = StarRating.fromKey(cursor.getInt(8));
            item.line = cursor.getInt(9);
            item.lastRead = cursor.getLong(10);
        }

        cursor.close();

        return item;
    }

    /**
     * Inserts when entryId is 0, using threadId as editaaset_id, and returns the new rowid.
     * Otherwise it updates order_no, posted and body and returns entryId. The update leaves
     * editaaset_id as stored, so renumberEditAA can pass entries back through here without moving
     * them between sets.
     */
    public long setEditAA(EditAA partItem) {
        SQLiteStatement sql;

        //初回
        if (partItem.entryId == 0L) {
            sql = writeDb.compileStatement("INSERT INTO editaa('editaaset_id', 'order_no', 'posted', 'body') VALUES(?,?,?,?)");

            sql.bindLong(1, partItem.threadId);
            sql.bindLong(2, partItem.orderNo);
            sql.bindLong(3, partItem.quoted ? 1 : 0);
            sql.bindString(4, partItem.body);
        } else {
            sql = writeDb.compileStatement(
                "UPDATE editaa SET order_no = ?, posted = ?, body = ? WHERE id = ?");

            sql.bindLong(1, partItem.orderNo);
            sql.bindLong(2, partItem.quoted ? 1 : 0);
            sql.bindString(3, partItem.body);
            sql.bindLong(4, partItem.entryId);
        }

        if (partItem.entryId == 0L) {
            Logger.logTagged(LOG_TAG, "INSERT editaa: _" + partItem.orderNo + " " + partItem.threadId);
            return sql.executeInsert();

        } else {
            sql.execute();
            Logger.logTagged(LOG_TAG, "update editaa:" + partItem.entryId + " " + partItem.orderNo + " " + partItem.threadId);
            return partItem.entryId;
        }
    }

    /**
     * Derives the next numbering base for an entry's parts from their names: the largest number
     * found in any name. If no name holds a positive number, it returns the count of parts
     * instead. Names "part3", "x12y5" and "abc" give 12; names "a" and "b" give 2; no parts gives
     * 0.
     */
    public long getMaxEditAANumber(long editAAId) {
        String sql = "editaa_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(editAAId)};

        //並び順はorder
        String orderby = " order_no ";

        //レコードを検索
        Cursor cursor = readDb.query("editaa_part", EDITAA_PART_COLUMNS,
            sql, selectionArgs,
            null, null, orderby, null);

        boolean hasRow = cursor.moveToFirst();

        // Only the first digit run in each name counts, so "x12y5" gives 12 and the 5 is ignored.
        Pattern pattern = Pattern.compile("([0-9]+)");
        long maxNumber = 0;
        long partCount = 0;

        while (hasRow) {

            EditAAPart resultItem = new EditAAPart();
            resultItem.partId = cursor.getInt(0);
            resultItem.entryId = cursor.getInt(1);
            resultItem.type = AntiAliasMode.fromKey(cursor.getInt(2));
            resultItem.orderNo = cursor.getLong(3);
            resultItem.label = cursor.getString(4);
            resultItem.text = cursor.getString(5);
            resultItem.x = cursor.getInt(6);
            resultItem.y = cursor.getInt(7);
            resultItem.deleted = cursor.getInt(8) > 0;

            //名前に含まれる最初の数字を番号とみなす
            Matcher m = pattern.matcher(resultItem.label);

            if (m.find()) {
                // group(1) cannot be null after a successful find, since the group is the whole
                // match. A digit run beyond the long range makes parseLong throw
                // NumberFormatException, which is not caught here.
                long number = Long.parseLong(Objects.requireNonNull(m.group(1)));
                if (number > maxNumber) {
                    maxNumber = number;
                }
            }
            partCount++;

            //次のカーソル
            hasRow = cursor.moveToNext();
        }
        cursor.close();

        // A zero here means no name carried a positive number, including names like "0" or "00".
        // In that case partCount, the count of rows read, is returned instead.
        if (maxNumber == 0) {
            maxNumber = partCount;
        }

        return maxNumber;
    }

    /**
     * Closes both handles opened in the constructor; further calls on this object then fail on
     * closed databases.
     */
    @Override
    public void close() {
        Logger.logTagged(LOG_TAG, "closeDB");
        writeDb.close();
        readDb.close();
    }

    /**
     * Builds all eight tables for a new file at the current schema. These definitions must match
     * what onUpgrade produces: editaa_set with select_date, cache with line2, and aaweb identical
     * to the version 12 step. aaweb alone uses a plain INTEGER primary key, which accepts the ids
     * setAAWeb binds.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.logTagged(LOG_TAG, "CreateDB cache");
        db.execSQL("CREATE TABLE cache(id INTEGER primary key autoincrement,  name TEXT, list_type INTEGER, date INTEGER,  bbs_type INTEGER, bbs_url TEXT, bbs_category TEXT, bbs_id INTEGER, thread_id INTEGER,  access_date INTEGER, checked_date INTEGER,  aorder TEXT, page INTEGER, pages INTEGER, search TEXT,  mark INTEGER, read INTEGER, line INTEGER, line2 INTEGER, old_count INTEGER, new_count INTEGER, aamode INTEGER)");

        Logger.logTagged(LOG_TAG, "CreateDB filter");
        db.execSQL("CREATE TABLE filter(id INTEGER primary key autoincrement, filter_type INTEGER, name TEXT) ");

        Logger.logTagged(LOG_TAG, "CreateDB post_name");
        db.execSQL("CREATE TABLE post_name(id INTEGER primary key autoincrement, order_num INTEGER, name TEXT) ");

        Logger.logTagged(LOG_TAG, "CreateDB post_mail");
        db.execSQL("CREATE TABLE post_mail(id INTEGER primary key autoincrement, order_num INTEGER, mail TEXT) ");

        Logger.logTagged(LOG_TAG, "CreateDB bbs");
        db.execSQL("CREATE TABLE bbs(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, bbs_type INTEGER, url TEXT, access_date INTEGER, updated_at INTEGER) ");

        Logger.logTagged(LOG_TAG, "CreateDB editaa_part");
        db.execSQL("CREATE TABLE editaa_part(id INTEGER primary key autoincrement, editaa_id INTEGER,  aamode INTEGER, order_no INTEGER, name TEXT, body TEXT, x INTEGER, y INTEGER, del INTEGER) ");

        Logger.logTagged(LOG_TAG, "CreateDB editaa");
        db.execSQL("CREATE TABLE editaa(id INTEGER primary key autoincrement, editaaset_id INTEGER, order_no INTEGER, posted INTEGER, body TEXT) ");

        Logger.logTagged(LOG_TAG, "CreateDB editaa_set");
        db.execSQL("CREATE TABLE editaa_set(id INTEGER primary key autoincrement, name TEXT, line INTEGER, date INTEGER, select_date INTEGER, list_type TEXT) ");

        Logger.logTagged(LOG_TAG, "CreateDB aaweb");
        db.execSQL("CREATE TABLE aaweb(id INTEGER primary key, parent_id INTEGER, name TEXT, full_name TEXT, url TEXT, list_type TEXT, date INTEGER, aorder TEXT, mark INTEGER, line INTEGER, select_date INTEGER) ");
    }

    /**
     * Each step runs when the version jump crosses its number, so 10 to 13 applies all of them in
     * order and 12 to 13 only adds cache.line2. Only these changes are made; every other table and
     * column must already exist in the old file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        Logger.logTagged(LOG_TAG, "UpdateDB");

        if (oldVer < 11 && newVer >= 11) {
            db.execSQL("ALTER TABLE editaa_set ADD select_date INTEGER");
        }

        // Existing rows get 0 instead of NULL, the same value setEditAASet writes for new sets, so
        // older and newer unselected sets behave alike in USE_DESC ordering.
        if (oldVer < 11 && newVer >= 11) {
            db.execSQL("UPDATE editaa_set SET select_date = 0 WHERE select_date IS NULL");
        }

        if (oldVer < 12 && newVer >= 12) {
            Logger.logTagged(LOG_TAG, "CreateDB aaweb");
            db.execSQL("CREATE TABLE aaweb(id INTEGER primary key, parent_id INTEGER, name TEXT, full_name TEXT, url TEXT, list_type TEXT, date INTEGER, aorder TEXT, mark INTEGER, line INTEGER, select_date INTEGER) ");
        }
        if (oldVer < 13 && newVer >= 13) {
            // Rows that already exist get NULL in the new line2 column; only rows written
            // afterwards by setCacheItem carry a value.
            db.execSQL("ALTER TABLE cache ADD line2 INTEGER");
        }
    }
}
