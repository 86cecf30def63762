/*
 * Measures each SpaceUnit spacer string in one typeface and size, then turns a pixel gap into a
 * run of those spacers. The constructor fills dotWidths, which every later call reads. AaLayout
 * uses getTwentyDotWidth to size columns, allDots to build a regex class of blanks, and
 * fillPadding to pad label characters cut at a boundary.
 */
package app.priledor;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.support.Logger;

/*
 * SpaceCalculator
 * Maps pixel widths to SpaceUnit sequences using per-font metrics.
 * Used to fill padding gaps in AA text.
 */
public class SpaceCalculator {
    /**
     * This map is keyed by measured width, so units of equal width overwrite each other and the
     * last in declaration order stays.
     */
    private HashMap<Float, SpaceUnit> widthToDot;
    private HashMap<SpaceUnit, Float> dotWidths;
    private Float padUnit;

    public SpaceCalculator(Typeface typeface, int sizePx, Context context) {
        padUnit = TextMetrics.measureLineHeight(typeface, sizePx);
        widthToDot = new HashMap<Float, SpaceUnit>();
        dotWidths = new HashMap<SpaceUnit, Float>();
        for (SpaceUnit unit : SpaceUnit.values()) {
            widthToDot.put(TextMetrics.measureLongestLine(unit.getSpacer(), typeface, sizePx), unit);
            dotWidths.put(unit, TextMetrics.measureLongestLine(unit.getSpacer(), typeface, sizePx));
        }
    }

    enum SpaceUnit {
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
        dot20(20);

        private final int key;
        SpaceUnit(int id) { key = id; }

        /**
         * AaLayout places this result inside a regex character class, so every spacer must be a
         * plain character with no special meaning there.
         */
        public static String allDots() {
            StringBuilder sb = new StringBuilder();
            for (SpaceUnit unit : values()) sb.append(unit.getSpacer());
            return sb.toString();
        }

        public String getSpacer() {
            switch (this) {
                case dot1:  return "\u2009";
                case dot2:  return "\u2006";
                case dot3:  return "\u2005";
                case dot4:  return "\u2009\u2006";
                case dot5:  return "\u2004";
                case dot6:  return "\u2006\u2009\u2009";
                case dot7:  return "\u2009\u2004";
                case dot8:  return "\u2002";
                case dot9:  return "\u2007";
                case dot10: return "\u2005\u2004";
                case dot20: return "\u3000";
                default:    return "\u3000";
            }
        }
    }

    public Float getOneDotWidth() { return dotWidths.get(SpaceUnit.dot1); }
    public Float getTwentyDotWidth() { return dotWidths.get(SpaceUnit.dot20); }

    public String fillPadding(float padValue) {
        List<SpaceUnit> units = Arrays.asList(SpaceUnit.values());
        // widest units first, so the first one that fits is taken
        Collections.reverse(units);
        Logger.logTagged("PCP", "PAD WIDTH:" + padValue);
        StringBuilder result = new StringBuilder();

        while (padValue > 0.0F) {
            float unitStep = 0f;

            // Gaps wider than a full-width space take one at a time; e.g. 100 px with a 48 px
            // dot20 takes two and leaves 4 px.
            if (padValue > getTwentyDotWidth()) {
                result.append(SpaceUnit.dot20.getSpacer());
                unitStep = dotWidths.get(SpaceUnit.dot20);
            } else if (padValue > getOneDotWidth()) {
                // Units are tried in reversed declaration order, not sorted by measured width, and
                // the first unit that fits is taken. dot1 always qualifies here, since padValue
                // exceeds its width.
                for (SpaceUnit unit : units) {
                    if (dotWidths.get(unit) <= padValue) {
                        result.append(unit.getSpacer());
                        unitStep = dotWidths.get(unit);
                        break;
                    }
                }
            } else {
                // A leftover no wider than dot1 ends the loop, and it rounds up to one dot1 only
                // above 70%. E.g. with a 2 px dot1, 1.5 px adds one and 1.2 px adds none.
                if (padValue > (getOneDotWidth() * 0.7)) {
                    result.append(SpaceUnit.dot1.getSpacer());
                }
                padValue = 0F;
                continue;
            }

            padValue -= unitStep;
        }

        return result.toString();
    }
}
