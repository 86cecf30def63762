/*
 * Walks one filter through the filter list screen: stored in HistoryDatabase, shown, removed, and
 * then replaced by the empty message. Db.reset clears stored data first, so the list holds only
 * the filter added here. The list lives in the child fragment manager of the "n0" fragment and is
 * found after the menu click and a looper idle.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.history.HistoryDatabase;
import app.settings.IdType;
import app.settings.PostFilter;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import testutil.Db;

@RunWith(RobolectricTestRunner.class)
public class FilterListFragmentTest {

    @Before
    public void setUp() throws Exception {
        Db.reset();
    }

    @Test
    public void showsDeletesAndThenShowsEmptyMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryDatabase db = HistoryDatabase.getInstance(activity);
        PostFilter filter = new PostFilter();
        filter.type = IdType.THREAD;
        filter.text = "spam";
        // The filter is stored before the list opens, so the first load already shows it.
        db.setFilterItem(filter);

        shadowOf(activity).clickMenuItem(R.id.menu_thread_filter);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment boards = activity.getSupportFragmentManager().findFragmentByTag("n0");
        FilterListFragment fragment = (FilterListFragment) boards.getChildFragmentManager().findFragmentByTag(FilterListFragment.TAG);
        ListView list = fragment.getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Builds a fresh row view from the adapter, with no recycled view, to read its text.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("spam", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        // The info column shows the filter type's label; for IdType.THREAD that is "スレッド".
        assertEquals("スレッド", ((TextView) row.findViewById(R.id.item_info)).getText().toString());

        // The click alone must update both the adapter and the database, with no reload in
        // between.
        row.findViewById(R.id.button_filter_remove).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.getFilters(0).size());

        // The empty message is checked only after reload(), with the store now empty.
        fragment.reload();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.message_view).getVisibility());
        assertEquals(activity.getString(R.string.mess_title_no_item_thread),
                ((TextView) fragment.getView().findViewById(R.id.message_title)).getText().toString());
    }
}
