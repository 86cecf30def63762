/*
 * Custom view that shows an ASCII-art image as a bitmap drawn at its top-left corner. setImage
 * takes an already rendered bitmap and sizes the view from it. setAAImageData stores raw render
 * parameters and marks them for rebuilding. buildImage then renders them with WrappedTextRenderer,
 * shrinks oversized results and requests a new layout, and onMeasure sizes the view from the
 * stored image size.
 */
package net.r401.yaruobbs.view.AAImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import render.RenderParams;
import render.WrappedTextRenderer;

import net.r401.yaruobbs.R;

public class AAImageView extends View {

    private final Context context;

    public boolean scaled = false;
    /**
     * Set by setAAImageData and cleared by buildImage.
     */
    private boolean needsRebuild=true;

    private RenderParams imageData;
    private int imageWidth, imageHeight;

    private int primaryColor;

    /**
     * Counts the onDraw calls that had image data.
     */
    public int drawCount = 0;

    public AAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    private void buildImage() {
        WrappedTextRenderer renderer = new WrappedTextRenderer(
                imageData,
                imageData.index);

        // Replaces the stored params with the renderer's result, so the bitmap and output size
        // read below come from the rendered output.
        imageData = renderer.render();

        scaleIfLarge();
        imageHeight = imageData.outHeight;
        imageWidth = imageData.outWidth;
        // Mirrors the renderer's trimmed flag, not the shrink done in scaleIfLarge.
        scaled = imageData.trimmed;
        needsRebuild = false;

        requestLayout();
    }

    private void scaleIfLarge() {
        final int BITMAP_WARNING_SIZE = 40000000; // pixel count above which the bitmap is scaled down

        // Compares the pixel count and cuts each side to 40%, so 8000x6000 (48,000,000) becomes
        // 3200x2400; the output size shrinks the same way, truncated to int by the compound
        // assignment.
        if (imageData.bitmap.getWidth() * imageData.bitmap.getHeight() > BITMAP_WARNING_SIZE) {
            imageData.bitmap = Bitmap.createScaledBitmap(
                    imageData.bitmap,
                    (int) (imageData.bitmap.getWidth() * 0.4),
                    (int)(imageData.bitmap.getHeight() * 0.4),
                    true);

            imageData.outWidth *= 0.4;
            imageData.outHeight *= 0.4;
        }
    }

    public Bitmap getBitmap() {
        // Renders again on every call.
        buildImage();
        return imageData.bitmap;
    }

    public void setImage(RenderParams data) {
        imageData = data;

        imageWidth = imageData.bitmap.getWidth();
        imageHeight = imageData.bitmap.getHeight();

        requestLayout();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (imageData == null)
            return;

        // Rendering happens only when a rebuild is pending and no bitmap exists yet; otherwise the
        // current bitmap is drawn, and a pass that renders draws nothing itself.
        if (needsRebuild && imageData.bitmap == null) {
            buildImage();
        } else {
            canvas.drawBitmap(imageData.bitmap, 0f, 0f, null);
        }

        drawCount++;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    /*
    MeasureSpec: int{mode(upper):dimen(lower)}
    */

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = imageWidth;  // Set our default dimen, as the child image dimens
        // The height always comes from the image plus one pixel; heightMeasureSpec is not
        // consulted.
        int h = imageHeight + 1; // image height + 1

        // Get our measurement from parameters
        final int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int wSize = View.MeasureSpec.getSize(widthMeasureSpec);

        // An exact width spec wins, AT_MOST caps the image width, and UNSPECIFIED keeps the image
        // width.
        if (wMode == View.MeasureSpec.EXACTLY) {
            w = wSize;
        } else if (wMode == View.MeasureSpec.AT_MOST) {
            w = Math.min(w, wSize);
        }

        setMeasuredDimension(w, h);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }


    public void setAAImageData(RenderParams data) {
        imageData = data;
        needsRebuild = true;
    }
}
