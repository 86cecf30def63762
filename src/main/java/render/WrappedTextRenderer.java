/*
 * Renders text into a bitmap in one of two modes. Wrap mode breaks each line to fit the requested
 * width and draws at the medium size with extra line spacing. Plain mode draws whole lines at the
 * base size; computeBounds then picks a large or medium output size and the bitmap is rescaled to
 * it. Reply references and URL-like runs are redrawn in blue over each line. render runs layout,
 * allocation, drawing and scaling in that order.
 */
package render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WrappedTextRenderer {

  private final RenderParams params;
  private float scaledHeight;
  private float scaledWidth;
  private int pageIndex;

  private float contentWidth;
  private ArrayList<String> lines;
  private float heightSmall;
  /**
   * The base paints use the spacing value as their text size; in wrap mode they are replaced by
   * the medium paints below.
   */
  private Paint textPaint;
  private Paint linkPaint;
  private float heightMedium;
  private float heightLarge;
  private float contentWidthLarge;
  private float contentWidthMedium;
  private Paint textPaintMedium;
  private Paint textPaintLarge;
  private Paint linkPaintMedium;

  public WrappedTextRenderer(RenderParams params, int pageIndex) {
    this.params = params;
    this.pageIndex = pageIndex;

    this.lines = new ArrayList();
    this.textPaint = new Paint() {
      {
        setTypeface(params.getTypeface());
        setColor(params.getColor());
        setTextSize(params.getSpacing());
        setAntiAlias(true);
      }
    };
    this.linkPaint = new Paint() {
      {
        setTypeface(params.getTypeface());
        setColor(Color.BLUE);
        setTextSize(params.getSpacing());
        setAntiAlias(true);
      }
    };
    this.textPaintMedium = new Paint() {
      {
        setTypeface(params.getTypeface());
        setColor(params.getColor());
        setTextSize(params.getSizeMedium());
        setAntiAlias(true);
      }
    };
    this.textPaintLarge = new Paint() {
      {
        setTypeface(params.getTypeface());
        setColor(params.getColor());
        setTextSize(params.getSizeLarge());
        setAntiAlias(true);
      }
    };
    this.linkPaintMedium = new Paint() {
      {
        setTypeface(params.getTypeface());
        setColor(Color.BLUE);
        setTextSize(params.getSizeMedium());
        setAntiAlias(true);
      }
    };

    // Swapping here keeps drawing, line height and breakText measurement at one size in wrap mode,
    // so wrapped lines fit as measured.
    if (params.getWrapText()) {
      this.textPaint = this.textPaintMedium;
      this.linkPaint = this.linkPaintMedium;
    }
  }

  private void layoutLines() {
    this.lines = new ArrayList<String>();

    if (this.params.getWrapText()) {
      this.layoutWrapped();
    } else {
      this.layoutPlain();
    }
  }

  /**
   * With spacing, the height is stretched by 1.26, e.g. a 20 px size gives 25.2 px per line.
   */
  private float measureLineHeight(Paint paint, boolean spacing) {
    float height = paint.getTextSize();
    if (spacing) {
      height *= 1.26F;
    }
    return height;
  }

  private int measureTextWidth(Paint paint, String text) {
    return (int) Math.ceil(paint.measureText(text));
  }

  /**
   * Measures each line at the base, medium and large sizes; when a size equals the base size, the
   * base width is reused instead of remeasured.
   */
  private void layoutPlain() {
    String[] strLines;
    strLines = params.getText().split("\n");
    for (String line : strLines) {
      contentWidth = Math.max(contentWidth, measureTextWidth(textPaint, line));
      contentWidthMedium = (params.getSizeMedium() != params.getSpacing()) ? Math
          .max(contentWidthMedium, measureTextWidth(textPaintMedium, line)) : contentWidth;
      contentWidthLarge = (params.getSizeLarge() != params.getSpacing()) ? Math
          .max(contentWidthLarge, measureTextWidth(textPaintLarge, line)) : contentWidth;
    }
    Collections.addAll(lines, strLines);

    // Add some padding
    contentWidth += params.getSpacing() * 3;
    // Each width gets three times its own size as padding, e.g. a widest line of 200 at size 12
    // becomes 236.
    contentWidthMedium += params.getSizeMedium() * 3;
    contentWidthLarge += params.getSizeLarge() * 3;

    // Up the line count by one due to end padding
    float lineHeight = measureLineHeight(textPaint, false);
    float lineHeightMedium = measureLineHeight(textPaintMedium, false);
    float lineHeightLarge = measureLineHeight(textPaintLarge, false);
    heightSmall = lineHeight * (strLines.length + 1);
    heightMedium = lineHeightMedium * (strLines.length + 1);
    heightLarge = lineHeightLarge * (strLines.length + 1);
  }

  private void layoutWrapped() {
    double bottomPad = 0.5;
    float lineHeight = measureLineHeight(textPaintMedium, true);

    String[] strLines = params.getText().split("\n");
    int lineCount = 0;
    for (String line : strLines) {
      int charFrom = 0;
      int lineLength = line.length();
      while (charFrom < lineLength) {
        // breakText counts how many characters fit, measuring forward, within the width minus half
        // the medium size, e.g. 400 - 20/2 = 390 px.
        int charCount = textPaintMedium.breakText(line, charFrom, line.length(), true,
            params.getWidth() - (params.getSizeMedium() / 2), null);
        // Zero means nothing fits. Breaking out drops the rest of this line and keeps a
        // non-advancing charFrom from stalling the loop.
        if (charCount == 0) {
          break;
        }
        lines.add(line.substring(charFrom, charFrom + charCount));
        ++lineCount;
        charFrom += charCount;
      }
      // Empty lines skip the while loop, so they are added here to keep blank rows.
      if (line.length() == 0) {
        lines.add("");
        ++lineCount;
      }
    }

    // Don't pad
    contentWidth = params.getWidth();
    contentWidthMedium = params.getWidth();
    contentWidthLarge = params.getWidth();

    // Also add half a row of padding below
    float padVal = (lineCount * lineHeight) + (int) (lineHeight * bottomPad);
    heightSmall = padVal;
    heightMedium = padVal;
    heightLarge = padVal;
  }

  /**
   * Example, plain mode, target 360: large width 500 overflows and medium 420 also overflows. The
   * factor is then 360/420 ≈ 0.857, giving width 360 and 0.857 times the medium height. In wrap
   * mode all widths equal the target, so the first branch applies.
   */
  private void computeBounds() {
    // Use the large layout if it fits, else the medium one, scaled down if it overflows the width.
    if (contentWidthLarge <= params.getWidth()) {
      scaledWidth = contentWidthLarge;
      scaledHeight = heightLarge;
    } else if (contentWidthMedium > params.getWidth()) {
      float dWidth = 1 / (contentWidthMedium / (float) params.getWidth());
      scaledHeight = dWidth * heightMedium;
      scaledWidth = dWidth * contentWidthMedium;
    } else {
      scaledWidth = contentWidthMedium;
      scaledHeight = heightMedium;
    }
  }

  /**
   * Each match's x offset is the summed measured width of all text before it on the line. The link
   * paint has the same size as the text paint in both modes, so the blue run lands on the text
   * already drawn.
   */
  private void drawMatches(Canvas canvas, String line, int x, int y, Paint paint, String pattern) {
    Matcher matcher = Pattern.compile(pattern).matcher(line);
    int lastEndPosition = 0;
    int matchPrefixWidth = 0;
    while (matcher.find()) {
      int startPosition = matcher.start();
      int endPosition = matcher.end();
      String prefix = line.substring(lastEndPosition, startPosition);
      matchPrefixWidth += measureTextWidth(paint, prefix);
      String m = line.substring(startPosition, endPosition);
      paint.setColor(Color.BLUE);
      canvas.drawText(m, x + matchPrefixWidth, y, paint);
      matchPrefixWidth += measureTextWidth(paint, m);
      lastEndPosition = endPosition;
    }
  }

  public RenderParams render() {
    layoutLines();
    // Wrap mode uses the 1.26 spacing, matching the row height layoutWrapped counted; plain mode
    // uses the bare size, as layoutPlain did.
    float lineHeight = measureLineHeight(textPaint, params.getWrapText());

    // Safety minimums in the case of empty text.
    if (heightSmall < 1) {
      // Floors of 100 px height and 400 px width keep createBitmap from getting a zero size.
      heightSmall = 100;
    }
    if (contentWidth < 1) {
      contentWidth = 400;
    }

    if (params.bitmap != null) {
      params.bitmap.recycle();
    }

    float drawScale = 1f;
    try {
      params.bitmap = Bitmap
          .createBitmap((int) contentWidth, (int) heightSmall, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError ex) {
      System.gc();

      // Fallback is 30% per side in RGB_565, about 4.5% of the memory; the text is drawn scaled to it.
      params.bitmap = Bitmap
          .createBitmap((int) (contentWidth * 0.3), (int) (heightSmall * 0.3), Bitmap.Config.RGB_565);
      drawScale = 0.3f;
    }

    Canvas canvas = new Canvas(params.bitmap);
    // Scaling the canvas lets all drawing below use full-size coordinates, whether or not the 30%
    // fallback bitmap was allocated.
    canvas.scale(drawScale, drawScale);

    int leftPos;
    // Wrap mode insets by half the medium size, the same margin breakText kept free; plain mode
    // insets by the full medium size.
    leftPos = params.getWrapText() ? ((int) params.getSizeMedium()) / 2 : (int) params.getSizeMedium();

    int baseline = 0;
    for (String line : lines) {
      baseline += lineHeight;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        canvas.drawTextRun(line, 0, line.length(), 0, line.length(), leftPos, baseline, false,
            textPaint);
      } else {
        canvas.drawText(line, leftPos, baseline, textPaint);
      }
      // The first pattern marks >> followed by digits; the second marks URL-like runs that end at
      // a space or '#'.
      drawMatches(canvas, line, leftPos, baseline, linkPaint, ">>([0-9]+)");
      drawMatches(canvas, line, leftPos, baseline, linkPaint, "(ttp?://[^ #]+)");
    }

    computeBounds();
    // Wrapped output is not rescaled because its width already equals the target; zero sizes skip
    // scaling.
    if (!params.getWrapText() && (scaledWidth != 0) && (scaledHeight != 0)) {
      Bitmap bmap;
      try {
        bmap = Bitmap
            .createScaledBitmap(params.bitmap, (int) scaledWidth, (int) scaledHeight, true);
        params.bitmap.recycle();
        params.bitmap = bmap;
      } catch (OutOfMemoryError e) {
        System.gc();

        bmap = Bitmap
            .createScaledBitmap(params.bitmap, (int) (scaledWidth * 0.3), (int) (scaledHeight * 0.3), true);
        params.bitmap.recycle();
        params.bitmap = bmap;
      }
    }

    params.outWidth = (int) scaledWidth;
    params.outHeight = (int) scaledHeight;
    // Trimmed means narrower than the target, e.g. a large width of 300 for a target of 360.
    params.trimmed = (scaledWidth < params.getWidth());
    return params;
  }
}
