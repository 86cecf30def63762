/*
 * Static measurements made with a fresh anti-aliased Paint for a typeface and size, each result
 * scaled by the system scaledDensity.
 */
package app.priledor;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;

public class TextMetrics {
    @SuppressWarnings("SameParameterValue")
    static Float measureLineHeight(Typeface typeface, int size) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setAntiAlias(true);

        final float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
        final Paint.FontMetrics fm = paint.getFontMetrics();
        return (fm.descent - fm.top + fm.leading) * scaledDensity;
    }


    /**
     * Picks the line with the most chars, not the widest in pixels, and returns that line's width
     * times scaledDensity. Splitting with -1 keeps trailing empty lines.
     */
    public static float measureLongestLine(String str, Typeface typeface, float size) {
        String[] lines = str.split("\n", -1);
        String longest = "";
        for (String line: lines) {
            if (line.length() > longest.length()) {
                longest = line;
            }
        }

        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setAntiAlias(true);

        final float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return paint.measureText(longest) * scaledDensity;
    }
}
