/*
 * Saves a canvas layer with the given bounds and alpha, calling the flagless saveLayerAlpha above
 * API 21 and passing Canvas.ALL_SAVE_FLAG otherwise, and returns the save count.
 */
package compat;

import android.graphics.Canvas;
import android.os.Build;

public class CanvasCompat {
    public interface CanvasDrawer {
        void draw(Canvas canvas);
    }

    public static int saveLayerAlphaCompat(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        if (Build.VERSION.SDK_INT > 21) {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        } else {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
        }
    }
}
