/*
 * Renders multiline text into a bitmap sized to its widest line and its line count, with an
 * 8-pixel margin on every side. It then writes the bitmap as a PNG into the export folder. The
 * bitmap is recycled after compressing. An IOException on close is rethrown as
 * FileNotFoundException, the one checked exception save declares.
 */
package app.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.support.AppUtil;
import storage.DirProvider;

/**
 * Draws an AA as black text on white and saves it as a PNG in the export folder.
 */
public final class ScreenshotSaver {

    /**
     * fontSize is in sp, as in the lists. The file is named after the current time.
     */
    public static void save(String text, Typeface typeface, int fontSize, Context context) throws FileNotFoundException {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(Color.BLACK);
        paint.setTextSize(AppUtil.toEmSize(fontSize, context));

        String[] lines = text.split("\n");
        float lineHeight = paint.getFontSpacing();
        // Starts at 1, so empty text still yields a bitmap of positive width.
        float width = 1;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        // Example: a widest line of 100.4 px and 3 lines at 20 px spacing give a 117 by 76 bitmap.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width) + 16, (int) Math.ceil(lineHeight * lines.length) + 16, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < lines.length; i++) {
            // drawText places text by its baseline. Subtracting the negative ascent puts the top
            // of line i at 8 plus i line heights.
            canvas.drawText(lines[i], 8, 8 + lineHeight * i - paint.ascent(), paint);
        }

        File file = new File(DirProvider.getExportDir(context), "aa_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        try {
            out.close();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
