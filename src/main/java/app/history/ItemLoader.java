/*
 * Turns an Item request into a ListState by choosing a source for each item kind: the history
 * database, network fetches through ThreadLoader or APIClient, a SortKey-built URL, or a local
 * text file. It then filters, sorts and groups what comes back. load and fetch both go through
 * dispatchLoad, except that fetch refreshes a thread's post count from its board listing, and post
 * sends a form to the board's posting URL. Each load, post and non-thread fetch overwrites the
 * shared result field. The AA-mode and viewport setters only affect loads made after them.
 */
package app.history;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import app.board.ItemSorter;
import app.board.PostFilter;
import app.file.FileUtil;
import app.file.LocalSetLoader;
import app.parse.AaPostParser;
import app.parse.BlockPostParser;
import app.parse.SplitPostParser;
import app.settings.AaMode;
import app.settings.FontType;
import app.settings.FormFields;
import app.settings.ListState;
import app.settings.SortOrder;
import app.settings.StorageKey;
import app.settings.StringBooleanPair;
import app.settings.ThemeColor;
import app.bbs.SortKey;
import app.support.Logger;
import app.thread.PostHtmlBuilder;
import app.thread.ThreadLoader;

import net.r401.yaruobbs.data.JsonAgent.APIClient;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

import settings.PrefKey;
import settings.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemLoader {
    private static final String TAG = "a";
    private final HistoryDatabase database;
    private final Context context;
    private final PreferenceStore settings;
    /**
     * Read once here, so a later change to the preference has no effect on this instance; the
     * default "1" turns filtering on. It drives both the adult-title removal for boards and the
     * flag passed to APIClient.
     */
    private final boolean safeFilter;
    private AaMode aaMode;
    /**
     * Last state produced by dispatchLoad or post; load and fetch return it or its currentItem, so
     * each call replaces what the previous one left here.
     */
    private ListState result;
    /**
     * Only used as the viewport width of the HTML built for THREAD items; it stays 1000 until
     * setViewportWidth is called.
     */
    private int viewportWidth;

    /**
     * Gets the shared HistoryDatabase instance and a PreferenceStore for the context; result
     * starts null, so a load must run before any state exists.
     */
    public ItemLoader(Context context) {
        this.context = context;
        result = null;
        database = HistoryDatabase.getInstance(context);
        settings = new PreferenceStore(context);
        safeFilter = settings.getString(PrefKey.SP_SAFE_FILTER, "1").equals(
                "1");
        viewportWidth = 1000;
        aaMode = AaMode.AUTO;
    }

    /**
     * Fills result for one item and returns it. BBSes, BBS and THREAD items whose extra holds an
     * http(s) address skip the switch and load from that address; every other case picks its
     * source below. lastRead is stamped on the caller's item before loading, so it changes even if
     * the load fails. An unhandled kind only logs and leaves result as the previous call set it.
     */
    private ListState dispatchLoad(Item item) {
        long start = System.currentTimeMillis();
        String msg = "";

        msg = "get start: " + item.kind.getKey() + " " + item.name;
        Logger.logTagged(TAG, msg);

        msg = "TIME:A ";
        Logger.logTagged(TAG, msg);

        item.lastRead = System.currentTimeMillis();

        // Checked before the kind switch, so an address in extra overrides the item's normal board
        // or thread source and also skips the closing log.
        if (isHttpUrl(item)) {
            result = loadDirectUrl(item);
            return result;
        }
        switch (item.kind) {
        case MARK0:
        case MARK1:
        case MARK2:
        case MARK3:
        case MARK4:
        case MARK5:
        case MARK6:
        case RECENT_POST:
        case RECENT_READ:
            // Mark, recent-post and recent-read lists all come from the local database cache with
            // no network access.
            result = database.getCacheItemList(item);
            msg = "TIME:BC " + (System.currentTimeMillis() - start);
            Logger.logTagged(TAG, msg);
            break;
        case THREAD: {
            ThemeColor theme = ThemeColor.fromColorName(settings
                    .getString(PrefKey.SP_THEME_THREAD, "white"));
            String listUrl;
            msg = "load[thread param] " + item.category + " " + item.boardId
                    + " " + item.threadId + " " + item.sortKey;
            Logger.logTagged(TAG, msg);

            // SortKey derives the dat path, the reply referer and the post parser from the item's
            // site and ids.
            SortKey sortKey = new SortKey(item);
            listUrl = sortKey.getDatPath();

            // Cache is not preferred and its age is 0; item.unread is passed as the
            // skip-web-if-cached flag, and the posts-per-page preference (default 100) and
            // item.page are passed as paging settings.
            result = new ThreadLoader(context)
                    .setPreferCache(false)
                    .setCacheAge(0)
                    .setCharset(item.siteType.getCharsetName())
                    .setSkipWebIfCached(item.unread)
                    .setUrl(listUrl)
                    .setReferer(sortKey.getReplyReferer())
                    .setPostsPerPage(
                            settings.getIntFromString(
                                    PrefKey.SP_THREAD_POSTS_PER_PAGE, 100))
                    .setPage(item.page).setAaMode(aaMode)
                    .setPostParser(sortKey.getThreadParser()).loadDat();
            msg = "HTTP_STATUS: " + result.statusCode + " " + listUrl;
            Logger.logTagged(TAG, msg);

            msg = "Thread posts. " + result.posts.size();
            Logger.logTagged(TAG, msg);
            msg = "TIME:B " + (System.currentTimeMillis() - start);

            Logger.logTagged(TAG, msg);
            // ID counts are computed before blocked posts are removed, so a user's count still
            // includes posts that are then hidden.
            PostFilter.markIdCounts(result.posts);
            // The number of removed posts is added to filteredCount. It adds 0 when the filter lists
            // cannot be read.
            result.filteredCount += removeBlockedPosts(result.posts);
            // Runs on the already-trimmed list, so the body, trip and ID filters never see blocked
            // posts.
            sortResult(result);
            msg = "TIME:C " + (System.currentTimeMillis() - start);
            Logger.logTagged(TAG, msg);
            PostHtmlBuilder builder = new PostHtmlBuilder(context);
            String aaFontName = settings.getString(
                    PrefKey.SP_THREAD_AA_FONT_NAME,
                    FontType.SAITAMAAR.getFileName());
            int aaFontSize = settings.getIntFromString(
                    PrefKey.SP_THREAD_AA_FONT_SIZE, 12);
            int textFontSize = settings.getIntFromString(
                    PrefKey.SP_THREAD_TEXT_FONT_SIZE, 14);
            // Only the value "full", which is also the default, gives true for setTableLayout; any
            // other stored value gives false.
            boolean fitWidth = settings.getString(
                    PrefKey.SP_THREAD_HORIZONTAL_SCROLL, "full").equals("full");

            // The HTML takes page and page count from result.currentItem as the loader returned
            // it, not from the requested item.
            result.html = builder.setFont(aaFontName)
                    .setAaFontSize(aaFontSize).setTextFontSize(textFontSize)
                    .setCurrentPage(result.currentItem.page)
                    .setPageCount(result.currentItem.pages).setTheme(theme)
                    .setTableLayout(fitWidth).setViewportWidth(viewportWidth)
                    .setPosts(result).toHtml();
            break;
        }
        case BBS: {
            msg = "load[thread param] " + item.category + " " + item.boardId
                    + " " + item.threadId + " " + item.sortKey;
            Logger.logTagged(TAG, msg);

            SortKey sortKey = new SortKey(item);
            String listUrl = sortKey.getListUrl();

            // Unlike THREAD, this fetches the board's thread list with the list parser and passes
            // no paging or referer.
            result = new ThreadLoader(context)
                    .setPreferCache(false)
                    .setCacheAge(0)
                    .setCharset(item.siteType.getCharsetName())
                    .setUrl(listUrl)
                    .setPostParser(sortKey.getThreadListParser())
                    .loadContents();

            msg = "BBS threads: " + result.items.size();
            Logger.logTagged(TAG, msg);

            msg = "TIME:B " + (System.currentTimeMillis() - start);
            Logger.logTagged(TAG, msg);

            // Adult-title removal is not counted into filteredCount. Only ignored-thread removals
            // below are.
            if (safeFilter) {
                removeAdultItems(result.items);
            }

            // Ignored-thread names must match an item name exactly; the board list then goes
            // through the same sortResult as threads.
            result.filteredCount += removeIgnoredItems(result.items);
            sortResult(result);

            msg = "TIME:C " + (System.currentTimeMillis() - start);
            Logger.logTagged(TAG, msg);
        }
            break;
        case BBSes:
            result = database.getBbsList(item);

            break;
        case AAWebViewList: {
            // USE_DESC reads the list from the local database; every other sort order queries the
            // web API with the safe-filter flag.
            if (item.sortKey == SortOrder.USE_DESC) {
                result = database.getAAWebList(item);
            } else {
                result = new APIClient(context).execute(item, safeFilter);
            }
            // The list is shown as one group named by an underscore plus the kind's title, whose
            // filter starts disabled.
            addSingleGroup(result, "_" + item.kind.getTitle(context));
            break;
        }
        case AAWebMarksList: {
            result = database.getAAWebList(item);
            addSingleGroup(result, "_" + item.kind.getTitle(context));
            break;
        }
        case AAWebSetList: {
            result = new APIClient(context).execute(item, safeFilter);
            // Only the top-level set list (id 0) gets the extra import entry, inserted at index 0
            // so it precedes the API results and lands first in the single group.
            if (item.id == 0) {
                Item sysItem = new Item(StorageKey.AALocalSetList);
                sysItem.name = " ダウンロードフォルダからインポート";
                result.items.add(0, sysItem);
            }
            addSingleGroup(result, "_" + item.kind.getTitle(context));
            break;
        }
        case AAPaletteSetList:
        case AAStorySetList:
        case TextStorySetList:
        case SetList: {
            // These locally stored lists have names of the form group,title, which groupByName
            // splits into named groups.
            result = database.getEditAASetList(item);
            groupByName(result, "_" + item.kind.getTitle(context));
            break;
        }
        case AALocalSetList: {
            result = new LocalSetLoader(context).load(item);
            addSingleGroup(result, "_" + item.kind.getTitle(context));
            break;
        }
        case AAWebSet: {
            // Web AA sets may be served from cache (age 30), are decoded as Windows-31j and are
            // cut apart by SplitPostParser.
            result = new ThreadLoader(context).setPreferCache(true).setCacheAge(30)
                    .setCharset("Windows-31j").setUrl(item.key)
                    .setPostParser(new SplitPostParser(item)).loadContents();
            break;
        }
        case AAStorySet:
        case TextStorySet:
        case AAPaletteSet: {
            result = database.getEditAAItemList(item);
            break;
        }
        case AALocalSet: {
            String data = "";
            // item.key holds the file path here. A read error is only logged and leaves data
            // empty, which then falls through to SplitPostParser.
            try {
                data = FileUtil.readText(new File(item.key), "Windows-31j");
            } catch (IOException e) {
                Logger.logTagged(TAG, e.toString());
            }

            // The format is chosen by marker text in this order: [SPLIT_END] means block format,
            // otherwise [AA][ means AA format, otherwise split format. All three parse with
            // AaMode.AA whatever aaMode is set to.
            if (data.contains("[SPLIT_END]")) {
                result = new BlockPostParser(item).parse(data, 1, 1,
                        AaMode.AA);
            } else if (data.contains("[AA][")) {
                result = new AaPostParser(item).parse(data, 1, 1, AaMode.AA);
            } else {
                result = new SplitPostParser(item).parse(data, 1, 1,
                        AaMode.AA);
            }
            break;
        }
        default:
            msg = "Action not implement: " + item.kind.getKey();
            Logger.logTagged(TAG, msg);
            break;
        }
        msg = "get end: " + item.kind.getKey() + " "
                + result.currentItem.name + " " + result.currentItem.extra;
        Logger.logTagged(TAG, msg);
        return result;
    }

    /**
     * Splits each name at its first comma into a group and a title, stores the title in memo, and
     * builds state.itemGroups with one filter entry per group. For example "Faces,smile" and
     * "Faces,cry" share group Faces with memos smile and cry, while "Misc" has no comma and goes
     * to the ungrouped list with its whole name as memo. The ungrouped list is always added last,
     * even when empty.
     */
    private void groupByName(ListState state, String ungroupedName) {
        // The lazy .+? makes the split happen at the first comma: "A,b,c" gives group A and title
        // "b,c".
        Pattern pattern = Pattern.compile("(.+?),(.*)$");
        // Rises for each item except those joined to a normally named group, and serves as the
        // suffix of generated group names.
        int count = 0;
        HashMap<String, Integer> index = new HashMap<String, Integer>();
        ArrayList<ArrayList<Item>> groups = new ArrayList<ArrayList<Item>>();
        ArrayList<Item> ungrouped = new ArrayList<Item>();

        for (Item item : state.items) {
            Matcher matcher = pattern.matcher(item.name);

            if (matcher.find()) {
                String group = matcher.group(1);
                String title = matcher.group(2);
                // A name with an empty part never joins an existing group: it gets a one-item
                // group of its own with a placeholder, and its index entry replaces any earlier
                // one of the same name.
                if (group.isEmpty() || title.isEmpty()) {
                    if (group.isEmpty()) {
                        group = "_NO_GROUP_NAME_" + count;
                    }

                    if (title.isEmpty()) {
                        title = "_NO_AA_PALETTE_NAME ";
                    }

                    ArrayList<Item> itemGroup = new ArrayList<Item>();
                    item.memo = title;
                    itemGroup.add(item);
                    groups.add(itemGroup);
                    index.put(group, groups.size() - 1);
                } else {
                    item.memo = title;
                    Integer groupIndex = index.get(group);
                    if (groupIndex != null) {
                        groups.get(groupIndex).add(item);
                    } else {
                        ArrayList<Item> itemGroup = new ArrayList<Item>();
                        itemGroup.add(item);
                        groups.add(itemGroup);

                        Logger.logTagged(TAG, "GROUP HASH:" + group + "/"
                                + (groups.size() - 1));
                        index.put(group, groups.size() - 1);
                    }
                    count--;
                }
            } else {
                item.memo = item.name;
                ungrouped.add(item);
            }
            count++;
        }
        // The same list object is stored before the ungrouped list is appended, so itemGroups also
        // ends with the ungrouped items.
        state.itemGroups = groups;
        groups.add(ungrouped);
        // Walks group positions in order and finds the name mapped to each, so filters follow the
        // order in which groups were first created; named groups default to enabled.
        for (int i = 0; i < groups.size(); i++) {
            for (String name : index.keySet()) {
                if (index.get(name) == i) {
                    Boolean enabled =
                            settings.getBoolean("eindex_" + name, true);
                    state.filters.add(new StringBooleanPair(name, enabled));
                }
            }
        }
        // Added last to match the ungrouped list's position in itemGroups, and defaults to
        // disabled.
        Boolean enabled = settings.getBoolean("eindex_" + ungroupedName, false);
        state.filters.add(new StringBooleanPair(ungroupedName, enabled));
    }

    /**
     * Puts every item into one new group with its name as memo and adds a filter entry for it that
     * is always disabled, without reading any preference.
     */
    private void addSingleGroup(ListState state, String groupName) {
        ArrayList<Item> group = new ArrayList<Item>();
        for (Item item : state.items) {
            item.memo = item.name;
            group.add(item);
        }
        state.itemGroups.add(group);
        state.filters.add(new StringBooleanPair(groupName, false));
    }

    /**
     * Removes posts whose userId is in the ID filter set or whose trip is in the trip filter set,
     * both read from the history database, and returns how many were removed. If the database
     * cannot be opened or throws IllegalArgumentException, the count is discarded and 0 is
     * returned.
     */
    private int removeBlockedPosts(ArrayList<Post> posts) {
        int count = 0;
        try {
            Set<String> ids = database.getUidFilterNames();
            Set<String> names = database.getTripFilterNames();
            // Iterator.remove lets posts be dropped while the list is being walked.
            for (Iterator<Post> i = posts.iterator(); i.hasNext();) {
                Post p = i.next();
                if (ids.contains(p.userId) || names.contains(p.trip)) {
                    i.remove();
                    count++;
                }
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            return 0;
        } catch (IllegalArgumentException e) {
            return 0;
        }
        return count;
    }

    /**
     * Drops items whose name contains 18 in half- or full-width digits, optionally preceded by R
     * characters or followed by 禁, so a title containing "R18" or "１８禁" is removed. Removals are
     * not counted.
     */
    private void removeAdultItems(ArrayList<Item> items) {
        String adultKeywords = "([RＲ]*[1１][8８]|[1１][8８]禁)";
        Pattern regex = Pattern.compile(adultKeywords);
        Matcher m;
        for (Iterator<Item> i = items.iterator(); i.hasNext();) {
            String name = i.next().name;
            m = regex.matcher(name);
            if (m.find()) {
                i.remove();
            }
        }
    }

    /**
     * Applies the text filter in currentItem.extra, then the order in currentItem.sortKey. For a
     * board, extra filters items by title. For a thread, it filters posts by body, except under
     * FILTER_TRIP and FILTER_UID, where extra is instead the trip or ID matched in the switch.
     * Sort orders reorder items, while the two filter orders replace posts.
     */
    private void sortResult(ListState result) {
        Item item = result.currentItem;
        if (result.currentItem.kind == StorageKey.BBS
                && !item.extra.isEmpty()) {
            result.items = ItemSorter.filterByTitle(
                    result.currentItem.extra, result.items);
        } else if (result.currentItem.kind == StorageKey.THREAD
                && !item.extra.isEmpty()) {
            if (item.sortKey != SortOrder.FILTER_TRIP
                    && item.sortKey != SortOrder.FILTER_UID) {
                result.posts = PostFilter.filterByBody(
                        result.currentItem.extra, result.posts);
            }
        }
        Logger.logTagged(TAG, "SORT : " + result.currentItem.kind + " "
                + result.currentItem.sortKey);
        switch (result.currentItem.sortKey) {
        case POSTS_PER_DAY:
            ItemSorter.sortByRate(result.items);
            break;
        case DATE_ASC:
            ItemSorter.sortByDate(result.items);
            break;
        case DATE_DESC:
            ItemSorter.sortByDateDesc(result.items);
            break;
        case NAME_ASC:
            ItemSorter.sortByTitle(result.items);
            break;
        case NAME_DESC:
            ItemSorter.sortByTitleDesc(result.items);
            break;
        case THREAD:
            // THREAD order replaces the list with a new one from groupByTitle instead of sorting
            // in place.
            result.items = ItemSorter.groupByTitle(result.items);
            break;
        case URL_ASC:
            ItemSorter.sortByKey(result.items);
            break;
        case URL_DESC:
            ItemSorter.sortByKeyDesc(result.items);
            break;
        case FILTER_TRIP:
            result.posts = PostFilter.filterByTrip(
                    result.currentItem.extra, result.posts);
            break;
        case FILTER_UID:
            result.posts = PostFilter.filterById(
                    result.currentItem.extra, result.posts);
            break;
        default:
            break;
        }
    }

    /**
     * Removes board items whose name exactly matches an ignored-thread name in the database and
     * returns the count, or 0 when the database cannot be opened or throws
     * IllegalArgumentException.
     */
    private int removeIgnoredItems(ArrayList<Item> items) {
        int count = 0;
        try {
            Set<String> names = database.getThreadFilterNames();
            for (Iterator<Item> i = items.iterator(); i.hasNext();) {
                Item p = i.next();
                if (names.contains(p.name)) {
                    i.remove();
                    count++;
                }
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            return 0;
        } catch (IllegalArgumentException e) {
            return 0;
        }
        return count;
    }

    /**
     * Builds a refreshed copy of a thread item by downloading its board's thread list and taking
     * the post count of the entry with the same threadId. Unlike other loads, it neither sets the
     * result field nor downloads the thread itself.
     */
    private Item reloadThread(Item targetItem) {
        Item result = targetItem.copy();
        String listUrl;
        String msg;
        msg = "load[thread param] " + targetItem.category + " "
                + targetItem.boardId + " " + targetItem.threadId + " "
                + targetItem.sortKey;
        Logger.logTagged(TAG, msg);

        SortKey sortKey = new SortKey(targetItem);
        // The thread's post count is refreshed from the board list, not from the thread itself.
        // Without a matching threadId, the copy keeps its old count and timestamp.
        listUrl = sortKey.getListUrl();

        ListState threadList = new ThreadLoader(context).setPreferCache(false)
                .setCacheAge(0).setCharset(targetItem.siteType.getCharsetName()).setUrl(listUrl)
                .setPostParser(sortKey.getThreadListParser()).loadContents();
        // Every entry with a matching threadId is applied, so with duplicates the last one wins.
        for (Item newItem : threadList.items) {
            if (result.threadId.equals(newItem.threadId)) {
                result.posts = newItem.posts;
                result.timestamp = System.currentTimeMillis();
            }
        }

        return result;
    }

    /**
     * True only for BBSes, BBS and THREAD items whose extra starts with http: or https:, or the
     * same without the leading h.
     */
    private boolean isHttpUrl(Item currentItem) {
        if (currentItem.extra.isEmpty()) {
            return false;
        }
        StorageKey key = currentItem.kind;
        if (key != StorageKey.BBSes && key != StorageKey.BBS
                && key != StorageKey.THREAD) {
            return false;
        }

        String extra = currentItem.extra;
        Pattern pattern = Pattern.compile("^h?ttps?:");
        return pattern.matcher(extra).find();
    }

    private ListState loadDirectUrl(Item currentItem) {
        String url = currentItem.extra;
        Pattern patternScheme = Pattern.compile("^ttp");
        if (patternScheme.matcher(url).find()) {
            url = "h" + url;
        }

        SortKey sortKey = new SortKey(url);
        return sortKey.load();
    }

    /**
     * Only affects THREAD loads, where it is passed to ThreadLoader; returns this for chaining.
     */
    public ItemLoader setAaMode(AaMode aaMode) {
        this.aaMode = aaMode;
        return this;
    }

    /**
     * Returns the field that dispatchLoad has just set, or left unchanged for an unhandled kind.
     */
    public ListState load(Item item) {
        dispatchLoad(item);
        return result;
    }

    /**
     * Submits formFields to the board's posting URL with the body built by SortKey, sending mail
     * and name URL-encoded as UTF-8 in a cookie; the response state replaces result.
     */
    public ListState post(Item item, FormFields formFields) {
        SortKey sortKey = new SortKey(item);
        // An empty threadId or "new" means a new thread, which takes the new-thread referer instead of
        // the reply referer.
        String referer = item.threadId.isEmpty() || item.threadId.equals("new") ? sortKey
                .getNewThreadReferer() : sortKey.getReplyReferer();
        String msg = "";

        msg = "post[thread param] " + item.category + " " + item.boardId
                + " " + item.threadId;
        Logger.logTagged(TAG, msg);
        msg = "post[referer] " + sortKey.getPostUrl();
        Logger.logTagged(TAG, msg);

        // mail is preset so it keeps a value if encoding fails, and name gets its fallback in the
        // catch. Every Java platform must support UTF-8, so the catch is not expected to run.
        String name, mail = "mail";
        try {
            mail = URLEncoder.encode(formFields.mail, "UTF-8");
            name = URLEncoder.encode(formFields.name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            name = "name";
        }

        // With mail "sage" and name "abc", the cookie sent is MAIL="sage"; NAME="abc".
        result = new ThreadLoader(context)
                .setPreferCache(false)
                .setCacheAge(0)
                .setCharset(item.siteType.getCharsetName())
                .setCookie(
                        String.format("MAIL=\"%s\"; NAME=\"%s\"",
                                mail, name))
                .setUrl(sortKey.getPostUrl())
                .setReferer(referer)
                .setFormParams(
                        sortKey.buildPostData(formFields)).loadItem(item);

        return result;
    }

    /**
     * Returns an up-to-date Item for the caller's item: threads go through reloadThread, and every
     * other kind through a full dispatchLoad whose currentItem is returned.
     */
    public Item fetch(Item currentItem) {
        switch (currentItem.kind) {
        case THREAD:
            return reloadThread(currentItem);
        default: {
            ListState updatedState = dispatchLoad(currentItem);
            result = updatedState;

            // Counters are refreshed only when statusCode is 200. The image count is carried over
            // from the caller's item.
            if (updatedState.statusCode == 200) {
                result.currentItem.posts = updatedState.posts.size();
                result.currentItem.oldCount = currentItem.oldCount;
                result.currentItem.timestamp = System.currentTimeMillis();
            }
            return result.currentItem;
        }
        }
    }

    /**
     * Must be set before a THREAD load for the HTML to use it; returns this for chaining.
     */
    public ItemLoader setViewportWidth(int viewportWidth) {
        this.viewportWidth = viewportWidth;
        return this;
    }
}
