/*
 * Checks that a tap on a HorizontalScrollViewEditText still reaches its click listener when it
 * holds an edit field wider than itself. The field's 1000 px minimum width is measured inside an
 * exact 480 by 200 px box, so the content overflows sideways.
 */
package net.r401.android.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.r401.yaruobbs.R;

@RunWith(RobolectricTestRunner.class)
public class HorizontalScrollViewEditTextTest {

    @Test
    public void tapOnWideFieldClicks() {
        // AppCompat widgets need an AppCompat theme, so the application context is wrapped with
        // R.style.AppTheme.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        HorizontalScrollViewEditText scroll = new HorizontalScrollViewEditText(context, null);
        AppCompatEditText edit = new AppCompatEditText(context);
        edit.setMinimumWidth(1000);
        scroll.addView(edit, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        AtomicInteger clicks = new AtomicInteger();
        scroll.setOnClickListener(v -> clicks.incrementAndGet());

        // A lone ACTION_UP with no preceding ACTION_DOWN, at x 300 and y 10, inside the 480 px
        // width. Exactly one click must follow.
        scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 10, 0));
        assertEquals(1, clicks.get());
    }
}
