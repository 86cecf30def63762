/*
 * Drives ArticleView with synthetic touches and scrolls. Every ThreadListener callback is recorded
 * by method name in calls. The view is laid out 480 by 500 px, and its scroll range is overridden
 * to 2000 px so that scrolling has room to move.
 */
package net.r401.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.thread.ThreadListener;

/** The thread page view, 500 px high over 2000 px of content. */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {

    /**
     * Names of the ThreadListener methods invoked on the proxy, in call order. The list also
     * serves as the assertion's failure message.
     */
    private final List<String> calls = new ArrayList<>();
    private ArticleView view;

    @Before
    public void setUp() {
        view = new ArticleView(RuntimeEnvironment.getApplication(), null) {
            @Override
            protected int computeVerticalScrollRange() {
                return 2000;
            }
        };
        view.layout(0, 0, 480, 500);
        // A dynamic proxy stands in for ThreadListener, so every callback is logged and returns
        // null. A listener method with a primitive return type would make the proxy throw on that
        // null.
        view.set((ThreadListener) Proxy.newProxyInstance(ThreadListener.class.getClassLoader(),
                new Class<?>[]{ThreadListener.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    return null;
                }));
    }

    private void touch(int action, int y) {
        // Each event is at x 100, with downTime and eventTime 0 and no meta state.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    @Test
    public void pullFromTopTakenBackDoesNotRelease() {
        // Pull down 300 px from y 100, then back by 100 px before lifting. Because the pull was
        // taken back, the view must not report a release at the top.
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 400);
        touch(MotionEvent.ACTION_MOVE, 300);
        touch(MotionEvent.ACTION_UP, 300);
        assertFalse(calls.toString(), calls.contains("onReleaseAtTop"));
    }

    @Test
    public void jumpReturnsToTheSavedPercent() {
        // 1200 px into the 2000 px range. The saved percent must map back to exactly 1200, so any
        // rounding in getScrollPercentY and scrollToPercentY has to cancel out.
        view.scrollTo(0, 1200);
        int percent = view.getScrollPercentY();
        view.scrollTo(0, 0);
        view.scrollToPercentY(percent);
        assertEquals(1200, view.getScrollY());
    }
}
