/*
 * Turns touches and scrolling on a WebView into calls on the ThreadListener passed to set().
 * onTouchEvent records where a drag starts and whether the content then sits at its top or bottom
 * edge. On each mostly vertical move it hands the distance to dispatchSwipe, which reports
 * over-scroll capped at 150px and moves state from pull to release-to-refresh. ACTION_UP then
 * fires a release callback or a cancel. onScrollChanged separately reports which scroll band the
 * page is in, and a GestureDetector forwards single taps. set() must be called before the first
 * touch ends, since those callbacks are made without a null check.
 */
package net.r401.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import app.thread.ThreadListener;

/**
 *
 * WebViewをwrapしたクラス。
 * 
 */
@SuppressLint("ClickableViewAccessibility")
public class ArticleView extends WebView
{
    /**
     * Y of the ACTION_DOWN; dispatchSwipe measures the drag from here. It is set to 0 after a
     * release-to-refresh.
     */
    private float downY;

	/**
	 * Y of the latest move, updated only while isDragging is set.
	 */
	private float lastY;


	private boolean isDragging = false;

	private float lastX;
	/**
	 * 1 when the touch began within 2px of the top, 2 when it began within 2px of the bottom, 0
	 * otherwise. With 0, dispatchSwipe computes a distance of 0 and reports nothing.
	 */
	private int swipeDirection = 0;
	/**
	 * Cap on the reported over-scroll distance, and also the distance at which state becomes
	 * release-to-refresh.
	 */
	private static final int drag_d_max = 150;
	private static final int SCROLL_THRESHOLD = 170;

	/**
	 * A move counts as vertical when |dx| * 0.68 < |dy|. For example, dx 100 and dy 70 give 68 <
	 * 70, so it is vertical.
	 */
	private static final double scale = 0.68;

	private Boolean isVerticalSwipe = false;

    /**
     * Once STATE_DONE, isSettled() makes dispatchSwipe report nothing. That lasts until an
     * ACTION_UP/CANCEL arrives while state is not release-to-refresh, which sets it back to
     * STATE_OFF.
     */
    private int state = STATE_OFF;

    private static final int STATE_OFF = 100;
    private static final int STATE_PULL = 101;
    private static final int STATE_RELEASE_TO_REFRESH = 102;

    private static final int STATE_DONE = 104;

    private Context context;

    private GestureDetector gestureDetector;

    private ThreadListener callback;

    /**
     * Content range minus view height, recomputed by every edge check and by getBottomY.
     */
    private float maxScrollY;

