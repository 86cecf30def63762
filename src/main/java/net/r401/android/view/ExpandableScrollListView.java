/*
 * Reports to the ListListener given through setup(), along with the item count, which part of an
 * ExpandableListView is visible and which way the user swipes. onScrollChanged compares visible
 * positions with itemCount. onTouchEvent tracks Y between moves to get deltaY, and reports swipes
 * only while neither end of the list is in view. IndexOutOfBoundsException thrown while drawing or
 * building item accessibility info is dropped. The scale gesture methods do nothing.
 */
package net.r401.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ExpandableListView;

import androidx.core.view.MotionEventCompat;

import listener.ListListener;

public class ExpandableScrollListView extends ExpandableListView
                    implements ScaleGestureDetector.OnScaleGestureListener{
	
	private Context context;
	private boolean isTouching = false;

    /**
     * Added to each event's Y before the list sees it; reset to 0 on every ACTION_DOWN.
     */
    private int scrollOffset;
	private float lastY;
    /**
     * lastY minus the new Y, so it is positive when the finger moves up. The value carries over
     * from the previous move.
     */
    private float deltaY;

    private ListListener listener;

    /**
     * Positions are compared against this count, so it needs to track the list's contents.
     */
    private int itemCount;

	public ExpandableScrollListView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
	}
	 
	public ExpandableScrollListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context = context;
	}

    /**
     * True only when the last visible position is at least itemCount. For example, with itemCount
     * 20, position 19 gives false and 20 gives true.
     */
    private boolean isLastItemVisible() {
        return getLastVisiblePosition() > (itemCount - 1);
    }

    /**
     * Requires position 0 to be scrolled off and the last visible position to be below itemCount -
     * 1.
     */
    private boolean isInMiddle() {
        return (0 < getFirstVisiblePosition()) &&
               (getLastVisiblePosition() < (itemCount - 1));
    }

    private boolean isFirstItemVisible() {
        return getFirstVisiblePosition() < 1;
    }

    public void setup(ListListener listListener, int itemCount) {
        listener = listListener;
        this.itemCount = itemCount;
    }

    @Override
    public boolean onScale(ScaleGestureDetector arg0) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector arg0) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector arg0) {}

    @Override
    public void onInitializeAccessibilityNodeInfoForItem(View view, int position, AccessibilityNodeInfo info) {
        try {
            // Accessibility info for an out-of-range position is skipped instead of throwing.
            super.onInitializeAccessibilityNodeInfoForItem(view, position, info);
        } catch (IndexOutOfBoundsException ignored) { }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        try {
            // An out-of-range failure ends this draw pass silently.
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException ignored) {}
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) return;
        // The last-item case is checked first. For example, itemCount 5 with positions 0 to 4
        // showing makes isLastItemVisible false and isFirstItemVisible true.
        if (isLastItemVisible()) {
            listener.onLastItemVisible();
        } else if (isFirstItemVisible()) {
            listener.onFirstItemVisible();
        } else {
            listener.onMiddleVisible();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // There is no break here: DOWN resets the offset and then runs the shared
                // UP/CANCEL code, which branches on the action.
                scrollOffset = 0;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                final int y = (int) event.getY();
                event.offsetLocation(0, scrollOffset);
                if (action == MotionEvent.ACTION_DOWN) {
                    result = super.onTouchEvent(event);
                    isTouching = true;
                    // Stores the Y read before offsetLocation shifted the event.
                    lastY = y;
                } else {
                    result = super.onTouchEvent(event);
                    if (isTouching) {
                        isTouching = false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final int y2 = (int) event.getY();
                event.offsetLocation(0, scrollOffset);
                if (isTouching) {
                    deltaY = lastY - y2;
                }
                if (isTouching) {
                   lastY = y2;
                }
                result = super.onTouchEvent(event);
                // The thresholds differ: more than 2px up counts as a swipe up, but a swipe down
                // needs more than 10px.
                if (listener != null && isInMiddle()) {
                    if (deltaY > 2) {
                        listener.onSwipeUp();
                    } else if (deltaY < -10) {
                        listener.onSwipeDown();
                    }
                }
                break;
            default:
                // Other actions are shifted but not passed to the list, and false is returned.
                event.offsetLocation(0, scrollOffset);
                break;
        }

        return result;
    }
}
