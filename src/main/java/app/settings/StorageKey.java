/*
 * Names every stored list category, from boards and threads to marks, history and the AA editor
 * sets, by a string key. fromKey turns a key into its constant, and the predicates group the
 * constants. getMenuResId, getSortOptions and the two title getters pick each category's menu,
 * sort choices and resource strings. Sort choices come from static lists built once with
 * double-brace initialization, so every call returns the same list object.
 */
package app.settings;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.support.AppUtil;
import net.r401.yaruobbs.R;

public enum StorageKey {
    /**
     * getCategoryName is the only method that groups MARK0 with the other marks. MARK0 and MARKS
     * both get the empty menu and the name-or-date sorts, and both fail isIndexable and
     * isMarkType.
     */
    BBSes("bbses"), BBS("bbs"), THREAD("thread"), POST("post"), MARK0("mark0"),
    MARK1("mark1"), MARK2("mark2"), MARK3("mark3"), MARK4("mark4"), MARK5("mark5"),
    MARK6("mark6"), MARKS("all_mark_type"), RECENT_READ("recent_read"), RECENT_POST("recent_post"),
    AAStorySet("aa_editaa_set"), TextStorySet("text_editaa_set"), AAPaletteSet("z_aa_palette_editaa_set"),
    AAWebSet("aa_web_set"), AALocalSet("aa_local_set"), AAStorySetList("l1_aa_editaa_set_list"),
    TextStorySetList("l2_text_editaa_set_list"), AAPaletteSetList("l3_aa_palette_editaa_set_list"),
    AAWebSetList("l5_aa_web_set_list"), AALocalSetList("l4_aa_local_set_list"), AAWebViewList("l6_aa_web_view_list"),
    AAWebMarksList("l7_aa_web_marks_list"), SetList("set_list"), NULL("no_value");

    /**
     * Public list of name, date and use orders; getSortOptions never returns it.
     */
    public static List<SortOrder> defaultSorts = new ArrayList<SortOrder>() {
        {
            add(SortOrder.NAME_ASC);
            add(SortOrder.DATE_DESC);
            add(SortOrder.USE_DESC);
        }
    };
    private static List<SortOrder> markSorts = new ArrayList<SortOrder>() {
        {
            add(SortOrder.MARK1);
            add(SortOrder.MARK3);
            add(SortOrder.MARK5);
            add(SortOrder.MARK6);
        }
    };
    private static List<SortOrder> bbsSorts = new ArrayList<SortOrder>() {
        {
            add(SortOrder.NAME_ASC);
            add(SortOrder.URL_ASC);
        }
    };
    private static List<SortOrder> nameOrDateSorts = new ArrayList<SortOrder>() {
        {
            add(SortOrder.NAME_ASC);
            add(SortOrder.DATE_DESC);
        }
    };
    private static List<SortOrder> recentTypes = new ArrayList<SortOrder>() {
        {
            add(SortOrder.RECENT_READ);
            add(SortOrder.RECENT_POST);
        }
    };
    /**
     * Board thread lists (BBS) offer these four orders, with PDATE_DESC first.
     */
    private static List<SortOrder> threadSorts = new ArrayList<SortOrder>() {
        {
            add(SortOrder.PDATE_DESC);
            add(SortOrder.NAME_ASC);
            add(SortOrder.THREAD);
            add(SortOrder.POSTS_PER_DAY);
        }
    };
    private final String key;

    StorageKey(String str) {
        this.key = str;
    }

    /**
     * Linear search over values(); an unknown or null key gives NULL because equals(null) is
     * false. Category names are not keys, so fromKey("mark") gives NULL while fromKey("mark3")
     * gives MARK3.
     */
    public static StorageKey fromKey(String str) {
        for (StorageKey storageKey : values()) {
            if (storageKey.getKey().equals(str)) {
                return storageKey;
            }
        }
        return NULL;
    }

