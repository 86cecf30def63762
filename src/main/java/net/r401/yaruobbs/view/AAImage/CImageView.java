/*
 * Image view that claims every touch sequence and turns each finger lift into a click, after
 * passing the event to the normal image view handling.
 */
package net.r401.yaruobbs.view.AAImage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class CImageView extends AppCompatImageView {

    public CImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Click on up
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }

        // Returning true keeps the rest of the gesture coming to this view even if the default
        // handling declined it.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();

        // Reports the click as handled whether or not a listener is set.
        return true;
    }
}
