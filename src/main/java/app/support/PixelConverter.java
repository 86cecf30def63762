/*
 * Converts between dp and pixels using only the display density, and reads the default display's
 * size in pixels from an Activity's window manager. Every conversion rounds to whole pixels or
 * whole dp.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

/**
 * Converts between dp and pixels, and reads the size of the screen.
 */
public final class PixelConverter {

    /**
     * dp to whole pixels, rounded.
     */
    public static int dpToPx(float dp, Context context) {
        // At density 1.5, 7 dp gives 10.5, which rounds to 11 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Same as dpToPx.
     */
    public static int toPixels(float dp, Context context) {
        return dpToPx(dp, context);
    }

    /**
     * Pixels to whole dp, rounded.
     */
    public static int pxToDp(float px, Context context) {
        // At density 3.0, 100 px gives 33.33, which rounds to 33 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The full size of the display in pixels, system bars included.
     */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // getRealSize reports the physical display without subtracting any system decoration.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * The size of the display that the app may use, in pixels.
     */
    public static Point getDisplaySize(Activity activity) {
        Point size = new Point();
        // getSize leaves out the areas the system keeps for itself, such as a navigation bar, so
        // it can be smaller than getScreenSize.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
