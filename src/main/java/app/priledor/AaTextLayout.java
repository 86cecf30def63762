/*
 * Composes stacked ASCII-art parts into one text by measuring glyph widths and filling gaps with
 * space characters. render folds the parts pairwise through mergeParts, which lays both parts on a
 * shared grid of equal lines. For each line it cuts the upper line around the pixel span the lower
 * text covers and splices the lower text in. The lower part's AntiAliasMode decides whether upper
 * text beside that span is kept, blanked or dropped, or whether a fixed column range is cut. All
 * measuring uses the SAITAMAAR typeface at size 16; the constructor's font and size only reach the
 * base class, getFontSize and getLineHeight.
 */
package app.priledor;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.r401.yaruobbs.data.model.EditAAPart;

import app.text.AaTextNormalizer;
import app.settings.AntiAliasMode;
import app.settings.FontType;
import app.support.Logger;

public class AaTextLayout extends AaLayout {
    private int requestedSize;
    /**
     * Every width is measured at this size, including the spacer's unit.
     */
    private int measureSize = 16;
    private Typeface typeface;
    private WhitespaceLayout spacer;

    public AaTextLayout(Typeface font, int size, Context context) {
        super(font, size, context);
        this.requestedSize = size;
        this.typeface = FontType.SAITAMAAR.loadTypeface(context);
        spacer = new WhitespaceLayout(this.typeface, this.measureSize, context);
    }

    /**
     * Counts blanks from the end and cuts them, stopping at the first non-blank or newline, so a
     * line ending in a newline comes back unchanged.
     */
    private String trimTrailingSpaces(String line) {
        List<String> characters = this.splitChars(line);
        Collections.reverse(characters);
        int c = 0;
        for (String ch: characters) {
            if (spacer.isBlank(ch) && !ch.equals("\n")) {
                c++;
            } else {
                break;
            }
        }
        return line.substring(0, line.length() - c);
    }

    private String padRight(String line, float w) {
      return line + this.makeSpaces(w);
    }

    private String padLeft(String line, float w) {
        return this.makeSpaces(w) + line;
    }

    /**
     * Adds one U+3000 per unit until the width is reached, so it rounds up: width 25 with unit 11
     * gives 3 (w at 0, 11 and 22). Width 0 gives an empty string.
     */
    private String fillSpaces(float width) {
        StringBuilder sb = new StringBuilder("");
        for (int w = 0; w < width; w +=  spacer.getUnitWidth()) {
            sb.append("\u3000");
        }
        return sb.toString();
    }

    // build input aa part lines
    private ArrayList<String> buildLines(
        EditAAPart inputPart,
        float fullWidth,
        int totalLines
    ) {
        // Builds exactly totalLines lines. y counts the blank lines above the text, and x
        // gives its indent in space units. Every line ends with one U+3000.
        ArrayList<String> resultLines = new ArrayList<>();
        // Text is normalized by AaTextNormalizer before it is split on WhitespaceLayout.lineBreak.
        String[] lines = AaTextNormalizer.normalize(inputPart.text).split(WhitespaceLayout.lineBreak);
        for (int i = 0; i < totalLines ; i++) {
            StringBuilder sb = new StringBuilder();
            // For example, with y 2 and 3 text lines, indices 2 to 4 carry text. The others are
            // blank filler of fullWidth width.
            if (i < inputPart.y || i > inputPart.y + lines.length - 1) {
                sb.append(this.fillSpaces(fullWidth));
            } else {
                // The indent is x units of fill. Text lines get no right padding, so only filler
                // lines reach fullWidth.
                sb.append(this.fillSpaces(inputPart.x * spacer.getUnitWidth()));
                sb.append(lines[i - inputPart.y]);
            }
            sb.append("\u3000");
            resultLines.add(sb.toString());
        }
        return resultLines;
    }

    /**
     * Pixel width and line count of the grid that both parts of a merge are laid into.
     */
    static class Size {
        float width;
        int lineCount;

