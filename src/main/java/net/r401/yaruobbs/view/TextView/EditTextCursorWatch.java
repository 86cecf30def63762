/*
 * Edit field that reports the cursor position to an EditCallback and lets a two-finger pinch
 * change the font size. Each selection change takes the line from the layout, and the column, the
 * text before the cursor on its line and the preceding character from the raw text. It passes
 * these to the listener set by setCursorListener. Pinch handling tracks the starting finger
 * distance and steps the size up or down within limits that depend on useAAFont. After each step
 * it ignores the next ten multi-finger events.
 */
package net.r401.yaruobbs.view.TextView;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import textedit.EditCallback;

public class EditTextCursorWatch extends AppCompatEditText {

    private EditCallback cursorListener;

    /**
     * Last size applied, in px when useAAFont is set and in sp otherwise; pinch steps start from
     * here.
     */
    private float fontSize = 14f; // todo; hardcoded
    private int cursorColumn = 0;
    private int cursorLine = 0;
    private String charBeforeCursor = "";
    private String lineBeforeCursor = "";

    int pinchSkipCount, pinchStartDistance;
    public boolean useAAFont;

    public EditTextCursorWatch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCursorWatch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int computeColumn(int pos) {

        // Each line's span counts one extra char for its newline, so "ab\ncd" gives spans 0-2 and
        // 3-5, and position 4 yields column 1 and lineBeforeCursor "c"; a position past every
        // span, such as the end of a text ending in a newline, returns 0 and leaves
        // lineBeforeCursor as it was.
        String[] lines = getText().toString().split("\n");

        int start = 0;
        int end = 0;

        // Also refreshes charBeforeCursor, read from the selection start rather than from pos.
        charBeforeCursor = getCharBeforeCursor();

        for (String line: lines) {
            end += line.length() + 1;

            if (pos >= start && pos < end) {
                int posBase = pos - start;
                lineBeforeCursor = line.substring(0, posBase);
                return posBase;
            }
            start = end;
        }
        return 0;
    }

    private boolean updateCursorPosition() {

        int cursor = Selection.getSelectionStart(getText());
        Layout layout = getLayout();

        // With no layout yet or no selection, nothing is reported.
        if (layout == null || cursor == -1)
            return false;

        // The line is a layout line, which counts soft wraps, while the column comes from the
        // newline-split text.
        cursorLine = layout.getLineForOffset(cursor);
        cursorColumn = computeColumn(cursor);

        return true;
    }

    private String getCharBeforeCursor() {
        int cursor = Selection.getSelectionStart(getText());
        if (cursor == -1 || cursor == 0)
            return "";

        String text = getText().toString();

        String currentChar;
        try {
            currentChar = text.substring(cursor -1, cursor);
            if (currentChar.equals("\n")) // a line break counts as no character
                return "";

        } catch (IndexOutOfBoundsException e) {
            return "";
        }

        return currentChar;
    }

    private int pointerDistance(MotionEvent event) {
        int x = (int) (event.getX(0) - event.getX(1));
        int y = (int) (event.getY(0) - event.getY(1));

        return(int) Math.sqrt(x * x + y * y);
    }

    public int snapFontSize(float size) {
        // Rounds, then walks down to the nearest multiple of 16 that is above 16, with 16 as the
        // floor: 50 gives 48, 47 gives 32, 10 gives 16.
        for (int div = Math.round(size); div > 16; div--)
            if (div % 16 == 0)
                return div;

        return 16;
    }

    @Override
    public void onDetachedFromWindow() {
        // The listener is dropped on detach. setCursorListener must be called again after
        // reattaching.
        cursorListener = null;

        super.onDetachedFromWindow();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (cursorListener != null) {
            if (updateCursorPosition())
                cursorListener.onCursorMoved(cursorColumn, cursorLine, charBeforeCursor, lineBeforeCursor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        super.onTouchEvent(evt);

        // Every multi-pointer event has already gone through the default handling above.
        if (evt.getPointerCount() > 1) { // Pinch
            if (pinchSkipCount > 0 ){
                pinchSkipCount--;
                return true;
            }

            float maxSize = useAAFont ? 80f : 32f; // todo; hardcoded
            float minSize = useAAFont ? 16f : 8f; // todo; hardcoded

            int fontIncrement = useAAFont ? 16 : 1; // todo; hardcoded

            // Kept from the first multi-pointer event of a gesture and reset to 0 once a
            // single-finger event arrives.
            pinchStartDistance = pinchStartDistance != 0 ? pinchStartDistance : pointerDistance(evt);

            int pinch = pointerDistance(evt) - pinchStartDistance;

            // The finger distance must differ from the start by at least 6 px before the size
            // steps.
            if (Math.abs(pinch) < 6) // todo; hardcoded
                return true;

            // The direction comes from the current distance against the start, and each step moves
            // one increment: with useAAFont 32 becomes 48 when the fingers spread, clamped to
            // 16..80; without it 14 becomes 15, clamped to 8..32.
            double size = pointerDistance(evt) > pinchStartDistance ? fontSize + fontIncrement : fontSize - fontIncrement;

            if (size < minSize) size = minSize;
            if (size > maxSize) size = maxSize;

            if (useAAFont) {
                fontSize = snapFontSize((float) size);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                // Extra line spacing grows with the size: at 48 px it adds 3 px per line.
                setLineSpacing(Math.round(fontSize / minSize), 1f);
            } else {
                fontSize = (int)size;
                // Goes through the override below, which records the new size in sp.
                setTextSize(fontSize);
            }

            // The start distance is kept, so pinch events after the skip still compare against the
            // original spread.
            pinchSkipCount = 10; // skip the next touch events before resizing again

        } else {
            pinchStartDistance = 0;
            pinchSkipCount = 0;
        }

        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();

        return true;
    }

    public void setCursorListener(EditCallback viewListener) {
        cursorListener = viewListener;
        // Initialise cursor info from the end of the text
        cursorColumn = computeColumn(getText().toString().length());
        // Called at once, so the listener passed in must not be null.
        cursorListener.onCursorMoved(cursorColumn, cursorLine, charBeforeCursor, lineBeforeCursor);
    }

    @Override
    public void setTextSize(float textSize) {
        super.setTextSize(textSize);
        // Only this one-argument variant records the size here; the pixel-unit call in
        // onTouchEvent sets fontSize itself.
        fontSize = textSize;
    }

    public void setUseAAFontType(boolean useAA) {
        useAAFont = useAA;
    }
}
