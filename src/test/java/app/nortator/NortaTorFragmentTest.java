/*
 * Tests the picker of stored AA sets that the post form's AA button opens. The chosen entry must
 * land in the form body and be marked quoted, and switching to another set must clear the
 * selection. Sets and their entries are written straight into HistoryDatabase before the picker
 * opens. The public find helper is shared with the web picker tests.
 */
package app.nortator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.history.HistoryDatabase;
import app.post.PostFragment;
import app.settings.StorageKey;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAASet;
import net.r401.yaruobbs.data.model.Item;
import testutil.Db;

// The stored-set picker opened from the post form by MainActivity.openSetList.
@RunWith(RobolectricTestRunner.class)
public class NortaTorFragmentTest {
    @Before
    public void resetDb() throws Exception {
        Db.reset();
    }

    /**
     * Scans only the activity's top-level fragments, in manager order, and returns the first
     * instance of type; child fragments are not searched. If none matches, an AssertionError names
     * the missing class so the test fails clearly.
     */
    public static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // Opens the post form and, from its AA button, the picker.
    private static PostFragment openPicker(MainActivity activity) {
        // Idling after opening the form and again after the click runs each fragment transaction
        // before the next lookup.
        activity.openEditor(new Item(StorageKey.THREAD), "");
        ShadowLooper.idleMainLooper();
        PostFragment form = (PostFragment) activity.getSupportFragmentManager().findFragmentByTag(PostFragment.TAG);
        form.requireView().findViewById(R.id.post_page_insert_aa_button).performClick();
        ShadowLooper.idleMainLooper();
        return form;
    }

    @Test
    public void chosenEntryIsInsertedIntoTheFormAndMarkedAsUsed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryDatabase db = HistoryDatabase.getInstance(activity);
        EditAASet set = new EditAASet();
        set.name = "顔";
        set.type = StorageKey.AAStorySet;
        // setEditAASet returns the new set's id, which each entry below stores as threadId to join
        // the set.
        long setId = db.setEditAASet(set);
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            EditAA aa = new EditAA();
            aa.threadId = setId;
            // orderNo 1 and 2 fix the entry order, so the AA body becomes row 1 in the entry list.
            aa.orderNo = i + 1;
            aa.body = i == 0 ? "【見出し】\n" : "　 ∧＿∧\n　（´・ω・）\n";
            // The ids are kept to check, after insertion, that only the chosen entry is flagged.
            ids[i] = db.setEditAA(aa);
        }

        PostFragment form = openPicker(activity);

        NortaTorFragment picker = find(activity, NortaTorFragment.class);
        ExpandableListView sets = picker.requireView().findViewById(R.id.list1);
        // getFlatListPosition has a position for a child only while its group is expanded, so
        // group 0 is opened first.
        sets.expandGroup(0);
        sets.performItemClick(null, sets.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        ShadowLooper.idleMainLooper();
        RecyclerView entries = picker.requireView().findViewById(R.id.list2);
        assertEquals(2, entries.getAdapter().getItemCount());
        entries.getChildAt(1).performClick(); // the row (item_container) carries its position as id once bound
        picker.requireView().findViewById(R.id.button_select).performClick();
        ShadowLooper.idleMainLooper();

        // The form starts with an empty body, so after insertion it holds exactly the chosen
        // entry's text.
        assertEquals("　 ∧＿∧\n　（´・ω・）\n", ((EditText) form.requireView().findViewById(R.id.post_page_body)).getText().toString());
        assertTrue(db.getEditAA(ids[1]).quoted);
    }

    @Test
    public void entryPickedInOneSetIsNotSelectedInTheNext() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryDatabase db = HistoryDatabase.getInstance(activity);
        // Two sets of one entry each, so the second set shows a list of the same size as the
        // first.
        for (String name : new String[] {"顔", "猫"}) {
            EditAASet set = new EditAASet();
            set.name = name;
            set.type = StorageKey.AAStorySet;
            EditAA aa = new EditAA();
            aa.threadId = db.setEditAASet(set);
            aa.orderNo = 1;
            aa.body = "( ^ω^)\n";
            db.setEditAA(aa);
        }
        openPicker(activity);

        NortaTorFragment picker = find(activity, NortaTorFragment.class);
        ExpandableListView sets = picker.requireView().findViewById(R.id.list1);
        sets.expandGroup(0);
        // Child 0 is the first stored set; its only entry is row 0 below.
        sets.performItemClick(null, sets.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        ShadowLooper.idleMainLooper();
        ((RecyclerView) picker.requireView().findViewById(R.id.list2)).getChildAt(0).performClick();
        View select = picker.requireView().findViewById(R.id.button_select);
        assertTrue(select.isEnabled());

        // Child 1 is the other set; opening it must leave button_select disabled.
        sets.performItemClick(null, sets.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        ShadowLooper.idleMainLooper();
        assertFalse(select.isEnabled());
    }
}
