/*
 * Carries one render job. Inputs are fixed at construction and read through getters, and public
 * output fields (bitmap, sizes, trimmed) are filled in by the renderers and returned on the same
 * object.
 */
package render;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public class RenderParams {

  public int index;
  /**
   * A renderer recycles any bitmap already here before making a new one, so rendering a reused
   * RenderParams invalidates its previous bitmap.
   */
  public Bitmap bitmap;
  public boolean trimmed;
  public int outHeight;
  public int outWidth;

  private String text;
  private int color;
  private int width;
  private Typeface typeface;
  private float sizeMedium;
  private float sizeLarge;
  /**
   * WrappedTextRenderer uses this value as its base text size; SingleTextRenderer adds it to the
   * measured width as padding.
   */
  private float spacing;
  private boolean wrapText;

  public RenderParams(int index, String text, int width, float sizeMedium, float sizeLarge,
      float spacing, Typeface typeface, int textColor, boolean wrapText) {
    this.index = index;
    this.text = text;
    this.width = width;
    this.sizeMedium = sizeMedium;
    this.sizeLarge = sizeLarge;
    this.spacing = spacing;
    this.typeface = typeface;
    this.color = textColor;
    this.wrapText = wrapText;
  }

  public int getColor() {
    return color;
  }

  public float getSpacing() {
    return spacing;
  }

  public float getSizeLarge() {
    return sizeLarge;
  }

  public float getSizeMedium() {
    return sizeMedium;
  }

  public String getText() {
    return text;
  }

  public Typeface getTypeface() {
    return typeface;
  }

  public int getWidth() {
    return width;
  }

  public boolean getWrapText() {
    return wrapText;
  }
}
