/*
 * Tests the AA set editor screens: creating a set and its entries, reordering by drag, pasting,
 * duplicating, exporting, deleting and the saved sort order. makeSet builds fixtures straight into
 * HistoryDatabase and contents reads them back for comparison, while user actions go through the
 * real fragments inside MainActivity. waitFor keeps idling the main looper to await background
 * work, and tapAndWait treats the waiting view turning GONE as the end of an action. Set names
 * carry System.nanoTime so they stay unique.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.EditablePostAdapter;
import app.history.HistoryDatabase;
import app.list.ListType;
import app.quanerel.AaFileIo;
import app.settings.StorageKey;
import contextmenu.BbsIndexFragment;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.EditAASet;
import net.r401.yaruobbs.data.model.Item;
import storage.DirProvider;

@RunWith(RobolectricTestRunner.class)
public class EditorSetTest {

    private MainActivity activity;
    private HistoryDatabase db;

    @Before
    public void start() throws Exception {
        testutil.Db.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = HistoryDatabase.getInstance(activity);
    }

    private <T extends Fragment> T show(T fragment, String tag) {
        // Adds the fragment to the activity's main container and commits synchronously, so its
        // view exists when this returns.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, tag).commitNow();
        return fragment;
    }

    /** Background loads deliver on the main looper, so it is run until the condition holds. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 10 ms, about three seconds, before the final assertion fails the
        // test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Sleeping gives background threads time to finish, and idling then runs what they
            // posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more so that a timeout fails here, at the wait, rather
        // than later.
        assertTrue(done.getAsBoolean());
    }

    private long makeSet(String name, String... bodies) {
        EditAASet set = new EditAASet();
        set.name = name;
        long setId = db.setEditAASet(set);
        int version = 1;
        // With no bodies the loop is skipped and an empty set is returned, which the paste test
        // relies on.
        for (String body : bodies) {
            EditAA aa = new EditAA();
            aa.threadId = setId;
            // orderNo numbers the entries 1, 2, and so on, in argument order.
            aa.orderNo = version++;
            aa.body = body;
            EditAAPart part = new EditAAPart();
            // The part needs the entry's new id, so the entry is stored first.
            part.entryId = db.setEditAA(aa);
            // Every entry gets one part labelled AA1 whose text equals the body, so copies can be
            // compared part by part.
            part.label = "AA1";
            part.orderNo = 1;
            part.text = body;
            db.setEditAAPart(part);
        }
        return setId;
    }

    /** Entry bodies of a set in stored order, each followed by its parts' texts. */
    private List<String> contents(long setId) {
        // For makeSet(name, "first\n", "second\n") this yields first, first, second, second: each
        // body followed by its part text.
        List<String> result = new ArrayList<>();
        for (EditAA aa : db.getEditAAListBySetId(setId)) {
            result.add(aa.body);
            // false selects the parts not marked deleted.
            for (EditAAPart part : db.getEditAAPartsByDel(aa.entryId, false)) result.add(part.text);
        }
        return result;
    }

    /** Shows the set index, waits for the set's row and opens its menu. */
    private EditorIndexFragment openMenu(long setId) throws InterruptedException {
        EditorIndexFragment index = show(EditorIndexFragment.newInstance(new Item(StorageKey.AAStorySetList)), EditorIndexFragment.TAG);
        // A two-slot array lets the lambda hand back the group and child indices, because captured
        // locals must be effectively final.
        int[] at = new int[2];
        waitFor(() -> {
            ExpandableListAdapter adapter = ((ExpandableListView) index.requireView().findViewById(R.id.list)).getExpandableListAdapter();
            // The adapter is null until the first load arrives, which counts as not found yet.
            for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
                @SuppressWarnings("unchecked") List<Item> items = (List<Item>) adapter.getGroup(g);
                for (int c = 0; c < items.size(); c++) {
                    if (items.get(c).id == setId) {
                        at[0] = g;
                        at[1] = c;
                        return true;
                    }
                }
            }
            return false;
        });
        // Opens the row's menu directly at the found group and child position.
        index.onItemCallbackMore(at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idle();
        return index;
    }

    /** Taps a button of the open menu and waits until the copy, delete or export has finished. */
    private void tapAndWait(EditorIndexFragment index, int buttonId) throws InterruptedException {
        index.requireView().findViewById(buttonId).performClick();
        // Delete asks for confirmation first, while the other actions start at once.
        if (buttonId == R.id.context_menu_edit_delete) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // the dialog delivers the click through its handler
        }
        waitFor(() -> index.requireView().findViewById(R.id.waiting_view).getVisibility() == View.GONE);
    }

    @Test
    public void newSetTakesThreeEntriesAndKeepsTheDraggedOrder() throws InterruptedException {
        EditorIndexFragment index = show(EditorIndexFragment.newInstance(new Item(StorageKey.AAStorySetList)), EditorIndexFragment.TAG);
        // The add button opens the name editor, which appears once the main looper has run.
        index.requireView().findViewById(R.id.button_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String name = "new " + System.nanoTime();
        ((EditText) index.requireView().findViewById(R.id.editaaset_name)).setText(name);
        // The database is read right after the click, so saving must store the set synchronously.
        index.requireView().findViewById(R.id.context_menu_edit_save).performClick();
        EditAASet set = db.getEditAASetByName(name);
        // A set created from the story set list gets the AAStorySet type.
        assertEquals(StorageKey.AAStorySet, set.type);

        // Removing the index first leaves the entry list as the fragment under test.
        activity.getSupportFragmentManager().beginTransaction().remove(index).commitNow();
        EditorThreadFragment entries = show(EditorThreadFragment.newInstance(set.toItem()), EditorThreadFragment.TAG);
        View view = entries.requireView();
        // A new set has no entries, so its list shows the message view once loading ends.
        waitFor(() -> view.findViewById(R.id.message_view).getVisibility() == View.VISIBLE);
        // Each click stores an entry at once, so three clicks give three stored entries.
        for (int i = 0; i < 3; i++) view.findViewById(R.id.button_add).performClick();
        List<EditAA> added = db.getEditAAListBySetId(set.setId);
        assertEquals(3, added.size());

        EditablePostAdapter adapter = (EditablePostAdapter) ((RecyclerView) view.findViewById(R.id.list)).getAdapter();
        // Moving row 0 onto row 1 turns entries A, B, C into B, A, C, and the new order is already
        // in the database when it is read back.
        adapter.onItemMove(0, 1);
        List<EditAA> stored = db.getEditAAListBySetId(set.setId);
        assertEquals(added.get(1).entryId, stored.get(0).entryId);
        assertEquals(added.get(0).entryId, stored.get(1).entryId);
        assertEquals(added.get(2).entryId, stored.get(2).entryId);
    }

    @Test
    public void pasteIntoAnEmptySetCopiesTheEntry() throws InterruptedException {
        long sourceId = makeSet("src " + System.nanoTime(), "copied\n");
        long emptyId = makeSet("empty " + System.nanoTime());
        // The copied entry's id is stored on the activity, where the paste action picks it up.
        activity.setItemId(db.getEditAAListBySetId(sourceId).get(0).entryId);
        EditorThreadFragment entries = show(EditorThreadFragment.newInstance(db.getEditAASet(emptyId).toItem()), EditorThreadFragment.TAG);
        waitFor(() -> entries.requireView().findViewById(R.id.message_view).getVisibility() == View.VISIBLE);

        // A RoboMenuItem carrying the paste id stands in for the user choosing the menu entry.
        entries.onOptionsItemSelected(new RoboMenuItem(R.id.menu_paste));
        // Bodies and part texts must both match, so the entry's part is copied along with it.
        assertEquals(contents(sourceId), contents(emptyId));
    }

    @Test
    public void storedOrderPastTheKindsOrdersFallsBackToTheFirst() {
        // Stores 2 under the order key; the radio group must then show name ascending, the first
        // kind.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("order_eindex", 2).commit();
        EditorIndexFragment index = show(EditorIndexFragment.newInstance(new Item(StorageKey.AAStorySetList)), EditorIndexFragment.TAG);
        assertEquals(R.id.ll_order_name_asc, ((RadioGroup) index.requireView().findViewById(R.id.ll_order)).getCheckedRadioButtonId());
    }

    @Test
    public void modeSwitcherShowsTheEditorSideAndTheBoardSide() {
        // Switching to the editor mode shows the set index; switching to the board mode then shows
        // the board index and hides the editor index.
        activity.navigateTo(ListType.MODE_SWITCHER_EDIT, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(EditorIndexFragment.TAG).isVisible());
        activity.navigateTo(ListType.MODE_SWITCHER_BBS, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(BbsIndexFragment.TAG).isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag(EditorIndexFragment.TAG).isVisible());
    }

    @Test
    public void duplicateCopiesEntriesAndParts() throws InterruptedException {
        String name = "dup " + System.nanoTime();
        long setId = makeSet(name, "first\n", "second\n");
        tapAndWait(openMenu(setId), R.id.context_menu_edit_duplicate);
        // The copy is named by appending " - COPY" to the source name.
        EditAASet copy = db.getEditAASetByName(name + " - COPY");
        // A setId of 0 would mean no set with that name was found.
        assertTrue(copy.setId != 0);
        assertEquals(contents(setId), contents(copy.setId));
    }

    @Test
    public void exportsMltAndYbbsThatImportBackAsEqualSets() throws Exception {
        String name = "exp" + System.nanoTime();
        long setId = makeSet(name, "ＡＡ一行目\n", "two\nlines\n");
        // openMenu is called again for the second export, so each export starts from a freshly
        // shown index with its menu open.
        tapAndWait(openMenu(setId), R.id.context_menu_edit_export_mlt);
        tapAndWait(openMenu(setId), R.id.context_menu_edit_export_ybbs);

        File dir = new File(DirProvider.getExportDir(activity));
        // The .mlt file is read as Windows-31J and the .ybbs file as UTF-8.
        String mlt = new String(Files.readAllBytes(new File(dir, name + ".mlt").toPath()), Charset.forName("Windows-31j"));
        String ybbs = new String(Files.readAllBytes(new File(dir, name + ".ybbs").toPath()), StandardCharsets.UTF_8);
        // The .mlt text joins entries with [SPLIT] lines and uses CRLF line ends, and the two-line
        // body keeps both of its lines.
        assertEquals("ＡＡ一行目\r\n[SPLIT]\r\ntwo\r\nlines\r\n", mlt);
        // Only the head of the ybbs text is pinned, up to the part label.
        assertTrue(ybbs.startsWith("[SPLIT]\nＡＡ一行目\n[SPLIT_END]\n[SPLIT_PART:AA1:"));

        // Importing both exports back must reproduce the source's bodies and parts, so both
        // formats round-trip.
        AaFileIo.importText("m" + name, mlt, db);
        AaFileIo.importText("y" + name, ybbs, db);
        assertEquals(contents(setId), contents(db.getEditAASetByName("m" + name).setId));
        assertEquals(contents(setId), contents(db.getEditAASetByName("y" + name).setId));
    }

    @Test
    public void deleteRemovesSetAndEntriesAfterConfirming() throws InterruptedException {
        long setId = makeSet("del " + System.nanoTime(), "gone\n");
        tapAndWait(openMenu(setId), R.id.context_menu_edit_delete);
        // getEditAASet returning id 0 shows the set row is gone, and the next line shows its
        // entries went with it.
        assertEquals(0, db.getEditAASet(setId).setId);
        assertTrue(db.getEditAAListBySetId(setId).isEmpty());
    }
}
