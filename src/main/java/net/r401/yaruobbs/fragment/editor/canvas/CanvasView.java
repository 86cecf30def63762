/*
 * Hosts the editor canvas: a vertical and a horizontal scroll view around an InnerCanvasView sized
 * from the grid, filled with one draggable AAPartView per EditAAPart. setGrid fixes the cell size
 * in dp and the canvas size in pixels, and setViewMode picks the background and the mode given to
 * parts built afterwards. setParts rebuilds the parts from the list, and getScreenShotView builds
 * a separate copy of them in another layout with no callback. Both read the grid, mode and fonts
 * stored by earlier calls, so those calls come first.
 */
package net.r401.yaruobbs.fragment.editor.canvas;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.support.AppUtil;
import app.support.PixelConverter;

import java.util.ArrayList;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAAPart;

import synolin.CanvasCallback;

public class CanvasView extends RelativeLayout {

    private Context context;

    private ScrollView verticalScroll;
    private HorizontalScrollView horizontalScroll;
    private InnerCanvasView canvasArea;
    private ArrayList<EditAAPart> parts;

    /**
     * Cell size in dp, converted to pixels wherever a step or canvas size is needed.
     */
    private int cellWidth;
    private int cellHeight;
    private int columns;
    private int rows;
    /**
     * Canvas size in pixels, also given to each part as its drag bounds.
     */
    private int canvasWidth;
    private int canvasHeight;

    private int viewMode;

    private Typeface altTypeface;
    private int altFontSize;
    private Typeface typeface;
    private int fontSize;


    public CanvasView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        init(context);
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.context = context;
        init(context);
    }

    private void init(Context context) {

        LayoutInflater.from(context).inflate(R.layout.canvas_view, this);

        verticalScroll = findViewById(R.id.canvas_vertical_scroll);
        horizontalScroll = findViewById(R.id.canvas_horizontal_scroll);
        canvasArea = findViewById(R.id.canvas_area);
        // The inner canvas blocks these scroll views from intercepting during pinch gestures.
        canvasArea.setScrollViews(horizontalScroll, verticalScroll);
    }

    /**
     * Must run before setParts, which reads the cell and canvas sizes. For example, 20 columns of
     * 12dp give a 240dp-wide canvas.
     */
    public void setGrid(int aColumns, int aRows, int aGridWidth, int aGridHeight, CanvasCallback aCallback) {

        this.columns = aColumns;
        this.rows = aRows;
        this.cellWidth = aGridWidth;
        this.cellHeight = aGridHeight;

        canvasArea.setCallback(aCallback);

        // At density 2, 12dp is 24px, so 20 columns give 480px.
        this.canvasWidth = PixelConverter.dpToPx(cellWidth, context) * columns;
        this.canvasHeight = PixelConverter.dpToPx(cellHeight, context) * rows;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(canvasWidth, canvasHeight);
        canvasArea.setLayoutParams(params);
    }

    public void setParts(ArrayList<EditAAPart> aParts,
                         Typeface aTypeface,
                         int aFontSize,
                         Typeface aAltTypeface,
                         int aAltFontSize,
                         CanvasCallback aCallback) {

        this.parts = aParts;
        this.typeface = aTypeface;
        this.fontSize = aFontSize;
        this.altTypeface = aAltTypeface;
        this.altFontSize = aAltFontSize;

        // The drag step in px is derived from the cell sizes treated as dp values. The canvas size
        // from setGrid bounds the drag.
        int fontMargin = PixelConverter.dpToPx(altFontSize, context);
        int gridWidth = PixelConverter.dpToPx(cellWidth, context);
        int gridHeight = PixelConverter.dpToPx(cellHeight, context);
        canvasArea.removeAllViews();                       // clear OverlayParts

        float lineSpace = AppUtil.getLineSpacing(fontSize, context);

        // Each part's tag is its list index, which the callbacks report back to identify the part.
        int index = 0;
        for (EditAAPart part : parts) {

            AAPartView aaPart = new AAPartView(context);
            aaPart.setFontMargin(fontMargin);
            aaPart.setViewMode(this.viewMode);

            // Mode 0 and parts whose label contains "AA" use the main font; the others use the
            // alternate font and size.
            if (this.viewMode == 0 || part.label.contains("AA")) {
                aaPart.setAaContent(part.text, typeface, fontSize, lineSpace);
            }
            else {
                aaPart.setAaContent(part.text, altTypeface, altFontSize, lineSpace);
            }

            aaPart.setTitle(part.label, fontSize);
            aaPart.setTag(index);                               // set index
            // Runs after setTitle and setViewMode, because configure reads both.
            aaPart.configure(gridWidth, gridHeight, canvasWidth, canvasHeight, aCallback);

            canvasArea.addView(aaPart);
            // Placed after addView so the part has margin params; it is not laid out yet, so its
            // size is zero and the clamp bounds only its corner. Cell (3, 2) with a 24px step
            // starts at (72, 48).
            aaPart.setPosition(part.x * gridWidth, part.y * gridHeight);

            index++;
        }
    }

    public RelativeLayout getScreenShotView() {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; setParts must already have stored the part list.
        View outerLayout = inflater.inflate(R.layout.screen_shot_canvas, null);
        RelativeLayout screenShotCanvas = outerLayout.findViewById(R.id.screen_shot_canvas);

        int fontMargin = PixelConverter.dpToPx(altFontSize, context);
        int gridWidth = PixelConverter.dpToPx(cellWidth, context);
        int gridHeight = PixelConverter.dpToPx(cellHeight, context);

        float lineSpace = AppUtil.getLineSpacing(fontSize, context);

        int index = 0;
        for (EditAAPart part : parts) {

            AAPartView aaPart = new AAPartView(context);
            aaPart.setFontMargin(fontMargin);
            aaPart.setViewMode(this.viewMode);

            if (this.viewMode == 0 || part.label.contains("AA")) {
                aaPart.setAaContent(part.text, typeface, fontSize, lineSpace);
            }
            else {
                aaPart.setAaContent(part.text, altTypeface, altFontSize, lineSpace);
            }

            aaPart.setTitle(part.label, fontSize);
            aaPart.setTag(index);                               // set index-number for reference
            // With a null callback, drags on the copy report nothing back.
            aaPart.configure(gridWidth, gridHeight, canvasWidth, canvasHeight, null);

            screenShotCanvas.addView(aaPart);
            aaPart.setPosition(part.x * gridWidth, part.y * gridHeight);

            index++;
        }

        return screenShotCanvas;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setViewMode(int aMode) {
        // Only parts built by a later setParts or getScreenShotView take the new mode.
        this.viewMode = aMode;

        if (aMode == 1) {
            canvasArea.setBackgroundColor(getResources().getColor(R.color.true_white));
        }
        else {
            canvasArea.setBackgroundColor(getResources().getColor(R.color.gray04));
        }
    }

}
