/*
 * Checks that the board edit form still saves after its view has been destroyed and made again.
 * The add button on BbsIndexFragment opens BbsEditFragment in its child fragment manager.
 * Detaching and attaching it rebuilds the view, and only then are the fields filled and saved.
 * Success means the fragment is gone and a board is stored under the key built from the same name
 * and URL.
 */
package contextmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.bbs.SortKey;
import app.history.HistoryDatabase;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import testutil.Db;

@RunWith(RobolectricTestRunner.class)
public class BbsEditFragmentTest {

    @Before
    public void setUp() throws Exception {
        Db.reset();
    }

    @Test
    public void savesAfterItsViewIsMadeAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment index = activity.getSupportFragmentManager().findFragmentByTag(BbsIndexFragment.TAG);
        index.requireView().findViewById(R.id.button_add).performClick();
        // Idling lets the click's fragment transaction run before the edit fragment is looked up.
        ShadowLooper.idleMainLooper();
        FragmentManager manager = index.getChildFragmentManager();
        Fragment edit = manager.findFragmentByTag(BbsEditFragment.TAG);
        // Detach destroys the fragment's view and attach creates a new one, so every view used
        // below belongs to the rebuilt view.
        manager.beginTransaction().detach(edit).commitNow();
        manager.beginTransaction().attach(edit).commitNow();

        ((EditText) edit.requireView().findViewById(R.id.bbs_name)).setText("テスト板");
        ((EditText) edit.requireView().findViewById(R.id.bbs_url)).setText("http://127.0.0.1:9/test/");
        edit.requireView().findViewById(R.id.context_menu_bbs_save).performClick();
        // The save and the fragment's removal run on the main looper, so it is idled before the
        // checks.
        ShadowLooper.idleMainLooper();

        assertNull(manager.findFragmentByTag(BbsEditFragment.TAG));
        // The lookup key is built from the exact name and URL typed into the form, so it matches
        // only if both were stored as entered.
        SortKey key = new SortKey("テスト板", "http://127.0.0.1:9/test/");
        assertEquals("テスト板", HistoryDatabase.getInstance(RuntimeEnvironment.getApplication()).getBbs(key.toDraft()).title);
    }
}