        Size(float width, int lineCount) {
            this.width = width;
            this.lineCount = lineCount;
        }
    }

    /**
     * Takes the larger width and line count of the two parts. Width is the indent in pixels plus
     * the widest text line, so x 2, unit 11 and a widest line of 100 give 122.
     */
    private Size composeTwo(
      EditAAPart sourcePart
      , EditAAPart targetPart
    ) {
        float fullWidth = 0;
        int fullLines = 0;
        for (EditAAPart inputPart: Arrays.asList(sourcePart, targetPart)) {
            float w = (inputPart.x * spacer.getUnitWidth()) + this.measureText(inputPart.text);
            // Rows needed are y plus the number of text lines, so y 2 with 3 lines needs 5.
            int n = inputPart.y + inputPart.text.split(WhitespaceLayout.lineBreak).length;
            if (w > fullWidth) {
                fullWidth = w;
            }
            if (n > fullLines) {
                fullLines = n;
            }
        }
        return new Size(fullWidth, fullLines);
    }

    /**
     * Column box of a part for the range merge: indent in characters, first and last row
     * (inclusive), and right edge in pixels.
     */
    static class Range {
        int indent;
        int start;
        float maxWidth;
        int end;

        Range (int indent, int start, float maxWidth, int end) {
            this.indent = indent;
            this.start = start;
            this.maxWidth = maxWidth;
            this.end = end;
        }
    }

    /**
     * A line cut around a pixel span from startWidth to endWidth: head is the text before it, tail
     * the text after it, and middle the text placed in it. The constructor takes head, middle and
     * tail in that order.
     */
    static class Segment {
        float startWidth;
        float endWidth;
        String tail;
        String middle;
        String head;
        Segment(
          float startWidth
          , float endWidth
          , String head
          , String middle
          , String tail
        ) {
            this.startWidth = startWidth;
            this.endWidth = endWidth;
            this.tail = tail;
            this.middle = middle;
            this.head = head;
        }
    }

    /**
     * Walks the upper line char by char with running widths. At the first char reaching start,
     * head becomes the text before it, padded to start; at the first char reaching end, tail
     * becomes everything after that char, padded left by the overshoot. With 10px chars, start 25
     * and end 45 give a head of 2 chars plus 5px of spaces and a tail from index 5 led by 5px of
     * spaces. A span of 0 to 0 returns the whole line as head.
     */
    private Segment splitLine(String line, float start, float end) {
        if (start == 0 && end == 0) {
            return new Segment(0, 0, line, "", "");
        }
        // With start 0 the head stays empty and only the end has to be found.
        boolean added = start == 0;
        String head = "";
        String tail = "";
        String before = "";
        float lastW = 0;
        int c = 0;
        // Spaces worth end's width are appended, so a short upper line can still be walked as far
        // as end.
        String paddedLine = line + this.makeSpaces(end);
        for (String ch: splitChars(paddedLine)) {
            float w = this.measureText(before + ch);
            if (!added && w >= start) { // hit start
                added = true;
                if (w - start == 0) {
                    head = before + ch;
                } else {
                    head = this.padRight(before, start - lastW);
                }
            } else if (added && w >= end) { // leave end
                if (w - start == 0) {
                    tail = paddedLine.substring(c + 1);
                    tail = this.padLeft(tail, w - lastW);
                } else {
                    tail = paddedLine.substring(c + 1);
                    tail = this.padLeft(tail, w - end);
                }
                break;
            }
            before += ch;
            c++;
            lastW = w;
        }
        return new Segment(start, end, head, "", tail);
    }

    /**
     * Collects the chars from index indent onward, up to and including the first whose running
     * width passes maxWidth. Since buildLines indents with x U+3000 chars when the unit is a whole
     * pixel width, index indent is where the part's text begins. start is the width of the first
     * indent chars, and end adds the width of the collected text.
     */
    private Segment splitAtRange(String line, Range range) {
        StringBuilder buf = new StringBuilder();
        String before = "";
        int c = 0;
        for (String ch: splitChars(line)) {
            float w = this.measureText(before + ch);
            if (c >= range.indent) {
              buf.append(ch);
            }
            if (w > range.maxWidth) {
                break;
            }
            before += ch;
            c++;
        }
        float start = measureText(line.substring(0, range.indent));
        float end = start + measureText(buf.toString());

        return new Segment(start, end, "", buf.toString(), "");
    }

