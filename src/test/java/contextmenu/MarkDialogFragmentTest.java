/*
 * Checks that the mark dialog still records a choice after its view is destroyed and recreated.
 * The mark index menu item on BbsIndexFragment opens MarkDialogFragment in its child fragment
 * manager. Detach and attach rebuild its view before the third mark is clicked. The result is read
 * back from the Item in the fragment's arguments.
 */
package contextmenu;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.settings.StarRating;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import testutil.Db;

@RunWith(RobolectricTestRunner.class)
public class MarkDialogFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Clears stored data so the menu acts on a fresh database.
        Db.reset();
    }

    @Test
    public void marksAfterItsViewIsMadeAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BbsIndexFragment index = (BbsIndexFragment) activity.getSupportFragmentManager().findFragmentByTag(BbsIndexFragment.TAG);
        index.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_index));
        // Idling runs the transaction that adds the dialog, so the lookup below finds it.
        ShadowLooper.idleMainLooper();
        FragmentManager manager = index.getChildFragmentManager();
        Fragment mark = manager.findFragmentByTag(MarkDialogFragment.TAG);
        // Detach then attach gives the dialog a new view, so the click reaches the rebuilt view's
        // listener.
        manager.beginTransaction().detach(mark).commitNow();
        manager.beginTransaction().attach(mark).commitNow();

        mark.requireView().findViewById(R.id.context_mark_image3).performClick();
        // The Item under the "item" key of the arguments must carry the new mark, so the click
        // sets it on that object.
        assertEquals(StarRating.MARK3, ((Item) mark.requireArguments().getParcelable("item")).mark);
    }
}
