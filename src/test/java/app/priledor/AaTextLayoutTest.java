/*
 * Checks that a layout merges several placed text parts into one block of text. Robolectric's
 * native graphics mode is on, so fonts are really loaded and measured. Each test builds parts with
 * the part helper and renders them. It then compares either the exact merged string or a measured
 * width against the width of a space.
 */
package app.priledor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.settings.FontType;
import net.r401.yaruobbs.data.model.EditAAPart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AaTextLayoutTest {

    /**
     * The second argument goes into x and the third into y. The first test reads x as full-width
     * spaces across and y as lines down, so part("cd", 2, 1) lands two spaces in on the second
     * line.
     */
    private static EditAAPart part(String text, int rows, int cols) {
        EditAAPart part = new EditAAPart();
        part.text = text;
        part.x = rows;
        part.y = cols;
        return part;
    }

    @Test
    public void twoPlacedPartsMergeIntoOneText() {
        Context context = RuntimeEnvironment.getApplication();
        AaTextLayout layout = new AaTextLayout(FontType.SAITAMAAR.loadTypeface(context), 12, context);

        // the second part sits one line down, two full-width spaces in
        String merged = layout.render(90, 40, new ArrayList<>(Arrays.asList(part("ab", 0, 0), part("cd", 2, 1))));

        // Every line, the last included, ends in a newline, and the gap before "cd" is made only
        // of U+3000 ideographic spaces.
        assertEquals("ab\n\u3000\u3000cd\n", merged);
    }

    @Test
    public void aLabelCharacterCutByAPartsLeftEdgeLeavesItsWidthAsSpace() {
        Context context = RuntimeEnvironment.getApplication();
        Typeface mono = FontType.fromFileName("monapo.ttf").loadTypeface(context);
        AaLayout layout = new AaLayout(mono, 16, context);

        // the "あ" of the first part spans the edge one full-width space in, where "x" goes
        String merged = layout.render(4, 1, new ArrayList<>(Arrays.asList(part("aあ", 0, 0), part("x", 1, 0))));

        // Everything left of "x" should measure one full-width space, within one dot's width. The
        // "a" and the cut "あ" must come out as blanks filling the same width rather than shifting
        // "x".
        String beforeX = merged.substring(0, merged.indexOf('x'));
        assertEquals(TextMetrics.measureLongestLine("\u3000", mono, 48), TextMetrics.measureLongestLine(beforeX, mono, 48),
                new SpaceCalculator(mono, 48, context).getOneDotWidth());
    }
}