    /**
     * All seven MARKn constants give "mark" and both recents give "recent". Every other constant,
     * MARKS included, gives its own key, such as "all_mark_type".
     */
    public String getCategoryName() {
        switch (this) {
            case MARK0:
            case MARK1:
            case MARK2:
            case MARK3:
            case MARK4:
            case MARK5:
            case MARK6:
                return "mark";
            case RECENT_POST:
            case RECENT_READ:
                return "recent";
            default:
                return getKey();
        }
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Only MARK1 to MARK6 map to their own StarRating. MARK0 and every non-mark constant yield
     * StarRating.MARK0.
     */
    public StarRating getMarkType() {
        switch (this) {
            case MARK1:
                return StarRating.MARK1;
            case MARK2:
                return StarRating.MARK2;
            case MARK3:
                return StarRating.MARK3;
            case MARK4:
                return StarRating.MARK4;
            case MARK5:
                return StarRating.MARK5;
            case MARK6:
                return StarRating.MARK6;
            default:
                return StarRating.MARK0;
        }
    }

    /**
     * MARK0, MARKS, AAWebViewList, AAWebMarksList and the non-list set constants fall through to
     * the empty menu.
     */
    public int getMenuResId() {
        switch (this) {
            case MARK1:
            case MARK2:
            case MARK3:
            case MARK4:
            case MARK5:
            case MARK6:
                return R.menu.index_mark;
            case RECENT_POST:
            case RECENT_READ:
                return R.menu.index_recent;
            case BBSes:
                return R.menu.index_bbses;
            case BBS:
                return R.menu.index_bbs;
            case THREAD:
            case POST:
                return R.menu.thread;
            case SetList:
            case AAStorySetList:
            case TextStorySetList:
            case AAPaletteSetList:
            case AAWebSetList:
            case AALocalSetList:
                return R.menu.editor_index;
            default:
                return R.menu.empty;
        }
    }

    public String getLocalizedTitle(Context context) {
        // Only the two recent constants change the lookup name, both to "history"; the mark branch
        // and the default branch both use the constant's own key.
        String titleKey;
        switch (this) {
            case MARK0:
            case MARK1:
            case MARK2:
            case MARK3:
            case MARK4:
            case MARK5:
            case MARK6:
            case MARKS:
                titleKey = getKey();
                break;
            case RECENT_POST:
            case RECENT_READ:
                titleKey = "history";
                break;
            default:
                titleKey = this.key;
                break;
        }
        // Resolves the chosen name through AppUtil.getStringByName; for example RECENT_POST looks
        // up "history" and BBS looks up "bbs".
        return AppUtil.getStringByName(titleKey, context);
    }

    /**
     * BBSes sorts by name or URL and BBS by thread orders. MARK0, MARKS, THREAD, POST and every
     * set constant get the name-or-date orders.
     */
    public List<SortOrder> getSortOptions() {
        switch (this) {
            case MARK1:
            case MARK2:
            case MARK3:
            case MARK4:
            case MARK5:
            case MARK6:
                return markSorts;
            case RECENT_POST:
            case RECENT_READ:
                return recentTypes;
            case BBSes:
                return bbsSorts;
            case BBS:
                return threadSorts;
            default:
                return nameOrDateSorts;
        }
    }

    /**
     * Always looks up the raw key, so RECENT_READ uses "recent_read" here but "history" in
     * getLocalizedTitle.
     */
    public String getTitle(Context context) {
        return AppUtil.getStringByName(this.key, context);
    }

    /**
     * True only for the three set constants, not for their List counterparts.
     */
    public boolean isAaStorySet() {
        switch (this) {
            case AAStorySet:
            case TextStorySet:
            case AAPaletteSet:
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers six list constants; unlike isSetList it leaves out AAWebSetList and AALocalSetList.
     */
    public boolean isEditorSet() {
        switch (this) {
            case AAStorySetList:
            case TextStorySetList:
            case AAPaletteSetList:
            case AAWebViewList:
            case AAWebMarksList:
            case SetList:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for MARK1 to MARK6, both recents, BBSes and BBS; THREAD, MARK0 and MARKS are excluded.
     */
    public boolean isIndexable() {
        switch (this) {
            case MARK1:
            case MARK2:
            case MARK3:
            case MARK4:
            case MARK5:
            case MARK6:
            case RECENT_POST:
            case RECENT_READ:
            case BBSes:
            case BBS:
                return true;
            default:
                return false;
        }
    }

    public boolean isLocalOrWebSet() {
        return this == AALocalSet || this == AAWebSet;
    }

    /**
     * Gives the same result as isLocalOrWebSet for every constant.
     */
    public boolean isLocalWebOtherWebSet() {
        return this == AAWebSet || this == AALocalSet;
    }

    /**
     * Same result as isMarkType() || isRecent().
     */
    public boolean isMarkOrRecent() {
        switch (this) {
            case MARK1:
            case MARK2:
            case MARK3:
            case MARK4:
            case MARK5:
            case MARK6:
            case RECENT_POST:
            case RECENT_READ:
                return true;
            default:
                return false;
        }
    }

    public boolean isMarkType() {
        switch (this) {
            case MARK1:
            case MARK2:
            case MARK3:
            case MARK4:
            case MARK5:
            case MARK6:
                return true;
            default:
                return false;
        }
    }

    public boolean isRecent() {
        return this == RECENT_POST || this == RECENT_READ;
    }

    public boolean isSetList() {
        switch (this) {
            case SetList:
            case AAStorySetList:
            case TextStorySetList:
            case AAPaletteSetList:
            case AAWebSetList:
            case AALocalSetList:
            case AAWebViewList:
            case AAWebMarksList:
                return true;
            default:
                return false;
        }
    }

    public boolean isThread() {
        return this == THREAD;
    }

    /**
     * Hides BBSes, the story, text and palette set lists, SetList and NULL. The web, local, view
     * and marks lists, MARK0 and MARKS stay visible.
     */
    public boolean isVisibleInIndex() {
        switch (this) {
            case BBSes:
            case AAStorySetList:
            case TextStorySetList:
            case AAPaletteSetList:
            case SetList:
            case NULL:
                return false;
            default:
                return true;
        }
    }

    /**
     * Leaves out AAWebMarksList, which isSetList and isEditorSet both include.
     */
    public boolean isWebOrLocalList() {
        return this == AAWebSetList || this == AALocalSetList || this == AAWebViewList;
    }
}
