package app.priledor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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

    private static EditAAPart part(String text, int rows, int cols) {
        EditAAPart part = new EditAAPart();
        part.text = text;
        part.rows = rows;
        part.cols = cols;
        return part;
    }

    @Test
    public void twoPlacedPartsMergeIntoOneText() {
        Context context = RuntimeEnvironment.getApplication();
        AaTextLayout layout = new AaTextLayout(FontType.SAITAMAAR.loadTypeface(context), 12, context);

        // the second part sits one line down, two full-width spaces in
        String merged = layout.render(90, 40, new ArrayList<>(Arrays.asList(part("ab", 0, 0), part("cd", 2, 1))));

        assertEquals("ab\n\u3000\u3000cd\n", merged);
    }
}
