/*
 * Shows one AA part on the editor canvas as a draggable box with a title. It draws either a
 * pre-rendered bitmap with blue outlines (any mode other than 1) or live text inside a white or
 * rounded gray frame (mode 1). setAaContent prepares both the bitmap and the text, and setTitle
 * sets the label that configure and dispatchDraw check for "AA". configure stores the grid step,
 * the bounds and the callback. Dragging snaps the margins to the grid, setPosition clamps them
 * inside the bounds, and the callback gets the part's Integer tag with its position in grid cells.
 */
package net.r401.yaruobbs.fragment.editor.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import synolin.CanvasCallback;

import app.priledor.TextWidth;

import net.r401.yaruobbs.R;

import render.RenderParams;
import render.SingleTextRenderer;

/**
 * An AA Part Overlay View
 *   Displays :
 *     - AA Title / Pre Processed Bitmap
 *     - Movable with touch with grid
 *   Function :
 *     - setAaContent -> Sets AA Text and Pre Processed Bitmap
 *     - configure -> Sets grid size and Layout Bound
 *     - setPosition -> Set page relative position
 *     - setTitle -> Sets Title string
 *     - onDetachedFromWindow -> Null callback
 *   Callback :
 *     onTouch to modify Position
 */
public class AAPartView extends LinearLayout {

    private TextView bodyText;
    private TextView titleText;
    private ImageView bodyImage;

    /**
     * Padding and extra frame size in pixels for non-AA parts outside mode 0; CanvasView sets it
     * from the alternate font size.
     */
    private int fontMargin = 0;
    private Context context;
    private CanvasCallback callback;

    /**
     * applyViewMode treats every value other than 0 like 1, while dispatchDraw treats every value
     * other than 1 like 0.
     */
    private int viewMode;

    /**
     * Drag step in pixels, 12 until configure replaces it; the touch handler divides by both
     * values, so they must not be zero.
     */
    private int gridWidth = 12;
    private int gridHeight = 12;
    /**
     * No layout params exist while the constructor runs, so this starts null; setPosition fetches
     * them once the view is in a parent, and the touch handler relies on that having happened.
     */
    private ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();
    /**
     * Right and bottom bounds in pixels for setPosition; configure passes the canvas size.
     */
    private int maxWidth = 500;
    private int maxHeight = 500;

    public AAPartView(Context context) {

        this(context, null);
    }

    public AAPartView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public AAPartView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater.from(context).inflate(R.layout.aa_part_view, this, true);
        bodyImage = findViewById(R.id.image_aa_text_body);
        bodyText = findViewById(R.id.aa_text_body);
        titleText = findViewById(R.id.aa_text_title);
        this.context = context;

