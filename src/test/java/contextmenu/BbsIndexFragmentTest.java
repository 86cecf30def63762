/*
 * Drives the board screen of MainActivity against a local BoardServer holding one board with four
 * threads. Each test resets the database, optionally registers the board, builds the activity, and
 * reads the list through its adapter by row name. Loads run asynchronously, so waitFor polls a
 * condition while idling the main looper. Row helpers build fresh views from the adapter, and
 * clicks go through the ListView so the fragment's own listeners handle them.
 */
package contextmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import testutil.Db;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.bbs.SortKey;
import app.history.HistoryDatabase;
import app.settings.StarRating;
import boardserver.BoardServer;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

/** The board screen "n0" as MainActivity shows it, against the stub board server. */
@RunWith(RobolectricTestRunner.class)
public class BbsIndexFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BoardServer server;
    /**
     * Set by start(), which every test calls first; the list helpers below read through it.
     */
    private BbsIndexFragment index;

    @Before
    public void setUp() throws Exception {
        // Clears stored boards, marks and history so each test starts with an empty index.
        Db.reset();
        server = new BoardServer(0);
        server.addBoard("/test/", "テスト板");
        // subject.txt lists the newest thread first: Charlie, Bravo, Alpha.
        for (String title : new String[]{"Alpha", "R18 Delta", "Bravo", "Charlie"}) {
            server.addThread("/test/", title, "", title);
            // The short pause keeps each thread newer than the one added before it, which the
            // newest-first order in the tests relies on.
            Thread.sleep(5);
        }
    }

    @After
    public void tearDown() {
        // Stops the server after each test so the next one starts its own.
        server.stop();
    }

    private void start(boolean withBoard) {
        if (withBoard) {
            // The board is stored before the activity is built, so the first load of the index
            // lists it.
            HistoryDatabase.getInstance(context).setBbs(new SortKey("テスト板", server.url() + "/test/").toDraft());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        index = (BbsIndexFragment) activity.getSupportFragmentManager().findFragmentByTag(BbsIndexFragment.TAG);
        // Without a board there is nothing to wait for; with one, the test waits until its row has
        // loaded.
        if (withBoard) waitFor(() -> names().contains("テスト板"));
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls for up to 10 seconds; the assertion fails with "timed out" once that passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs queued main-thread work, then sleeps 10 ms so background loads can
            // finish.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private ListView list() {
        return index.getView().findViewById(R.id.list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        // A null adapter gives an empty list instead of failing, so waitFor can poll before the
        // list is filled. Only Item rows count, which skips the header.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Item) names.add(((Item) adapter.getItem(i)).name);
        }
        return names;
    }

    /** The list position of the row named so (the header is position 0). */
    private int position(String name) {
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Item && ((Item) adapter.getItem(i)).name.equals(name)) return i;
        }
        // A missing name fails the test with an AssertionError rather than returning -1.
        throw new AssertionError(name + " not listed");
    }

    private View row(String name) {
        // Builds a new row view each call, so clicks on it reach the row's own listeners, not the
        // view shown on screen.
        return list().getAdapter().getView(position(name), null, list());
    }

    private void open(String name) {
        int p = position(name);
        // Passes the row's position and adapter id as a real tap would, then idles so the click's
        // work runs.
        list().performItemClick(row(name), p, list().getAdapter().getItemId(p));
        ShadowLooper.idleMainLooper();
    }

    private void openBoard() {
        open("テスト板");
        // Four threads exist but one is titled "R18 Delta", so three rows means the board has
        // loaded without it.
        waitFor(() -> names().size() == 3);
    }

    @Test
    public void addsBoardNamedByItsPageTitle() {
        start(false);
        index.getView().findViewById(R.id.button_add).performClick();
        ShadowLooper.idleMainLooper();
        View edit = index.getChildFragmentManager().findFragmentByTag(BbsEditFragment.TAG).getView();
        ((EditText) edit.findViewById(R.id.bbs_url)).setText(server.url() + "/test/");
        // Save stays disabled until the check button has confirmed the URL.
        assertFalse(edit.findViewById(R.id.context_menu_bbs_save).isEnabled());

        edit.findViewById(R.id.context_menu_bbs_check).performClick();
        EditText name = edit.findViewById(R.id.bbs_name);
        // The check fills the name field from the board's page title, "テスト板".
        waitFor(() -> name.getText().toString().equals("テスト板"));
        assertTrue(edit.findViewById(R.id.context_menu_bbs_save).isEnabled());
        edit.findViewById(R.id.context_menu_bbs_save).performClick();
        waitFor(() -> names().equals(Collections.singletonList("テスト板")));
    }

    @Test
    public void opensBoardWithoutR18ThreadsAndSortsByName() {
        start(true);
        openBoard();
        // The default order is newest first, matching the order in which setUp added the threads.
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), names());

        View header = list().getAdapter().getView(0, null, list());
        ((RadioGroup) header.findViewById(R.id.ll_order)).getChildAt(1).performClick();
        waitFor(() -> names().equals(Arrays.asList("Alpha", "Bravo", "Charlie")));
    }

    @Test
    public void headerRowOpensNothing() {
        start(true);
        openBoard();
        View header = list().getAdapter().getView(0, null, list());
        // Position 0 is the header; neither a tap nor a long press on it may open or change
        // anything.
        list().performItemClick(header, 0, list().getAdapter().getItemId(0));
        list().getOnItemLongClickListener().onItemLongClick(list(), header, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), names());
    }

    @Test
    public void blockedThreadLeavesTheList() {
        start(true);
        openBoard();
        row("Alpha").findViewById(R.id.item_more).performClick();
        ShadowLooper.idleMainLooper();
        // The row's more button opens ThreadContextMenuFragment, whose block item removes the
        // thread.
        index.getChildFragmentManager().findFragmentByTag(ThreadContextMenuFragment.TAG).getView()
                .findViewById(R.id.context_menu_block_thread).performClick();
        waitFor(() -> names().size() == 2);
        assertFalse(names().contains("Alpha"));
    }

    @Test
    public void starredThreadIsInMarksAndLongPressPicksAnotherMark() {
        start(true);
        openBoard();
        // Tapping the mark sets a star, so the marks view then lists only Bravo.
        row("Bravo").findViewById(R.id.item_mark).performClick();
        index.getView().findViewById(R.id.button_marks).performClick();
        waitFor(() -> names().equals(Collections.singletonList("Bravo")));

        // The Item is taken before the long press so the stored mark can be looked up for it
        // afterwards.
        Item bravo = (Item) list().getAdapter().getItem(position("Bravo"));
        row("Bravo").findViewById(R.id.item_mark).performLongClick();
        ShadowLooper.idleMainLooper();
        index.getChildFragmentManager().findFragmentByTag(MarkDialogFragment.TAG).getView()
                .findViewById(R.id.context_mark_image3).performClick();
        // Picking the third image in MarkDialogFragment stores StarRating.MARK3 in the cached
        // item.
        assertEquals(StarRating.MARK3, HistoryDatabase.getInstance(context).findCacheItem(bravo).mark);
    }

    @Test
    public void openedThreadsAreInHistoryNewestFirstUntilDeleted() {
        start(true);
        openBoard();
        open("Charlie");
        long settled = System.currentTimeMillis() + 1000;
        // Waiting one second gives the two opens clearly different times, so the history order is
        // fixed.
        waitFor(() -> System.currentTimeMillis() > settled);
        open("Alpha");
        index.getView().findViewById(R.id.button_recents).performClick();
        // History lists the most recently opened thread first.
        waitFor(() -> names().equals(Arrays.asList("Alpha", "Charlie")));

        // The delete item is sent straight to onOptionsItemSelected, and the history list must
        // then empty.
        index.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_history));
        waitFor(() -> names().isEmpty());
    }
}
