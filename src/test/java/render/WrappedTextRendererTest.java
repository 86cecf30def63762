/*
 * Checks that AAImageView, given RenderParams for a single unwrapped line, scales text wider than
 * the 200 px target down to that width.
 */
package render;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.r401.yaruobbs.view.AAImage.AAImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WrappedTextRendererTest {

    @Test
    public void unwrappedTextWiderThanTheTargetIsScaledDownToIt() {
        AAImageView view = new AAImageView(RuntimeEnvironment.getApplication(), null);
        // Twenty monospace characters at size 20 are wider than the 200 px target.
        view.setAAImageData(new RenderParams(1, "abcdefghijklmnopqrst", 200, 20f, 40f, 20f,
                Typeface.MONOSPACE, Color.BLACK, false));

        Bitmap bitmap = view.getBitmap();

        // Between 150 and 200 px wide: the text was scaled to fit, neither left at full width nor
        // shrunk far below the target.
        assertTrue("width " + bitmap.getWidth(), bitmap.getWidth() <= 200 && bitmap.getWidth() > 150);
    }
}