        // The listener reads layoutParams and the grid step, so configure and setPosition must run
        // before the first touch.
        setOnTouchListener(touchListener);
    }

    /**
    * Shrinks the bitmap to a tenth of its size if it has too many pixels.
    */
    private Bitmap scaleBitmap(Bitmap bitmap) {

        // Only bitmaps above 40,000,000 pixels shrink, to a tenth per side: 8000×6000 (48,000,000)
        // becomes 800×600, while 6000×6000 (36,000,000) is kept.
        int maxPixels = 40000000;

        if (bitmap.getWidth() * bitmap.getHeight() > maxPixels) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.1), (int)(bitmap.getHeight() * 0.1), true);
        }

        return bitmap;
    }

    private void applyViewMode(boolean isAA) {

        // Mode 0 shows the title without padding; other modes hide it, leave AA parts unpadded on
        // white, and pad the rest by fontMargin, which leaves room for the rounded frame drawn in
        // dispatchDraw.
        if (this.viewMode == 0) {
            bodyText.setBackgroundColor(ContextCompat.getColor(context, R.color.white_static));
            setPadding(0, 0, 0, 0);

            titleText.setVisibility(VISIBLE);
        }
        else {
            if (isAA) {
                setPadding(0, 0, 0, 0);
                bodyText.setBackgroundColor(ContextCompat.getColor(context, R.color.true_white));
            }
            else {
                int margin = fontMargin;
                setPadding(margin, margin, margin, margin);
                bodyText.setBackgroundColor(ContextCompat.getColor(context, R.color.gray04tr));
            }

            titleText.setVisibility(GONE);
        }
    }


    @Override
    protected void dispatchDraw(Canvas aCanvas) {

        // Children are drawn first here, so the outlines land on top; the bitmap is shown and the
        // text hidden.
        if (this.viewMode != 1) {
            super.dispatchDraw(aCanvas);
            bodyImage.setVisibility(VISIBLE);
            bodyText.setVisibility(GONE);

            Paint myPaint = new Paint();
            myPaint.setColor(ContextCompat.getColor(context, R.color.blue_primary_light));
            myPaint.setStyle(Paint.Style.STROKE);
            myPaint.setAntiAlias(true);
            myPaint.setStrokeWidth(1);

            aCanvas.drawRect(bodyText.getLeft()+1, bodyText.getTop()+1, bodyText.getRight(), bodyText.getBottom(), myPaint);
            aCanvas.drawRect(titleText.getLeft(), titleText.getTop(), titleText.getRight(), titleText.getBottom(), myPaint);
        }
        else {  // view mode = 1

            bodyImage.setVisibility(GONE);
            bodyText.setVisibility(VISIBLE);

            // In mode 1 the frame is drawn before super, so the text is painted over it; AA parts
            // get a thin white outline, the others a filled rounded box.
            boolean isAA = titleText.getText().toString().contains("AA");

            if (isAA) {
                Paint myPaint = new Paint();
                myPaint.setColor(ContextCompat.getColor(context, R.color.true_white));
                myPaint.setStyle(Paint.Style.STROKE);
                myPaint.setStrokeWidth(1);

                aCanvas.drawRect(bodyText.getLeft()+1, bodyText.getTop()+1, bodyText.getRight(), bodyText.getBottom(), myPaint);
            }
            else {
                Paint framePaint = new Paint();
                framePaint.setColor(ContextCompat.getColor(context, R.color.gray));
                framePaint.setStrokeWidth(2);
                framePaint.setStyle(Paint.Style.STROKE);
                framePaint.setStrokeJoin(Paint.Join.ROUND);
                framePaint.setStrokeCap(Paint.Cap.ROUND);
                framePaint.setDither(true);
                framePaint.setAntiAlias(true);

                Paint fillPaint = new Paint();
                fillPaint.setColor(ContextCompat.getColor(context, R.color.white));
                fillPaint.setStyle(Paint.Style.FILL);

                // calculate adjusted body size
                int adjustedHeight = bodyText.getHeight() + fontMargin*2;
                int adjustedWidth = bodyText.getWidth() + fontMargin*2;

                final float cornerRadius = 16;

                // The sums serve as right and bottom coordinates from the view's origin: a
                // 100px-wide body with fontMargin 10 gives a box ending at x = 120. The fill goes
                // first so the gray frame stays visible.
                aCanvas.drawRoundRect(bodyText.getLeft(), bodyText.getTop(), adjustedWidth, adjustedHeight, cornerRadius, cornerRadius, fillPaint);
                aCanvas.drawRoundRect(bodyText.getLeft(), bodyText.getTop(), adjustedWidth, adjustedHeight, cornerRadius, cornerRadius, framePaint);
            }

            super.dispatchDraw(aCanvas);
        }
    }


    ///////////////////////////////
    /// Text Body Etc. Settings
    ///////////////////////////////
    public void setAaContent(String aText, Typeface aFont, int aFontSize, float aLineSpace) {

        // Both forms are prepared here, the bitmap for modes other than 1 and the TextView text
        // for mode 1, so a mode change needs no new content.
        bodyImage = findViewById(R.id.image_aa_text_body);
        bodyText = findViewById(R.id.aa_text_body);

        int textColor = ContextCompat.getColor(context, R.color.black);
        int backColor = ContextCompat.getColor(context, R.color.white_aapart_background);

        if (bodyImage != null) {

            // The bitmap width is the widest line measured with this font and line spacing.
            float textWidth = TextWidth.measureMaxWidth(aText, aFont, aLineSpace);
            float fontSize = aFontSize;
            RenderParams myRenderParams = new RenderParams(
                    1,
                    aText,
                    (int)textWidth,
                    fontSize,
                    fontSize,
                    fontSize,
                    aFont,
                    textColor,
                    false);

            SingleTextRenderer myRenderer = new SingleTextRenderer(myRenderParams, backColor);
            myRenderParams = myRenderer.render();

            // The possibly shrunk bitmap is stored back into the params and shown.
            Bitmap body = myRenderParams.bitmap = scaleBitmap(myRenderParams.bitmap);
            bodyImage.setImageBitmap(body);
        }

        if (bodyText != null) {
            bodyText.setTypeface(aFont);
            bodyText.setTextSize(aFontSize);
            bodyText.setText(aText);
        }
    }

    public void configure(int aGridWidth, int aGridHeight, int aWidth, int aHeight, CanvasCallback aCallback) {

        this.gridWidth = aGridWidth;
        this.gridHeight = aGridHeight;
        this.maxWidth = aWidth;
        this.maxHeight = aHeight;

        this.callback = aCallback;

        // Must run after setTitle, since the AA check reads the current title, and after
        // setViewMode, since applyViewMode reads the mode.
        applyViewMode( titleText.getText().toString().contains("AA") );        // if AA part...
    }

    public void setPosition(float x, float y) {

        if (layoutParams == null) {
            // The cast fails unless the parent gives MarginLayoutParams.
            layoutParams = (MarginLayoutParams) getLayoutParams();
        }

        // Lower bounds are applied first, upper second; with maxWidth 500 and a 120px-wide part, x
        // = 450 becomes 380.
        if (x < 0) { x = 0; }
        if (y < 0) { y = 0; }
        if (x + getWidth() > this.maxWidth) { x = maxWidth - getWidth(); }
        if (y + getHeight() > this.maxHeight) { y = maxHeight - getHeight(); }

        int myLeft = (int)x;
        int myTop = (int)y;

        // Margins let the parent's later layouts keep the part here, while layout() moves it at
        // once.
        layoutParams.topMargin = myTop;
        layoutParams.leftMargin = myLeft;

        this.layout(myLeft, myTop, myLeft + this.getWidth(), myTop + this.getHeight());
    }

    public void setTitle(String aText, int aFontSize) {

        if (titleText != null) {
            titleText.setTextSize(aFontSize);
            // The padded label still contains "AA" for the checks in configure and dispatchDraw.
            titleText.setText(String.format("  %s  ", aText));
        }
    }


    /**
    * for avoiding memory leak...
    */
    @Override
    public void onDetachedFromWindow() {
        callback = null;
        super.onDetachedFromWindow();
    }


    /**
     * Holds the raw touch-down point and starting margins, so each move is measured from the drag
     * start rather than from the previous event.
     */
    final OnTouchListener touchListener =  new OnTouchListener() {
        float downX, downY;
        int startTop, startLeft;

        @Override
        public boolean onTouch(View aView, MotionEvent aMotionEvent) {

            // Keeps the parent and grandparent from taking over the drag; the view must sit at
            // least two levels below an ancestor.
            aView.getParent().requestDisallowInterceptTouchEvent(true);
            aView.getParent().getParent().requestDisallowInterceptTouchEvent(true);

            if (aMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                downX = aMotionEvent.getRawX();
                downY = aMotionEvent.getRawY();
                startLeft = layoutParams.leftMargin;
                startTop = layoutParams.topMargin;

                if (callback != null) {
                    // The tag must be an Integer, which CanvasView sets to the part's index; a
                    // left margin of 72 with a 24px step is reported as cell 3.
                    callback.onPartMove((Integer)getTag(), layoutParams.leftMargin/gridWidth, layoutParams.topMargin/gridHeight);
                }
            }
            else if (aMotionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                // Drag distance is truncated toward zero to whole steps: with a 24px step, 50px
                // right adds 48px and 30px left subtracts 24px.
                layoutParams.leftMargin = startLeft + ((int)(aMotionEvent.getRawX() - downX) / gridWidth) * gridWidth;
                layoutParams.topMargin = startTop + ((int)(aMotionEvent.getRawY() - downY) / gridHeight) * gridHeight;

                aView.bringToFront();                       // make top view...
                setPosition(layoutParams.leftMargin, layoutParams.topMargin);

                if (callback != null) {
                    callback.onPartMove((Integer)getTag(), layoutParams.leftMargin/gridWidth, layoutParams.topMargin/gridHeight);
                }

            } else if (aMotionEvent.getAction() == MotionEvent.ACTION_UP) {

                if (callback != null) {
                    // The final cell is reported as a drop before performClick runs.
                    callback.onPartDrop((Integer)getTag(), layoutParams.leftMargin/gridWidth, layoutParams.topMargin/gridHeight);
                }

                performClick();
            }

            // Returning true claims the gesture so the move and up events keep arriving here.
            return true;
        }
    };

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setFontMargin(int aMargin) {
        this.fontMargin = aMargin;
    }

    public void setViewMode(int aMode) {
        this.viewMode = aMode;
    }


}