    /**
     * Finds the non-blank body of a lower line and returns it as middle with its pixel span. end
     * is subtracted only when it exceeds start: on "   ab " start is 3 and end is 1, so the body
     * is "ab " with its trailing blank. A line with no body gives an empty segment at 0 to 0,
     * which splitLine turns into the whole upper line.
     */
    private Segment trimEdgeSpaces(String line) {
        int start = 0;
        int end = 0;
        float startWidth;
        float endWidth;
        List<String> chars;
        chars = splitChars(line);
        for (String ch: chars) {
            if (spacer.isBlank(ch)) {
                start++;
            } else {
                Logger.logTagged("FRC3A", "isSpace:[" + ch + "]");
                break;
            }
        }
        chars = splitChars(line);
        Collections.reverse(chars);
        for (String ch: chars) {
            if (spacer.isBlank(ch)) {
                end++;
            } else {
                Logger.logTagged("FRC3B", "isSpace:[" + ch + "]");
                break;
            }
        }
        int length = chars.size();
        if (start < end) {
            length -= end;
        }
        String body = line.substring(start, Math.max(length, 0));
        startWidth = this.measureText(line.substring(0, start));
        endWidth = startWidth + this.measureText(body);
        if (startWidth == endWidth) {
            body = "";
            startWidth = 0;
            endWidth = startWidth;
        }
        return new Segment(startWidth, endWidth, "", body, "");
    }

    /**
     * Like trimEdgeSpaces, but start moves back two chars (to 0 if there are fewer), and one
     * U+3000 is appended when length is positive. So 4 leading blanks before "ab" give the body "
     * ab" plus U+3000, and the lower text clears upper text a little further on both sides.
     */
    private Segment trimEdgeSpacesPad(String line) {
        int start = 0;
        int end = 0;
        float startWidth;
        float endWidth;
        List<String> chars;
        chars = splitChars(line);
        for (String ch: chars) {
            if (spacer.isBlank(ch)) {
                start++;
            } else {
                Logger.logTagged("FRC3A", "isSpace:[" + ch + "]");
                if (start > 1) {
                    start -= 2;
                } else {
                    start = 0;
                }
                break;
            }
        }
        chars = splitChars(line);
        Collections.reverse(chars);
        for (String ch: chars) {
            if (spacer.isBlank(ch)) {
                end++;
            } else {
                Logger.logTagged("FRC3B", "isSpace:[" + ch + "]");
                break;
            }
        }
        int length = chars.size();
        if (start < end) {
            length -= end;
        }
        String pad = length > 0
          ? "\u3000"
          : "";
        String body = line.substring(start, Math.max(length, 0)) + pad;
        startWidth = this.measureText(line.substring(0, start));
        endWidth = startWidth + this.measureText(body);
        if (startWidth == endWidth) {
            body = "";
            startWidth = 0;
            endWidth = startWidth;
        }
        return new Segment(startWidth, endWidth, "", body, "");
    }

    /**
     * A single part is merged onto an empty EditAAPart, so it still goes through the grid layout.
     * With several parts, the first is taken as is and each later one is merged under the running
     * result, which acts as upper. An empty list returns "".
     */
    @Override
    public String render(
      int width
      , int height
      , ArrayList<EditAAPart> parts
    ) {
        EditAAPart outputPart = null;
        if (parts.size() == 1) {
            EditAAPart placeholderPart = new EditAAPart();
            outputPart = new EditAAPart();
            outputPart.text = this.mergeParts(placeholderPart, parts.get(0));
            outputPart.type = AntiAliasMode.NormalAA;
            outputPart.label = "AA1";
        } else {
            EditAAPart upperPart = null;
            for (int i = 0; i <parts.size() ; i++, upperPart = outputPart) {
                if (upperPart == null) {
                    outputPart = parts.get(i);
                } else {
                    EditAAPart newPart = new EditAAPart();
                    newPart.text = this.mergeParts(upperPart, parts.get(i));
                    newPart.type = AntiAliasMode.NormalAA;
                    newPart.label = "AA1";
                    outputPart= newPart;
                }
            }
        }
        if (outputPart != null) {
          return outputPart.text;
        }
        return "";
    }

