/*
 * Checks that SpaceCalculator.fillPadding turns a pixel width into a run of space characters that
 * measures that width in the same typeface and size. Both tests measure the result with
 * TextMetrics.measureLongestLine and allow an error of one getOneDotWidth().
 */
package app.priledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.settings.FontType;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpaceCalculatorTest {

    @Test
    public void fillsAPixelWidthWithSpacesOfThatWidth() {
        Context context = RuntimeEnvironment.getApplication();
        Typeface typeface = FontType.SAITAMAAR.loadTypeface(context);
        SpaceCalculator calculator = new SpaceCalculator(typeface, 16, context);

        String spaces = calculator.fillPadding(100f);

        // Only the spaces from U+2002 to U+200A and the ideographic space U+3000 may appear, so
        // nothing visible pads the width.
        assertTrue(spaces.matches("[\u2002-\u200a\u3000]+"));
        assertEquals(100f, TextMetrics.measureLongestLine(spaces, typeface, 16), calculator.getOneDotWidth());
    }

    @Test
    public void fillsAWidthNarrowerThanAFullWidthSpace() {
        Context context = RuntimeEnvironment.getApplication();
        Typeface typeface = FontType.SAITAMAAR.loadTypeface(context);
        SpaceCalculator calculator = new SpaceCalculator(typeface, 16, context);
        // The target is half of getTwentyDotWidth(), checked with the same one-dot tolerance as
        // the 100-pixel case.
        float width = calculator.getTwentyDotWidth() / 2;

        String spaces = calculator.fillPadding(width);

        assertEquals(width, TextMetrics.measureLongestLine(spaces, typeface, 16), calculator.getOneDotWidth());
    }
}
