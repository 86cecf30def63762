/*
 * Computes a start delay for each view in a visibility transition so that views slide in or out
 * one after another from the side named by the gravity. For each view, getStartDelay takes its
 * captured position and the scene root's on-screen bounds, then turns them into a distance with
 * computeDistance. It divides that by the scene's width or height from getSideLength and scales
 * the result by the transition duration over speed. Appearing views get a positive delay and
 * disappearing views a negative one.
 */
package app.transition;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;
import androidx.transition.VisibilityPropagation;

public class SlideTransition extends VisibilityPropagation {
    /**
     * Divisor of the delay: with the default 3, a view one full side length away waits a third of
     * the duration.
     */
    private float speed = 3;
    private int gravity = Gravity.BOTTOM;

    private int computeDistance(View view,
                                int viewX,
                                int viewY,
                                int epicenterX,
                                int epicenterY,
                                int sceneLeft,
                                int sceneTop,
                                int sceneRight,
                                int sceneBottom) {
        int distance = 0;
        // Works on a local copy so that resolving START or END for one view never overwrites the
        // configured gravity.
        int gravity = this.gravity;
        if (gravity == Gravity.START) {
            // START and END are resolved against the scene root's layout direction, so START means
            // RIGHT in a right-to-left layout.
            gravity = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL ? Gravity.RIGHT : Gravity.LEFT;
        } else if (gravity == Gravity.END) {
            gravity = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL ? Gravity.LEFT : Gravity.RIGHT;
        }

        switch (gravity) {
            case Gravity.LEFT: {
                // Distance from the opposite edge plus the offset from the epicenter on the other
                // axis. Example: scene x 0..1000, view at x 200 level with the epicenter gives
                // 800.
                distance = sceneRight - viewX + Math.abs(epicenterY - viewY);
                break;
            }
            case Gravity.TOP: {
                distance = sceneBottom - viewY + Math.abs(epicenterX - viewX);
                break;
            }
            case Gravity.RIGHT: {
                distance = viewX - sceneLeft + Math.abs(epicenterY - viewY);
                break;
            }
            case Gravity.BOTTOM: {
                distance = viewY - sceneTop + Math.abs(epicenterX - viewX);
                break;
            }
        }

        // Any gravity not matched above, such as CENTER, leaves the distance at 0, so every view
        // starts with no delay.
        return distance;
    }

    /**
     * Horizontal gravities, START and END included, measure against the width and all others
     * against the height, matching the axis used in computeDistance.
     */
    private int getSideLength(ViewGroup sceneRoot) {
        return (gravity == Gravity.LEFT
                || gravity == Gravity.RIGHT
                || gravity == Gravity.START
                || gravity == Gravity.END)
                ? sceneRoot.getWidth()
                : sceneRoot.getHeight();
    }

    @Override
    public long getStartDelay(ViewGroup sceneRoot,
                              Transition transition,
                              TransitionValues startValues,
                              TransitionValues endValues) {
        // With no captured values on either side there is no view position to measure, so no
        // delay.
        if (startValues == null && endValues == null) {
            return 0;
        }
        int direction;
        TransitionValues values;
        // Taken as disappearing when there are no end values or the view was visible at the start;
        // it then uses the start position and a negative direction.
        if (endValues == null || getViewVisibility(startValues) == View.VISIBLE) {
            direction = -1;
            values = startValues;
        } else {
            direction = 1;
            values = endValues;
        }

        int viewPosX = getViewX(values);
        int viewPosY = getViewY(values);

        final int[] loc = new int[2];
        sceneRoot.getLocationOnScreen(loc);
        // Scene bounds in screen coordinates, shifted by the root's translation, so they share a
        // coordinate space with the view position.
        int left = loc[0] + Math.round(sceneRoot.getTranslationX());
        int top = loc[1] + Math.round(sceneRoot.getTranslationY());
        int right = left + sceneRoot.getWidth();
        int bottom = top + sceneRoot.getHeight();

        int epicenterX;
        int epicenterY;

        Rect epicenter = transition.getEpicenter();
        if (epicenter != null) {
            epicenterX = epicenter.centerX();
            epicenterY = epicenter.centerY();
        } else {
            // Without an epicenter on the transition, the centre of the scene bounds is used.
            epicenterX = (left + right) / 2;
            epicenterY = (top + bottom) / 2;
        }

        float fraction = (float) computeDistance(sceneRoot, viewPosX, viewPosY,
                epicenterX, epicenterY, left, top, right, bottom) / getSideLength(sceneRoot);

        long duration = transition.getDuration();
        // A negative duration means none was set, so 300 ms is assumed.
        if (duration < 0) {
            duration = 300;
        }

        // Example: duration 300, direction 1, speed 3 and fraction 0.8 give 300 / 3 × 0.8 = 80 ms;
        // a disappearing view gets -80.
        return Math.round((duration * direction / speed * fraction));
    }

    /**
     * Any gravity value is accepted; values outside LEFT, TOP, RIGHT, BOTTOM, START and END give
     * every view zero delay.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

}