    public ArticleView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        initGestureDetector();
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initGestureDetector();
    }

    /**
     * True while scrollY is under 170px.
     */
    private boolean isScrolledNearTop() {
        float scr = getScrollY();
        maxScrollY = computeVerticalScrollRange() - getHeight();
        return scr < SCROLL_THRESHOLD;
    }

    /**
     * swipeUp is true when the finger moved up since the last move. For example, a top start
     * (direction 1) with downY 200 and lastY 380 gives min(180, 150) = 150, so state becomes
     * release-to-refresh.
     */
    private void dispatchSwipe(boolean swipeUp) {
        int drag_d = 0;
        switch (swipeDirection) {
            case 1:
                drag_d = Math.round(Math.min(lastY - downY, drag_d_max));
                break;
            case 2:
                drag_d = Math.round(Math.min(downY - lastY, drag_d_max));
                break;
        }

        if (drag_d != 0 && isSettled() == false) {
            // A drag against the start edge gives a negative distance, which is made positive
            // here.
            drag_d = Math.abs(drag_d);
            // A top over-scroll needs the content exactly at the top and the finger moving down. A
            // bottom over-scroll needs the reverse. Anything else cancels and marks the gesture
            // done.
            if (isAtTop(0) && !swipeUp) {
                callback.onOverScrollTop(drag_d);
            } else if (isNearBottom(0) && swipeUp) {
                callback.onOverScrollBottom(drag_d);
            } else {
                callback.onOverScrollCancel();
                state = STATE_DONE;
                return;
            }


            // Because drag_d never exceeds 150, release-to-refresh is reached exactly when the
            // drag reaches the cap.
            if (state != STATE_PULL && drag_d < drag_d_max) {
                state = STATE_PULL;
            } else if (state != STATE_RELEASE_TO_REFRESH && drag_d_max <= drag_d) {
                state = STATE_RELEASE_TO_REFRESH;
            }
        }
    }

    private void initGestureDetector() {
        // The detector's return value is ignored in onTouchEvent, so taps still reach the WebView.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (callback != null) {
                    callback.onSingleTap();
                }
                return false;
            }
        });
    }

    /**
     * For example, range 3000, height 1000 and offset 60 are true from scrollY 1940.
     */
    public boolean isNearBottom(int offset) {
        float scr = getScrollY();
        maxScrollY = computeVerticalScrollRange() - getHeight();
        return scr >= (maxScrollY - offset);
    }

    public boolean isAtTop(int offset) {
        float scr = getScrollY();
        maxScrollY = computeVerticalScrollRange() - getHeight();
        return scr <= offset;
    }

    public final boolean isSettled() {
        return state == STATE_DONE;
    }

    /**
     * Scrolls to p percent of range minus height, as getScrollPercentY measures it. For example,
     * range 2000, height 500 and p = 50 gives 750.
     */
    public void scrollToPercentY(int p) {
        int i = this.computeVerticalScrollRange() - this.getHeight();
        this.scrollTo(0, i * p / 100);
    }
    
    public float getBottomY() {
    	return maxScrollY = computeVerticalScrollRange() - getHeight();
    }
    
    /**
     * For example, scrollY 750 with a bottom of 1500 gives 50. Content no taller than the view
     * makes the bottom 0: the float division then gives NaN (cast to 0) or Infinity (cast to
     * Integer.MAX_VALUE).
     */
    public int getScrollPercentY() {
    	return (int)((float)getScrollY() / getBottomY() * 100);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callback == null) return;

        // The first matching branch wins. For example, scrollY 100 on a long page reports
        // onScrolledNearTop.
        if (isNearBottom(60)) {
            callback.onScrolledNearBottom();
        } else if (isScrolledNearTop()) {
            callback.onScrolledNearTop();
        } else if (isAtTop(10)) {
            callback.onScrolledToTop();
        } else {
            callback.onScrolledMiddle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fed before the multi-pointer check, so the detector sees every event.
        gestureDetector.onTouchEvent(event);

        boolean result = false;
        int action = event.getActionMasked();

        int y = (int) event.getY();
        int x = (int) event.getX();

        // Multi-pointer events are consumed without reaching the WebView or touching the drag
        // state.
        if (event.getPointerCount() > 1) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(event);
                isDragging = true;
                downY = y;
                lastY = downY;
                lastX = x;
                // When content is shorter than the view both edges match, and the top is
                // preferred.
                if (isAtTop(2)) {
                    swipeDirection = 1;
                } else if (isNearBottom(2)) {
                    swipeDirection = 2;
                } else {
                    swipeDirection = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(event);
                if (isDragging) {
                    isDragging = false;
                    // Only a drag that reached release-to-refresh ends in a release callback, and
                    // only if the content is still at that edge.
                    if (state == STATE_RELEASE_TO_REFRESH) {
                        state = STATE_DONE;
                        lastY = 0;
                        downY = 0;
                        if (swipeDirection == 1 && isAtTop(0)) {
                            callback.onReleaseAtTop();
                        } else if (swipeDirection == 2 && isNearBottom(0)) {
                            callback.onReleaseAtBottom();
                        }
                        result = true;
                    } else {
                        state = STATE_OFF;
                        callback.onOverScrollCancel();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                result = super.onTouchEvent(event);
                float d_x = lastX - x;
                // Computed against the previous point before it is updated; a positive d_y means
                // the finger moved up.
                float d_y = lastY - y;

                if (isDragging) {
                    // A finger moving down after a bottom start drops the direction to 0, ending
                    // bottom reporting for this gesture.
                    if (swipeDirection == 2 && lastY < event.getY()) {
                        swipeDirection = 0;
                    }
                    lastY = y;
                    lastX = x;
                }

                isVerticalSwipe = Math.abs(d_x) * scale < Math.abs(d_y);

                if (isVerticalSwipe) {
                    dispatchSwipe(d_y > 0);
                }
                
                if (callback != null) {
                	// onSwipeUp needs more than 50px upward in one move and more than 500px left
                	// to the bottom. onSwipeDown needs only 50px downward.
                	if (d_y > 50 && isVerticalSwipe && !isNearBottom(500)) {
                        callback.onSwipeUp();
                	} else if (d_y < -50 && isVerticalSwipe) {
                        callback.onSwipeDown();
                	}
                }
                break;
        }
        return result;
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY,
            int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
            maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void set(ThreadListener callback) {
        this.callback = callback;
    }

    public void setScrollYDelayed(final int y) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                setScrollY(y);
            }
        };

        // The scroll is applied 300 ms later on the view's message queue. Calls are not cancelled,
        // so each pending one still applies.
        postDelayed(r, 300);
    }
}
