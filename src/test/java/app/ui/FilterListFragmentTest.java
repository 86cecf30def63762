package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.history.HistoryDatabase;
import app.list.ListType;
import app.settings.IdType;
import app.settings.PostFilter;
import app.ui.fragment.ListActions;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.Item;

@RunWith(RobolectricTestRunner.class)
public class FilterListFragmentTest {

    /** A plain host until MainActivity can host the screen. */
    public static class Host extends AppCompatActivity implements ListActions, FilterListFragment.Listener {
        boolean closed;
        @Override protected void onCreate(Bundle b) { setTheme(R.style.AppTheme); super.onCreate(b); FrameLayout f = new FrameLayout(this); f.setId(R.id.main_container); setContentView(f); }
        @Override public void onFilterClosed() { closed = true; }
        @Override public Activity getActivity() { return this; }
        @Override public void refresh() {} @Override public void onItemLoaded(Item item) {} @Override public void setItemId(long id) {}
        @Override public void openUrl(String url) {} @Override public void openEditor(Item item, String title) {}
        @Override public boolean showPermissionDialogIfDenied() { return false; } @Override public void showSnackbar(String text) {}
        @Override public long getCurrentId() { return 0; } @Override public void shareText(String title, String link) {}
        @Override public void copyToClipboard(String link) {} @Override public void navigateTo(ListType type, Item item) {}
        @Override public void submitEditAA(int i, EditAAPart part, Boolean b, String notice) {}
        @Override public void openSetList(int p, Item item, int w, String tag) {} @Override public void openWebSetList(int p, Item item, int w, String tag) {}
        @Override public void openSynoLin(int p, long id) {} @Override public void openAaSet(Item item) {} @Override public void updateText(int p, String text) {}
        @Override public void setToolbarVisible(boolean v) {} @Override public void setDownloadVisible(boolean v) {}
        @Override public void onContentViewCreated() {} @Override public void prepareNavigation() {} @Override public void onContextMenuOpened() {}
        @Override public void sendBugReport(Item item) {} @Override public void onLoadFailed(Item item) {}
    }

    @Test
    public void showsDeletesAndThenShowsEmptyMessage() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        HistoryDatabase db = HistoryDatabase.getInstance(host);
        PostFilter filter = new PostFilter();
        filter.type = IdType.THREAD;
        filter.text = "spam";
        db.setFilterItem(filter);

        FilterListFragment fragment = FilterListFragment.newInstance(0);
        host.getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, FilterListFragment.TAG).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = fragment.getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("spam", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        assertEquals("スレッド", ((TextView) row.findViewById(R.id.item_info)).getText().toString());

        row.findViewById(R.id.button_filter_remove).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.getFilters(0).size());
        assertTrue(host.closed);

        fragment.reload();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.message_view).getVisibility());
        assertEquals(host.getString(R.string.mess_title_no_item_thread),
                ((TextView) fragment.getView().findViewById(R.id.message_title)).getText().toString());
    }
}
