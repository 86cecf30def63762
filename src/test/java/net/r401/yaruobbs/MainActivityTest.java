/*
 * Runs MainActivity under Robolectric to check start-up, back navigation through the thread, board
 * and board-list screens, the double-back exit, and the migrations driven by default preferences.
 * Each test starts from a reset HistoryDatabase. Fragments are found by their tags: g is the
 * first-launch notice, n0 the list screen and k0 the thread screen. Tests that navigate first
 * close the notice with startAndCloseNotice, because the first back press goes to the notice.
 */
package net.r401.yaruobbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import androidx.fragment.app.Fragment;

import androidx.preference.PreferenceManager;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.bbs.SortKey;
import app.list.ListType;
import app.settings.FontType;
import app.settings.StorageKey;
import contextmenu.BbsIndexFragment;
import app.ui.MessageFragment;
import dialog.ErrorDialogFragment;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.service.UpdateCheckerService;
import testutil.Db;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each activity opens its database afresh instead of one held
        // over from an earlier test.
        Db.reset();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private MainActivity start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // fragments committed during start-up are already attached when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The first launch shows the notice; back closes it before anything else. */
    private MainActivity startAndCloseNotice() {
        MainActivity activity = start();
        // The notice appears on these starts because Robolectric gives each test empty
        // preferences.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("g") instanceof MessageFragment);
        activity.onBackPressed();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("g"));
        return activity;
    }

    @Test
    public void startsWithToolbarAndMainScreen() {
        MainActivity activity = start();
        // The toolbar field must be the very view inflated as R.id.toolbar, and an action bar must
        // have been installed.
        assertSame(activity.findViewById(R.id.toolbar), activity.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("n0") instanceof BbsIndexFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("n0").isVisible());
        // Start-up also starts UpdateCheckerService, which is the first service intent the shadow
        // recorded.
        assertEquals(UpdateCheckerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backReturnsFromTheThreadToItsBoardAndThenToTheBoardList() {
        MainActivity activity = startAndCloseNotice();
        // The URL only has to parse into a thread key. The assertions look only at fragments and
        // their arguments.
        SortKey key = new SortKey("http://127.0.0.1:9/test/read.cgi/test/1234567890/");
        // Loading a BBS item first gives back a board list to return to after the thread.
        activity.onItemLoaded(key.createItem(StorageKey.BBS));
        activity.navigateTo(ListType.VIEW_THREAD, key.createItem());
        // The fragment changes from navigateTo are applied only once the main looper runs, so it
        // is drained before visibility is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("k0").isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("n0").isVisible());

        // The first back shows the board's list (kind BBS) and the second shows the board list
        // (kind BBSes). Both are the n0 fragment with a different base argument.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(StorageKey.BBS, shownList(activity).kind);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(StorageKey.BBSes, shownList(activity).kind);
        // A third back on the board list only arms the exit, so the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    /**
     * Returns the Item stored as the base argument of n0, failing if that fragment is not visible.
     */
    private static Item shownList(MainActivity activity) {
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("n0");
        assertTrue(list.isVisible());
        return list.requireArguments().getParcelable("base");
    }

    @Test
    public void secondBackWithinThreeSecondsExits() {
        MainActivity activity = startAndCloseNotice();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // 3100 ms passes the three-second window, so the next back only re-arms the exit. The back
        // right after it finishes the activity.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badThemeIdIsStoredBackAsZero() {
        // 7 is not an accepted theme index. Start-up writes 0 back in its place and stays out of
        // dark mode.
        prefs().edit().putString("sp_theme_index", "7").commit();
        MainActivity activity = start();
        assertEquals("0", prefs().getString("sp_theme_index", null));
        assertFalse(activity.darkMode);
    }

    @Test
    public void firstLaunchAndUpgradeMigrate() {
        MainActivity activity = start();
        // A fresh install ends with initStage 2 and sp_init_version 70.
        assertEquals(2, activity.initStage);
        assertEquals(70, prefs().getInt("sp_init_version", -1));

        // An install recorded as version 66, with a custom AA font, takes the upgrade path. It
        // ends with initStage 1, the font reset to SAITAMAAR's file, and the version raised to 70.
        prefs().edit().putInt("sp_init_version", 66).putString("sp_ethread_aa_font_name", "x").commit();
        activity = start();
        assertEquals(1, activity.initStage);
        assertEquals(FontType.SAITAMAAR.getFileName(), prefs().getString("sp_ethread_aa_font_name", null));
        assertEquals(70, prefs().getInt("sp_init_version", -1));
    }

    @Test
    public void freeRotationUnlocksTheScreenOnReturn() {
        // A value of 1 locks the screen to portrait. Changing it to 0 and resuming must clear the
        // lock, so the setting is read again on resume.
        prefs().edit().putString("sp_rotate_display", "1").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());

        prefs().edit().putString("sp_rotate_display", "0").commit();
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, controller.get().getRequestedOrientation());
    }

    @Test
    public void storedTraceIsShownOnceAndRemoved() {
        SharedPreferences traces = context.getSharedPreferences("sp_trace", Context.MODE_PRIVATE);
        // A trace stored in the sp_trace file is shown once in the error dialog and then deleted,
        // so a second start shows no dialog.
        traces.edit().putString("sp_trace", "java.lang.Error: boom").commit();
        MainActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("error_dialog") instanceof ErrorDialogFragment);
        assertFalse(traces.contains("sp_trace"));
        assertNull(start().getSupportFragmentManager().findFragmentByTag("error_dialog"));
    }
}
