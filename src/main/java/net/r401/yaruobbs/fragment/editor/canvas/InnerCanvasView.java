/*
 * Turns two-finger pinches on the canvas into scale values passed to the callback, while
 * one-finger touches are consumed here. Multi-touch events stop both scroll views from
 * intercepting and feed a ScaleGestureDetector. Its listener amplifies each pinch step, clamps it
 * to 0.8–3.0 and reports it; this view does not scale itself. setScrollViews must run before the
 * first multi-touch event, which CanvasView does in init.
 */
package net.r401.yaruobbs.fragment.editor.canvas;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.support.Logger;

import synolin.CanvasCallback;

/**
 * InnerCanvas
 *  Holds the AA parts and reports pinch scaling to the callback.
 */
public class InnerCanvasView extends RelativeLayout {

    private CanvasCallback callback;
    private HorizontalScrollView horizontalScroll;
    private ScrollView verticalScroll;

    private ScaleGestureDetector scaleDetector;
    /**
     * Nothing in this class changes the matrix, so it keeps identity values.
     */
    private Matrix matrix = new Matrix();
    private boolean isMultiTouch = false;

    private final float maxScale = 3.0f;
    private final float minScale = 0.8f;
    /**
     * Divides the pinch change, so smaller values make each finger movement count for more.
     */
    private final float scaleSensitivity = 0.2f;

    public InnerCanvasView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init(context);
    }

    public InnerCanvasView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context);
    }

    private float getMatrixValue(int element) {

        if (matrix == null) { matrix = new Matrix(); }

        // Copies all nine values and returns the one at the given index, such as Matrix.MSCALE_Y.
        float[] mat = new float[9];
        matrix.getValues(mat);

        return mat[element];
    }

    private void init(Context context) {

        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }


    public void setScrollViews(HorizontalScrollView aHorizontal, ScrollView aVertical) {

        this.horizontalScroll = aHorizontal;
        this.verticalScroll = aVertical;
    }

    /**
    * for avoiding memory leak...
    */
    @Override
    public void onDetachedFromWindow() {
        callback = null;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {

        // Recomputed on every event; the scale listener's return value reads it.
        isMultiTouch = aEvent.getPointerCount() > 1;

        if (aEvent.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }

        // Multi-touch events go to the scale detector and are returned as not consumed;
        // single-finger events return true.
        if (isMultiTouch) {
            horizontalScroll.requestDisallowInterceptTouchEvent(true);
            verticalScroll.requestDisallowInterceptTouchEvent(true);

            scaleDetector.onTouchEvent(aEvent);

            return false;
        }

        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setCallback(CanvasCallback aCallback) {
        this.callback = aCallback;
    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =

            new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                float focusX;
                float focusY;

        @Override
        public boolean onScale(ScaleGestureDetector aDetector) {

            // With the identity matrix this reads 1.
            float currentScale = getMatrixValue(Matrix.MSCALE_Y);

            float scaleFactor = aDetector.getScaleFactor();
            float scale = aDetector.getScaleFactor();

            // The step away from 1 is divided by scaleSensitivity times currentScale: with 0.2 and
            // 1, a raw 1.1 becomes 1.5 and a raw 0.95 becomes 0.75.
            if (scaleFactor >= 1) {
                scaleFactor = ((scale - 1) / (scaleSensitivity * currentScale)) + 1;
            }
            else {
                scaleFactor = 1 - ((1 - scale) / (scaleSensitivity * currentScale));
            }

            // Multiplied back by currentScale and clamped, so the 0.75 above is reported as 0.8
            // and anything past 3.0 as 3.0.
            scaleFactor *= currentScale;

            if (scaleFactor < minScale) { scaleFactor = minScale; }
            if (scaleFactor > maxScale) { scaleFactor = maxScale; }

            Logger.logTagged("SCALE GESTURE", "QQ : " + scaleFactor);

            if (callback != null) {
                callback.onCanvasScale(scaleFactor);
            }

            // Returning true marks this step as consumed; returning false keeps the detector
            // measuring from its earlier span.
            return isMultiTouch;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector aDetector) {

            focusX = aDetector.getFocusX();
            focusY = aDetector.getFocusY();

            return super.onScaleBegin(aDetector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector aDetector) {
            super.onScaleEnd(aDetector);
        }
    };
}