    @Override
    public float getFontSize() {
        return this.requestedSize;
    }

    @Override
    public float getLineHeight() {
        // Scales 11 by the ratio of requested size to measuring size, so size 32 gives 22.
        return ((float) this.requestedSize * 11) / (float) this.measureSize;
    }

    /**
     * Truncates each line to width space units. A char is added while the text so far is no wider
     * than the limit, so a line can run one char past it: unit 11 and width 2 give 22, and 10px
     * chars keep 3 (30px). Every line, the last included, ends with a newline.
     */
    public String wrapText(String text, int width) {
        float unitWidth = this.getSpaceWidth();
        float fillWidth = (float) width * unitWidth;
        String[] lines = text.split(WhitespaceLayout.lineBreak);
        String result = "";
        for (String sourceLine: lines) {
            String line = "";
            for (String ch: this.splitChars(sourceLine)) {
                float w = this.measureText(line);
                if (w > fillWidth) {
                    break;
                }
                line += ch;
            }
            result += line + "\n";
        }
        return result;
    }

    /**
     * One entry per UTF-16 char, so a surrogate pair gives two entries and counts here match
     * String indices.
     */
    List<String> splitChars(String line) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < line.length(); i++) {
            result.add(String.valueOf(line.charAt(i)));
        }
        return result;
    }

    /**
     * indent comes from x and start from y. end is the last text line, inclusive. maxWidth
     * includes the indent in pixels.
     */
    private Range computeRange(EditAAPart part) {
        Range range = new Range(0, 0, 0, 0);
        String[] lines = part.text.split(WhitespaceLayout.lineBreak);
        range.indent = part.x;
        range.start = part.y;
        range.end = range.start + lines.length - 1;
        for (String line: lines) {
            float w = this.measureText(line) + part.x * spacer.getUnitWidth();
            range.maxWidth = w > range.maxWidth
              ? w
              : range.maxWidth;
        }
        return range;
    }

    private String stripTrailingNewlines(String str) {
        // Collapses a run of newlines at the very end into one. Blank rows trim to a bare newline,
        // so trailing empty rows disappear.
        return str.replaceAll("\n+$", "\n");
    }

    public float measureText(String txt) {
        // Measures with the SAITAMAAR typeface at the measuring size; a multi-line string gives
        // its widest line.
        return TextWidth.measureMaxWidth(txt, this.typeface, this.measureSize);
    }

    public String makeSpaces(float width) {
        return spacer.fillSpaces(width);
    }

    public float getSpaceWidth() {
        return spacer.getUnitWidth();
    }

    /**
     * Lines of upperInput fill upper, and those of lowerInput fill lower. The type of lowerInput
     * picks the merge. Both lists have size.lineCount entries.
     */
    private String mergeParts(
        EditAAPart upperInput
      , EditAAPart lowerInput
      ) {
        StringBuilder out = new StringBuilder();
        // Both parts get the same grid, so their lines pair up index by index.
        Size size = this.composeTwo(upperInput, lowerInput);
        ArrayList<String> upper = this.buildLines(upperInput, size.width, size.lineCount);
        ArrayList<String> lower = this.buildLines(lowerInput, size.width, size.lineCount);
        int i;
        if (lowerInput.type == AntiAliasMode.NormalAA) {
            for (i = 0; i < size.lineCount; i++) {
              out.append(this.mergeNormal(upper.get(i), lower.get(i)));
            }
        } else if (lowerInput.type == AntiAliasMode.DeleteRight) {
            for (i = 0; i < size.lineCount; i++) {
              out.append(this.mergeDeleteRight(upper.get(i), lower.get(i)));
            }
        } else if (lowerInput.type == AntiAliasMode.DeleteLeft) {
            for (i = 0; i < size.lineCount; i++) {
              out.append(this.mergeDeleteLeft(upper.get(i), lower.get(i)));
            }
        } else if (lowerInput.type == AntiAliasMode.NormalAAWithPad) {
            for (i = 0; i < size.lineCount; i++) {
              out.append(this.mergeNormalWithPad(upper.get(i), lower.get(i)));
            }
        } else {
            // Any other mode cuts the lower part's column box: rows outside it merge normally, and
            // rows inside splice the range.
            Range range = this.computeRange(lowerInput);
            for (i = 0; i < size.lineCount; i++) {
                if (i < range.start || i > range.end) {
                    out.append(this.mergeNormal(upper.get(i), lower.get(i)));
                } else {
                    out.append(this.mergeRange(upper.get(i), lower.get(i), range));
                }
            }
        }
        return this.stripTrailingNewlines(out.toString());
    }

    /**
     * The lower line isn't trimmed here, so everything from the indent to maxWidth, blanks
     * included, replaces that span of the upper line.
     */
    private String mergeRange(String upperLine, String lowerLine, Range range) {
        Segment lower = this.splitAtRange(lowerLine, range);
        Segment upper = this.splitLine(upperLine, lower.startWidth, lower.endWidth);
        return this.trimTrailingSpaces(upper.head + lower.middle + upper.tail) + "\n";
    }

    /**
     * Upper text stays on both sides of the lower line's non-blank span and is replaced under it,
     * so the lower line's leading blanks hide nothing.
     */
    private String mergeNormal(String upper, String lower) {
        Segment lowerSegment = this.trimEdgeSpaces(this.trimTrailingSpaces(lower));
        Segment upperSegment = this.splitLine(upper, lowerSegment.startWidth, lowerSegment.endWidth);
        return this.trimTrailingSpaces(
          upperSegment.head
          + lowerSegment.middle
          + upperSegment.tail
        ) + "\n";
    }

    /**
     * Uses the widened span of trimEdgeSpacesPad. Upper text right of the span is kept, and upper
     * text left of it becomes blanks of the same width.
     */
    private String mergeDeleteLeft(String upper, String lower) {
        Segment lowerSegment = this.trimEdgeSpacesPad(this.trimTrailingSpaces(lower));
        Segment upperSegment = this.splitLine(upper, lowerSegment.startWidth, lowerSegment.endWidth);
        float startWidth = lowerSegment.startWidth;
        // Left of the upper part is replaced by blanks unless it starts at the line start
        return this.trimTrailingSpaces(
          (startWidth == 0 ? upperSegment.head : this.makeSpaces(startWidth))
          + lowerSegment.middle
          + upperSegment.tail
        ) + "\n";
    }

    /**
     * Keeps only the upper text before the lower span and drops everything to its right, the upper
     * tail included.
     */
    private String mergeDeleteRight(String upper, String lower) {
        Segment lowerSegment = this.trimEdgeSpaces(this.trimTrailingSpaces(lower));
        return this.trimTrailingSpaces(
          this.splitLine(
            upper
            , lowerSegment.startWidth
            , lowerSegment.endWidth
          ).head
          + lowerSegment.middle
        ) + "\n";
    }

    /**
     * Same as mergeNormal, but the span is widened by trimEdgeSpacesPad, so upper text sits
     * further from the lower text on both sides.
     */
    private String mergeNormalWithPad(String upper, String lower) {
        Segment lowerSegment = this.trimEdgeSpacesPad(this.trimTrailingSpaces(lower));
        Segment upperSegment = this.splitLine(upper, lowerSegment.startWidth, lowerSegment.endWidth);
        return this.trimTrailingSpaces(
          upperSegment.head
          + lowerSegment.middle
          + upperSegment.tail
        ) + "\n";
    }
}
