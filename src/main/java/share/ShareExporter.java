/*
 * Renders a view into a bitmap at its natural unconstrained size and writes it as a lossless PNG
 * into DirProvider's export directory. The file name carries the current time in milliseconds, so
 * saves do not overwrite one another.
 */
package share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import storage.DirProvider;

/**
 * Saves a view as it is drawn, as a PNG in the export folder beside the AA screenshots.
 */
public class ShareExporter {

    /**
     * The view may be detached, so it is measured and laid out at its own size first. It is done
     * twice: the canvas's parts show or hide their children while they draw, and the second pass
     * lays those out as they are shown.
     */
    public static void saveImage(View view, Context context) throws FileNotFoundException {
        // UNSPECIFIED lets the view take whatever size its content wants, with no parent limit.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        Bitmap bitmap = null;
        for (int pass = 0; pass < 2; pass++) {
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // createBitmap throws on a zero width or height, so an empty view still gets a 1×1
            // bitmap.
            bitmap = Bitmap.createBitmap(Math.max(view.getMeasuredWidth(), 1),
                    Math.max(view.getMeasuredHeight(), 1), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }

        // For example, a save at millisecond 1700000000000 writes canvas_1700000000000.png.
        File file = new File(DirProvider.getExportDir(context), "canvas_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value, so 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A write or close failure is rethrown as the single exception type this method
            // declares.
            throw new FileNotFoundException(e.getMessage());
        }
        // The bitmap's pixel memory is freed once it has been written.
        bitmap.recycle();
    }
}
