/*
 * Measures every SpaceMark spacer in a typeface and turns an integer dot count into a spacer
 * string. The constructor records the measured widths, which only getUnitWidth reads. fillSpaces
 * works from fixed dot counts instead. isBlank checks whether a single character is in a fixed
 * list of blanks.
 */
package app.priledor;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/*
 * WhitespaceLayout
 * Fills gaps in AA layout with Unicode space characters.
 * Measures each available space mark against the given font; fillSpaces
 * composes marks from an integer dot count.
 */
public class WhitespaceLayout {
    /**
     * This map is keyed by width, so marks whose spacers measure the same replace one another.
     */
    private HashMap<Float, SpaceMark> widthToDot;
    private HashMap<SpaceMark, Float> dotWidths;
    private Float unitWidth;
    static String lineBreak = "\n";

    public WhitespaceLayout(Typeface typeface, int sizePx, Context context) {
        unitWidth = (float) sizePx;
        widthToDot = new HashMap<Float, SpaceMark>();
        dotWidths = new HashMap<SpaceMark, Float>();
        for (SpaceMark unit : SpaceMark.values()) {
            widthToDot.put(TextWidth.measureMaxWidth(unit.getSpace(), typeface, sizePx), unit);
            dotWidths.put(unit, TextWidth.measureMaxWidth(unit.getSpace(), typeface, sizePx));
        }
    }

    /**
     * isBlank matches whole strings against this list, so only one listed character counts as
     * blank, not a run of them.
     */
    String[] whitespaceChars = new String[]{" ", "\u00A0", "\u2002", "\u2003", "\u2004", "\u2005", "\u2006", "\u2007", "\u2008", "\u2009", "\u200A", "\u200B", "\u3000", "\uEFEF", "\t", "\u200C"};

    public Boolean isBlank(String input) {
        // The empty string counts as blank.
        if (input.length() == 0) return true;
        for (String blank : whitespaceChars) {
            if (blank.equals(input)) return true;
        }
        return false;
    }

    public String fillSpaces(float pixelWidth) {
        // The cast truncates toward zero, so 10.9 gives 10, and anything below 1, negatives
        // included, yields an empty string.
        int remaining = (int) pixelWidth;
        StringBuilder result = new StringBuilder();

        while (remaining > 0) {
            // Every 11 dots take one dot11 mark, which falls to the default in getSpace and is a
            // full-width space.
            if (remaining >= 11) {
                result.append(SpaceMark.dot11.getSpace());
                remaining -= 11;
                continue;
            }

            SpaceMark unit = null;
            switch (remaining) {
                case 1: unit = SpaceMark.dot1; break;
                case 2: unit = SpaceMark.dot2; break;
                case 3: unit = SpaceMark.dot3; break;
                case 4: unit = SpaceMark.dot4; break;
                case 5: unit = SpaceMark.dot5; break;
                case 6: unit = SpaceMark.dot6; break;
                case 7: unit = SpaceMark.dot7; break;
                case 8: unit = SpaceMark.dot8; break;
                case 9: unit = SpaceMark.dot9; break;
                case 10: unit = SpaceMark.dot10; break;
                default: return result.toString();
            }
            result.append(unit.getSpace());
            // At most one remainder mark is added before the loop ends; e.g. 25 gives two
            // full-width spaces, then the dot3 mark.
            break;
        }

        return result.toString();
    }

    public Float getUnitWidth() {
        // dot11 has no case of its own, so this returns the measured width of a full-width space.
        return dotWidths.get(SpaceMark.dot11);
    }

    public enum SpaceMark {
        dot0(0),
        dot1(1),
        dot2(2),
        dot3(3),
        dot4(4),
        dot5(5),
        dot6(6),
        dot7(7),
        dot8(8),
        dot9(9),
        dot10(10),
        dot11(11),
        dot12(12),
        dot13(13),
        dot14(14),
        dot15(15),
        dot16(16),
        dot17(17),
        dot18(18),
        dot19(19),;

        private final int key;
        SpaceMark(int id) { key = id; }

        public String getSpace() {
            // dot11 and dot17 to dot19 have no case and take the default full-width space, and
            // dot0 and dot1 share the same spacer.
            switch (this) {
                case dot0: return "\u200A"; // hair
                case dot1: return "\u200A";
                case dot2: return "\u2009"; // thin
                case dot3: return "\u2006";
                case dot4: return "\u2005";
                case dot5: return "\u2008"; // punctuation space
                case dot6: return "\u2006\u2006";
                case dot7: return "\u2005\u2006";
                case dot8: return "\u2002"; // en space
                case dot9: return "\u2004\u2005";
                case dot10: return "\u2004\u2004";
                case dot12: return "\u2002\u2005";
                case dot13: return "\u3000\u200A"; // hair
                case dot14: return "\u3000\u2006";
                case dot15: return "\u3000\u2005";
                case dot16: return "\u3000\u2004";
                default: return "\u3000";
            }
        }
    }
}
