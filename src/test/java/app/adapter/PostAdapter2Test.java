/*
 * Inflates a PostAdapter2 row in AA mode, then rebinds the same row for another post the way a
 * list recycles a convertView. Both times the body view must sit inside a HorizontalScrollView.
 * The row must also keep exactly two children, so a rebind adds no views.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.AaMode;
import app.ui.fragment.BackKeyFragment;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Post;
import testutil.Db;

/** Post rows of the mini thread view, bound and recycled as a list does. */
@RunWith(RobolectricTestRunner.class)
public class PostAdapter2Test {

    /**
     * Minimal fragment that supplies the list_post layout and is attached before the adapter is
     * built from it.
     */
    public static class Host extends BackKeyFragment {
        public Host() {
            layoutId = R.layout.list_post;
        }
    }

    @Test
    public void recycledScaledAaRowKeepsItsBodyInTheScrollView() throws Exception {
        Db.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host host = new Host();
        // commitNow attaches the host synchronously, so it is already added when the adapter is
        // constructed.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        List<Post> posts = new ArrayList<>();
        // Two bodies give two positions, so the second getView really binds different data instead
        // of repeating position 0.
        for (String body : new String[]{"(´・ω・`)", "（　＾ω＾）"}) {
            Post post = new Post();
            post.body = body;
            posts.add(post);
        }
        PostAdapter2 adapter = new PostAdapter2(host, posts, 1080, 12, 8, Typeface.MONOSPACE, 14,
                Typeface.DEFAULT, AaMode.AA);
        FrameLayout parent = new FrameLayout(activity);

        ViewGroup row = (ViewGroup) adapter.getView(0, null, parent);
        assertTrue(row.findViewById(R.id.item_body).getParent() instanceof HorizontalScrollView);
        // Passing the existing row as convertView exercises the recycle path; the row itself is
        // inspected afterwards, not the returned view.
        adapter.getView(1, row, parent);
        assertTrue(row.findViewById(R.id.item_body).getParent() instanceof HorizontalScrollView);
        // The child count after the rebind shows the second bind added nothing to the row.
        assertEquals(2, row.getChildCount());
    }
}
