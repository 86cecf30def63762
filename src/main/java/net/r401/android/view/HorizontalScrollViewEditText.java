package net.r401.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.appcompat.widget.AppCompatEditText;

public class HorizontalScrollViewEditText extends HorizontalScrollView {

	public HorizontalScrollViewEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalScrollViewEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	

	/**
	 * Matches only children whose class is exactly AppCompatEditText; subclasses are not matched.
	 * x is compared with the first match's measured width and y with its measured height.
	 */
	private boolean hitsEditText(float x, float y) {
		boolean hit = false;
        View v;

		for (int i = 0; i < getChildCount(); i++) {
            v = getChildAt(i);

            if (v.getClass().equals(AppCompatEditText.class)) {
                hit = x < v.getMeasuredWidth() && y < v.getMeasuredHeight();
                break;
			}
		}
		return hit;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final int action = event.getActionMasked();
        switch (action)
        {
            // DOWN and UP are consumed here and never passed to HorizontalScrollView. Only the
            // other actions reach super.
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);  // Allow swipe in horizontal scrollview, and block other parents.
                return true;
            case MotionEvent.ACTION_UP:
            	if (hitsEditText(event.getX(), event.getY())) {
            		this.performClick();
            	}
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();  
    }
    
}
