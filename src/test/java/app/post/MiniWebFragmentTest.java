/*
 * Checks that back presses inside MiniWebFragment step the WebView back through its history, one
 * step per press, and leave the fragment open.
 */
package app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;

@RunWith(RobolectricTestRunner.class)
public class MiniWebFragmentTest {

    @Test
    public void eachBackPressStepsBackOnceWithinThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MiniWebFragment fragment = MiniWebFragment.newInstance("http://127.0.0.1:9/1");
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, fragment, MiniWebFragment.TAG).commitNow();
        WebView web = fragment.requireView().findViewById(R.id.webview);
        // the user has followed two links from the first page
        for (int page = 1; page <= 3; page++) {
            // Three history entries leave two pages to step back to.
            shadowOf(web).pushEntryToHistory("http://127.0.0.1:9/" + page);
        }

        // The WebView stand-in takes no focus, so the press is handed to its key listener as the
        // focused view would.
        View.OnKeyListener keys = keyListener(web);
        // A press is a down and an up event; since the count of goBack calls equals the press
        // number after each pair, one full press makes one step.
        for (int press = 1; press <= 2; press++) {
            assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
            assertEquals(press, shadowOf(web).getGoBackInvocations());
        }
        // The presses were used by the page, so the fragment is not closed.
        assertTrue(fragment.isAdded());
    }

    /**
     * View has no public getter for its key listener, so this reads the private mListenerInfo
     * field and its mOnKeyListener by reflection. It relies on those field names in the framework
     * classes Robolectric loads.
     */
    private static View.OnKeyListener keyListener(View view) throws Exception {
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(view);
        Field key = listeners.getClass().getDeclaredField("mOnKeyListener");
        key.setAccessible(true);
        return (View.OnKeyListener) key.get(listeners);
    }
}
