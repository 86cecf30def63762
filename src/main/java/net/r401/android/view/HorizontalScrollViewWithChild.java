/*
 * Forwards taps and long presses on this horizontal scroller to a child AAImageView. Each onDraw
 * scans the direct children for one whose class is exactly AAImageView and that is narrower than
 * this view. onTouchEvent feeds every event to a GestureDetector, which calls that child's
 * performClick or performLongClick, and then lets the scroll view handle the event. Before the
 * first qualifying draw, gestures reach no child.
 */
package net.r401.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import net.r401.yaruobbs.view.AAImage.AAImageView;

public class HorizontalScrollViewWithChild extends HorizontalScrollView {

    private GestureDetector gestureDetector;

    private AAImageView aaImageView;

    public HorizontalScrollViewWithChild(Context context, AttributeSet attrs) {
		super(context, attrs);
        initGestureDetector(context);
	}

	public HorizontalScrollViewWithChild(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        initGestureDetector(context);
	}

    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (aaImageView != null)
                    aaImageView.performClick();

                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (aaImageView != null)
                    aaImageView.performLongClick();
            }
        });
    }

    /**
     * Subclasses of AAImageView do not match. The last qualifying child wins, and the reference is
     * never cleared.
     */
    private void getChildAAView() {
        View v;

        for (int i=0; i < getChildCount(); i++) {
            v = getChildAt(i);

            if (v.getClass().equals(AAImageView.class)) {
                if (v.getWidth() < getWidth())
                    aaImageView = (AAImageView)v;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        getChildAAView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The detector's result is ignored, so scrolling still gets every event.
        gestureDetector.onTouchEvent(motionEvent);

        return super.onTouchEvent(motionEvent);
    }

    /*
     * View.onTouchEvent以外でonClickを使用しない場合は、
     * performClickでtrueを返す
     */
    @Override
    public boolean performClick() {
        // Returns true whatever the superclass reports.
        super.performClick();
        return true;
    }
}
