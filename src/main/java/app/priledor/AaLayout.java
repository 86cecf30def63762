package app.priledor;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;

import app.settings.FontType;
import net.r401.yaruobbs.data.model.EditAAPart;

/*
 * AaLayout
 * Overlays one or more AA parts onto a blank canvas of full-width spaces to
 * produce a single aligned string. Handles canvas blanking, line placement,
 * column padding, and trailing-blank trimming.
 */
public class AaLayout {
    private Typeface monoTypeface;
    private int referenceSize = 48;
    private int fontSize = 16;
    private SpaceCalculator inputMetrics;
    private SpaceCalculator monoMetrics;
    private float widthRatio;

    public AaLayout(Typeface inputTypeface, int sizePx, Context context) {
        monoTypeface = FontType.fromFileName("monapo.ttf").loadTypeface(context);
        inputMetrics = new SpaceCalculator(inputTypeface, sizePx, context);
        monoMetrics = new SpaceCalculator(monoTypeface, referenceSize, context);
        // Ratio of the mono font's full-width space at referenceSize to the input font's at
        // sizePx. For example, 48 px over 16 px gives 3.
        widthRatio = monoMetrics.getTwentyDotWidth() / inputMetrics.getTwentyDotWidth();
        // This always replaces the field initializer, so fontSize equals sizePx after
        // construction.
        fontSize = sizePx;
    }

    private String cleanTrailingBlanks(String input) {
        // Drops every run of spacer characters that sits just before a newline. allDots is placed
        // inside a regex character class, so its characters must not be class metacharacters.
        String result = input.replaceAll(String.format("[%s]*\\n", SpaceCalculator.SpaceUnit.allDots()), "\n");
        // Collapses trailing newlines to one, so "a\n\n\n" becomes "a\n".
        result = result.replaceAll("\\n+$", "\n");
        return result;
    }

    public float getFontSize() { return fontSize; }
    /**
     * For example, fontSize 16 gives 11.0.
     */
    public float getLineHeight() { return ((float) fontSize) * 11f / 16f; }

    private String placeInRegion(String canvas, int leftSpaces, int topLine, String content) {
        String[] canvasRows = canvas.split("\\r\\n|\\n|\\r");
        String[] contentRows = content.split("\\r\\n|\\n|\\r");
        StringBuilder output = new StringBuilder();
        int idx = -1;
        int ci = -1;
        // leftSpaces sets the horizontal offset and topLine picks the first canvas row. The product
        // reduces to leftSpaces mono full-width spaces, e.g. 3 × 48 px = 144 px.
        float columnPx = ((float) leftSpaces) * inputMetrics.getTwentyDotWidth() * widthRatio;

        for (String row : canvasRows) {
            idx++;
            // Content lines are taken one per canvas row from topLine on. Content lines past the
            // last canvas row are dropped, and rows after the content pass through unchanged.
            if (idx >= topLine && ci < contentRows.length - 1) {
                ci++;
                row = overlayAt(row, contentRows[ci], columnPx);
            }
            output.append(row).append("\n");
        }
        return output.toString();
    }

    /**
     * Builds height lines, each holding width full-width spaces.
     */
    private String blankCanvas(int width, int height) {
        StringBuilder widthBuilder = new StringBuilder();
        for (int i = 0; i < width; i++) {
            widthBuilder.append(SpaceCalculator.SpaceUnit.dot20.getSpacer());
        }
        String widthPad = widthBuilder.toString();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < height; i++) {
            result.append(widthPad).append("\n");
        }
        return result.toString();
    }

    /**
     * Parts are applied in list order, each rewriting the rows it covers, so a later part
     * overwrites an earlier one where they overlap. With no parts and at least one row, every row
     * is blank and the result is a single newline.
     */
    public String render(int width, int height, ArrayList<EditAAPart> parts) {
        String canvas = blankCanvas(width, height);
        for (EditAAPart part : parts) {
            canvas = placeInRegion(canvas, part.x, part.y, part.text);
        }
        return cleanTrailingBlanks(canvas);
    }

    // Keeps the characters of content lying between startPx and endPx; characters cut by
    // either edge are replaced with padding of the covered width.
    private String padRange(String content, float startPx, float endPx, String anchor) {
        // An empty or inverted range yields no text.
        if (startPx >= endPx) return "";
        StringBuilder result = new StringBuilder();
        StringBuilder accumulator = new StringBuilder();
        float cursorPx = 0f;
        float rangeLen = 0f;

        // split("") gives one string per UTF-16 unit, and only the first line is read.
        for (String ch : content.split("")) {
            if (ch.equals("\n")) break;
            accumulator.append(ch);
            // rangeLen is the right edge of the current character, measured as the width of the
            // whole prefix.
            rangeLen = TextMetrics.measureLongestLine(accumulator.toString(), monoTypeface, referenceSize);
            // Characters ending at or before startPx, or starting at or after endPx, are left out.
            if (rangeLen <= startPx || cursorPx >= endPx) {
                cursorPx = rangeLen;
                continue;
            }
            boolean crossesStart = startPx > cursorPx && startPx < rangeLen;
            boolean crossesEnd = endPx > cursorPx && endPx < rangeLen;
            if (crossesStart) {
                result.append(monoMetrics.fillPadding(rangeLen - startPx));
            } else if (crossesEnd) {
                result.append(monoMetrics.fillPadding(endPx - cursorPx));
            } else {
                result.append(ch);
            }
            cursorPx = rangeLen;
        }

        // Pads a short line out to endPx. For example, text ending at 100 px with endPx 150 adds
        // 50 px of spacers.
        if (rangeLen < endPx) {
            result.append(monoMetrics.fillPadding(endPx - rangeLen));
        }
        return result.toString();
    }

    /**
     * Rebuilds the label line with content inserted at leftPx. A 480 px label, leftPx 144 and
     * 96 px content keep label pixels 0–144 and 240–480. If the content reaches past the label,
     * nothing follows it.
     */
    private String overlayAt(String label, String content, float leftPx) {
        float contentWidth = TextMetrics.measureLongestLine(content, monoTypeface, referenceSize);

        float leftStart = 0f;
        float rightStart = leftPx + contentWidth;

        float rightMeasure = TextMetrics.measureLongestLine(label, monoTypeface, referenceSize);

        String leftPad = padRange(label, leftStart, leftPx, "left");
        String rightPad = padRange(label, rightStart, rightMeasure, "right");
        return leftPad + content + rightPad;
    }
}
