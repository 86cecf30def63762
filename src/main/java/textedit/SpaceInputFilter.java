/*
 * Input filter that marks a single whitespace character as it is typed. It returns a copy of the
 * inserted text carrying the same spans SpaceHighlighter uses. Returning null tells the view to
 * accept the input unchanged.
 */
package textedit;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;

public class SpaceInputFilter implements InputFilter {

    private final boolean highlightIdeographic;
    private final boolean highlightAsciiSpace;
    private final boolean highlightEnSpace;

    public SpaceInputFilter(boolean ideographic, boolean asciiSpace, boolean enSpace) {
        this.highlightIdeographic = ideographic;
        this.highlightAsciiSpace = asciiSpace;
        this.highlightEnSpace = enSpace;
    }

    @Override
    public CharSequence filter(
            CharSequence source,
            int sourceStart,
            int sourceEnd,
            Spanned target,
            int targetStart,
            int targetEnd) {

            Spannable spannable = Spannable.Factory.getInstance().newSpannable(source);
            final String sourceString = source.toString();

            // The switch compares the whole inserted text, so pasted or multi-character input
            // matches no case and passes unmarked.
            switch (sourceString) {

                // 直前も半角スペースなら赤
                case " ":

                    // Looks at the character just before the insertion point in the existing text.
                    // Typing a space after "a " turns the new space red, whether or not ASCII
                    // highlighting is on.
                    if (targetStart > 0
                            && target.subSequence(targetStart - 1, targetStart).toString().equals(" "))
                        return SpaceHighlighter.applyRedBackground(spannable, 0, 1);

                    if(highlightAsciiSpace)
                        return SpaceHighlighter.applyPinkBackground(spannable, 0, 1);

                    break;

                // Thin
                case "\u2006":
                case "\u2008":
                case "\u2002":
                case "\u2003":
                case "\u2007":
                case "\u2005":
                case "\u2004":
                case "\u2009":
                case "\u200a":
                case "\u200b":
                    // Each case returns only when its flag is set; otherwise the break falls
                    // through to null.
                    if (highlightEnSpace)
                        return SpaceHighlighter.applyGreenBackground(spannable, 0, 1);
                    break;
                // 全角スペース
                case "　":

                    if (highlightIdeographic)
                        return SpaceHighlighter.applyUnderlinedGreen(spannable, 0, 1);

                    break;
            }

        // それ以外の場合はデフォルトのまま入力OK
        return null;
    }
}
