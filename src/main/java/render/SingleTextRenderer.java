/*
 * Draws text line by line at a fixed 16-pixel size into a bitmap filled with the background color
 * and as wide as the widest line. It then rescales the bitmap so its width equals the requested
 * width, keeping the aspect ratio. render runs the layout first, so each call measures the text
 * held in params.
 */
package render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;

public class SingleTextRenderer {

  private RenderParams params;
  private float totalHeight;
  private int backgroundColor;

  private float maxLineWidth;
  private ArrayList<String> lines;
  private Paint paint;

  public SingleTextRenderer(RenderParams params, int backgroundColor) {
    this.params = params;
    this.backgroundColor = backgroundColor;

    this.lines = new ArrayList<String>();
    this.paint = new Paint() {
      {
        setTypeface(params.getTypeface());
        setColor(params.getColor());
        setTextSize(16);
        setAntiAlias(true);
      }
    };
  }

  private void resetLayout() {
    this.lines = new ArrayList<String>();
    layoutLines();
  }

  private float measureTextHeight(Paint paint) {
    return paint.getTextSize();
  }

  private int measureTextWidth(Paint paint, String text) {
    return (int) Math.ceil(paint.measureText(text));
  }

  /**
   * split drops trailing empty strings, so "a" followed by two newlines yields one line. Example:
   * a widest line of 120 px and spacing 4 give width 124, and three lines at 16 px give height 48.
   * Both are floored at 1.
   */
  private void layoutLines() {
    String[] strLines;
    strLines = params.getText().split("\n");
    for (String line : strLines) {
      maxLineWidth = Math.max(maxLineWidth, measureTextWidth(paint, line));
    }
    Collections.addAll(lines, strLines);

    maxLineWidth += params.getSpacing();
    totalHeight = measureTextHeight(paint) * strLines.length;

    maxLineWidth = Math.max(maxLineWidth, 1);
    totalHeight = Math.max(totalHeight, 1);
  }

  public RenderParams render() {
    resetLayout();

    float lineHeight = measureTextHeight(paint);

    if (params.bitmap != null) {
      params.bitmap.recycle();
    }

    // ARGB_8888 is tried first. On OutOfMemoryError, RGB_565 (half the bytes per pixel, no alpha)
    // is tried once; a second failure propagates.
    try {
      params.bitmap = Bitmap.createBitmap((int) maxLineWidth, (int) totalHeight + 2,
          Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError ex) {
      System.gc();
      params.bitmap = Bitmap.createBitmap((int) maxLineWidth, (int) totalHeight + 2,
          Bitmap.Config.RGB_565);
    }

    Canvas canvas = new Canvas(params.bitmap);
    canvas.drawColor(backgroundColor);

    // The baseline advances before each draw, so the first line's baseline sits at y = 16, one
    // line height down.
    int baseline = 0;
    for (String line : lines) {
      baseline += lineHeight;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        canvas.drawTextRun(line, 0, line.length(), 0, line.length(), 0, baseline, false,
            paint);
      } else {
        canvas.drawText(line, 0, baseline, paint);
      }
    }

    // Example: target 360 and width 124 give a factor of about 2.903, so height 48 becomes 139.
    float scaleFactor = (float) (params.getWidth()) / maxLineWidth;
    int scaledWidth = params.getWidth();
    int scaledHeight = (int) (totalHeight * scaleFactor);
    if ((scaledWidth > 0) & (scaledHeight > 0)) {
      Bitmap bmap;
      try {
        bmap = Bitmap.createScaledBitmap(params.bitmap, scaledWidth, scaledHeight, true);
        params.bitmap.recycle();
        params.bitmap = bmap;
      } catch (OutOfMemoryError e) {
        System.gc();
        bmap = Bitmap.createScaledBitmap(params.bitmap, scaledWidth, scaledHeight, false);
        params.bitmap.recycle();
        params.bitmap = bmap;
      }
    }

    params.outWidth = scaledWidth;
    params.outHeight = scaledHeight;
    // True when the natural width was narrower than the target, meaning the text was enlarged to
    // fill it.
    params.trimmed = (maxLineWidth < params.getWidth());
    return params;
  }
}
