package app.priledor;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TextWidth {
  /**
   * Returns the width of the widest line. Lines are split on WhitespaceLayout.lineBreak.
   */
  public static float measureMaxWidth(String script, Typeface font, float size) {
      String[] lines = script.split(WhitespaceLayout.lineBreak);
      float width = 0;
      for (String line : lines) {
          float w = measureLineWidth(line, font, size);
          width = Math.max(w, width);
      }
      return width;
  }

  private static float measureLineWidth(String line, Typeface font, float size) {
      String unitSpaceHalf = " ";

      Paint paint = new Paint();
      Rect bounds = new Rect();
      paint.setTypeface(font);
      paint.setTextSize(size); // px
      paint.setAntiAlias(true);
      paint.setTextAlign(Paint.Align.CENTER);

      String tail = line.replaceAll(" ", unitSpaceHalf);
      // Framed with ". " and " ." so edge spaces count; the frame width is subtracted below.
      String frame = ". " + tail + " .";

      // The count covers the line plus the four frame characters ". " and " .".
      paint.getTextBounds(frame, 0, line.length() + 4, bounds);
      // The frame's own width is measured with the same paint, so an empty line gives 0.
      Rect frameBounds = new Rect();
      paint.getTextBounds(".  .", 0, 4, frameBounds);
      return bounds.width() - frameBounds.width();
  }
}
