/*
 * Builds text-art frames around multiline text, sizing them by measured pixel width rather than
 * character count. Each public frame method wraps lines in side strings, takes the widest wrapped
 * line from maxWidth, and grows a top edge with buildBlock until it reaches that width. It then
 * pads every body row to the top edge's width with buildBodyLine and closes with a bottom edge,
 * either repeated frameCount times or fitted separately by fillLastLine. All measuring goes
 * through the one metrics object built in the constructor. cutToWidth and padToWidth separately
 * trim or pad lines against the width of a model string.
 */
package app.priledor;

import android.content.Context;
import android.graphics.Typeface;

import app.settings.FontType;

import java.util.ArrayList;
import java.util.List;

public class TextArtGenerator {

    /**
     * Matches CRLF as one break, or any single CR, LF, line separator, paragraph separator or
     * next-line character. CRLF is the first alternative so that it is not split into two breaks
     * with an empty line between them.
     */
    private String lineBreakPattern = "\r\n|[\n\r\u2028\u2029\u0085]";

    /**
     * Used only when the layout is created in the constructor; changing it later has no effect
     * because metrics is never rebuilt.
     */
    private int fontSize = 16;
    private AaTextLayout metrics;
    private Typeface typeface;

    public TextArtGenerator(Context context) {
        // The typeface has to be loaded before the layout, since the layout is built from it.
        typeface = FontType.SAITAMAAR.loadTypeface(context);
        metrics = new AaTextLayout(typeface, fontSize, context);
    }

    /**
     * テキストを行ごとに分け、各行に行頭・行末の文字を付ける
     *
     * @param text テキスト
     * @param prefix 行頭に付ける文字
     * @param suffix 行末に付ける文字
     * @return 行頭・行末の文字を付けた行のリスト
     **/
    private List<String> wrapLines(String text, String prefix, String suffix) {
        // split without a limit drops trailing empty strings, so trailing blank lines are not
        // measured here even though buildBody keeps them; an empty text still yields one line made
        // of prefix and suffix.
        String[] lines = text.split(lineBreakPattern);
        List<String> paddedLines = new ArrayList<>();
        for (String line : lines) {
            paddedLines.add(prefix + line + suffix);
        }
        return paddedLines;
    }

    /**
     * 行頭と行末のフレーム文字の間に、フレーム文字を指定回数並べた1行を作る
     *
     * @param prefix 行頭に付けるフレーム文字
     * @param frameChar 中央部分を埋めるフレーム文字
     * @param suffix 行末に付けるフレーム文字
     * @param frameCount 中央部分を埋めるフレーム文字列の数
     * @return 改行付きの枠の1行
     **/
    private String repeatedLine(String prefix, String frameChar, String suffix, int frameCount) {

        StringBuilder frameBuilder = new StringBuilder();
        for (int i = 0; i < frameCount; i++) {
            frameBuilder.append(frameChar);
        }
        // The trailing newline lets the result be appended straight after the body; a frameCount
        // of zero or less yields just prefix and suffix.
        return prefix + frameBuilder.toString() + suffix + "\n";
    }

    /**
     * 枠の底の幅をテキスト幅に合わせる
     * @param prefix  先頭に追記するフレーム文字
     * @param frameChar フレーム文字
     * @param suffix  末尾に追記するフレーム文字
     * @param textWidth テキスト幅(px)
     * @return 底辺として整形された文字列
     **/
    private String fillLastLine(String prefix, String frameChar, String suffix, float textWidth) {

        String baseStr = prefix + frameChar + suffix;
        // builder holds the line without its suffix, so each pass can add one more copy and
        // re-measure the whole line including the suffix.
        String builder = prefix + frameChar;
        float strWidth = metrics.measureText(baseStr);
        float requireWidth = textWidth;

        // Each pass measures builder plus one more copy. Once the gap left is narrower than a
        // space, the gap is filled by makeSpaces and the line returns; otherwise the copy is kept.
        // Example: prefix and suffix 10px, frame 20px, target 82px, space 10px: the passes measure
        // 60 (gap 22, keep) and then 80 (gap 2), which returns three copies plus 2px of spaces.
        while (strWidth < requireWidth) {
            String frameStrBase = builder + frameChar + suffix;
            strWidth = metrics.measureText(frameStrBase);
            float feed = requireWidth - strWidth;

            if (feed < metrics.getSpaceWidth()) {
                return builder + frameChar + metrics.makeSpaces(feed) + suffix + "\n";
            } else {
                builder += frameChar;
            }
        }

        // Reached when the loop ends without returning, as when the one-copy line already meets
        // textWidth, which gives a one-copy edge.
        return prefix + frameChar + suffix + "\n";
    }


    /**
     * テキストの幅に合わせて枠の大きさを整える
     * @param prefix  先頭に追記するフレーム文字
     * @param frameChar フレーム文字
     * @param suffix  末尾に追記するフレーム文字
     * @param textWidth テキスト幅(px)
     * @return 枠部分に成形された文字列およびフレーム文字数を含んだオブジェクト
     **/
    private Block buildBlock(String prefix, String frameChar, String suffix, float textWidth) {

        String baseStr = prefix + frameChar + suffix;
        String builder = prefix + frameChar;
        float strLength = metrics.measureText(baseStr);
        float requireWidth = textWidth;
        // Counts the frame copies in the candidate line: 1 for the base, raised before each test
        // so that it matches the copies actually returned.
        int blockCount = 1;

        // The blockCount < 2 test forces at least one pass, so the top edge holds two or more
        // copies even when the base already fits. Example: prefix and suffix 10px, frame 16px,
        // target 100px: the passes measure 52, 68, 84 and 100, and the last one returns with width
        // 100 and frameCount 5.
        while (blockCount < 2 || (strLength < requireWidth)) {
            String blockStrBase = builder + frameChar + suffix;
            strLength = metrics.measureText(blockStrBase);
            blockCount++;
            // Unlike fillLastLine, this edge overshoots to the first width at or past textWidth
            // instead of topping up with spaces, and that width becomes the target for the body
            // rows.
            if (requireWidth <= strLength) {
                blockStrBase += "\n";
                return new Block(blockStrBase, strLength, blockCount);
            } else {
                builder += frameChar;
            }
        }

        return new Block(prefix + frameChar + suffix + "\n", strLength, 1);

    }


    /**
     * テキストの各辺をブロックに沿うよう成形する
     * @param prefix  各行の先頭に追記するフレーム文字
     * @param text テキスト
     * @param suffix  各行の末尾に追記するフレーム文字
     * @param frameLength テキストの横幅
     * @return 枠部分に成形されたテキスト
     */
    private String buildBody(String prefix, String text, String suffix, float frameLength) {

        StringBuilder builder = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so trailing blank lines become blank framed
        // rows even though wrapLines left them out of the measuring.
        String[] lines = text.split(lineBreakPattern, -1);
        for (String line : lines) {
            builder.append(buildBodyLine(prefix, line, suffix, frameLength));
        }
        return builder.toString();
    }

    /**
     * 各行に枠部分を追記し、整形する
     * @param prefix  行頭に追記するフレーム文字
     * @param text  テキスト
     * @param suffix  行末に追記するフレーム文字
     * @param frameLength 最長行の長さ
     * @return 枠部分が追記された1行テキスト
     */
    private String buildBodyLine(String prefix, String text, String suffix, float frameLength) {

        String baseStr = prefix + text + suffix;
        String builder = prefix + text;
        float strWidth = metrics.measureText(baseStr);
        float requireWidth = frameLength;

        // The gap between the bare framed line and the frame width decides how the row is padded.
        float feed = requireWidth - strWidth;
        // A gap narrower than one space is filled only by makeSpaces; wider gaps first take
        // ideographic spaces in the loop below.
        if (feed < metrics.getSpaceWidth()) {
            return prefix + text + metrics.makeSpaces(feed) + suffix + "\n";
        } else {

            // Adds one ideographic space at a time, re-measuring with the suffix, until the gap
            // left drops under a space width, then tops it up with makeSpaces. Example: base 60px,
            // frame 100px, ideographic space 16px, space 10px: the candidates measure 76 (gap 24,
            // keep) and 92 (gap 8), which returns two ideographic spaces plus 8px of spaces.
            while (strWidth < requireWidth) {
                String frameStrBase = builder + '\u3000' + suffix;
                strWidth = metrics.measureText(frameStrBase);
                feed = requireWidth - strWidth;

                if (feed < metrics.getSpaceWidth()) {
                    return builder + '\u3000' + metrics.makeSpaces(feed) + suffix + "\n";
                } else {
                    builder += '\u3000';
                }
            }

            return prefix + text + suffix + "\n";
        }
    }

    /**
     * 與えられたテキスト配列の中から、最も幅が広い要素の幅を返す
     * @param texts テキスト配列
     * @return 与えられたテキスト配列の中から、最も幅が広い要素の幅
     */
    private float maxWidth(List<String> texts) {
        // Starting at zero means an empty list yields 0.
        float limit = 0;
        for (String t : texts) {
            float width = metrics.measureText(t);
            if (width > limit) limit = width;
        }
        return limit;
    }

    /**
     * 各行で、先頭から目標幅を超えた位置までの文字を除き、超過分の幅の空白を残りの文字列の前に付ける
     * @param text テキスト
     * @param model 目標幅のテキスト
     * @return 整形したテキスト
     */
    public String cutToWidth(String text, String model){

        // Every line is compared against the pixel width of model, not against its character
        // count.
        float targetWidth = metrics.measureText(model);

        // Splitting on LF alone leaves any CR inside the line and drops trailing empty lines from
        // the output.
        String[] lines = text.split("\n");
        StringBuilder result = new StringBuilder();

        for (String line : lines) {
            // count is how many single-char pieces have been consumed, so that substring can skip
            // exactly those once the width is passed.
            int count = 0;
            boolean done = false;

            StringBuilder builder = new StringBuilder();

            // An empty split pattern yields one string per char, so head grows by one char each
            // pass and is measured whole.
            for(String character : line.split("")) {
                builder.append(character);
                String head = builder.toString();

                float strWidth = metrics.measureText(head);
                float diff = strWidth - targetWidth;

                // The char that first pushes head past the target is dropped with everything
                // before it, and spaces as wide as the overshoot go in front of the rest. Example:
                // target 30px, 12px chars: head widths are 12, 24 and 36, so diff is 6 and count
                // becomes 3, giving 6px of spaces followed by the line from its fourth char.
                if (diff > 0) {
                    // テキスト幅が目標幅を超えた
                    result.append(metrics.makeSpaces(diff));
                    count++;
                    result.append(line.substring(count));
                    result.append("\n");
                    done = true;
                    break;
                }
                count++;
            }

            // A line that never passes the target is removed whole, leaving an empty line in its
            // place.
            if(!done) result.append("\n");
        }

        return result.toString();
    }

    /**
     * 各行を目標幅を超えた位置で切り、後ろに空白を補う
     * @param text テキスト
     * @param model 目標幅のテキスト
     * @return 整形したテキスト
     */
    public String padToWidth(String text, String model){

        float targetWidth = metrics.measureText(model);

        String[] lines = text.split("\n");
        StringBuilder result = new StringBuilder();

        for (String line : lines) {

            StringBuilder builder = new StringBuilder();
            // Keeps the width of the last head measured, which is the whole line when the target
            // is never passed.
            float strWidth = 0;
            for(String character : line.split("")) {
                builder.append(character);
                String head = builder.toString();

                strWidth = metrics.measureText(head);
                float diff = strWidth - targetWidth;

                // The break comes after the append, so the char that crossed the target stays in
                // builder.
                if (diff > 0) {
                    // テキスト幅が目標幅を超えた
                    break;
                }
            }
            result.append(builder);

            // スペースを補充
            float strDiff = targetWidth - strWidth;
            result.append(metrics.makeSpaces(strDiff));

            // 改行追加
            result.append("\n");
        }
        return result.toString();
    }



    /**
     * Uses box-drawing escapes for the sides and corners, and the bottom edge reuses the top
     * edge's frameCount so that both edges hold the same number of copies.
     */
    public String singleBoxFrame(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = "\u2502";
        String paddingTextRightChar = "\u2502";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = "\u250c";
        String upperFrameChar = "\u2500";
        String upperFrameRightPad = "\u2510";
        // This has to run before buildBody, because body rows are padded to upperBlock.width,
        // which can exceed maxTextWidth.
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = "\u2514";
        String lowerFrameChar = "\u2500";
        String lowerFrameRightPad = "\u2518";
        // Reusing frameCount instead of measuring again keeps the bottom edge at the same copy
        // count as the top.
        String lowerFrameStr = repeatedLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, upperBlock.frameCount);

        return upperBlock.text + formatted + lowerFrameStr;
    }

    /**
     * Same steps as singleBoxFrame, with a different set of box characters written inline.
     */
    public String doubleBoxFrame(String text) {

        // 本文を太罫線で囲む（二重線の罫線は Shift_JIS にないため）
        String paddingTextLeftChar = "\u2503";
        String paddingTextRightChar = "\u2503";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        float maxTextWidth = maxWidth(paddedLines);
        Block upperBlock = buildBlock("\u250f", "\u2501", "\u2513", maxTextWidth);

        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        String lowerFrameStr = repeatedLine("\u2517", "\u2501", "\u251b", upperBlock.frameCount);

        return upperBlock.text + formatted + lowerFrameStr;
    }

    /**
     * The dotted side strings are used only for measuring; body rows get plain ideographic-space
     * sides, so the rows end in padding while the top edge keeps the width the dotted sides
     * needed.
     */
    public String ideographFrame(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = ".　　";
        String paddingTextRightChar = "　　.";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = "\u250c";
        String upperFrameChar = "\u2500";
        String upperFrameRightPad = "\u2510";
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        paddingTextLeftChar = "　　";
        paddingTextRightChar = "　　";
        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = "\u2514";
        String lowerFrameChar = "\u2500";
        String lowerFrameRightPad = "\u2518";
        String lowerFrameStr = repeatedLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, upperBlock.frameCount);

        return upperBlock.text + formatted + lowerFrameStr;

    }


    /**
     * Same flow as ideographFrame, but the top and bottom edges repeat one character, corner
     * strings included.
     */
    public String dashFrame(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = ".　　";
        String paddingTextRightChar = "　　.";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = "\u2500";
        String upperFrameChar = "\u2500";
        String upperFrameRightPad = "\u2500";
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        paddingTextLeftChar = "　　";
        paddingTextRightChar = "　　";
        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = "\u2500";
        String lowerFrameChar = "\u2500";
        String lowerFrameRightPad = "\u2500";
        String lowerFrameStr = repeatedLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, upperBlock.frameCount);

        return upperBlock.text + formatted + lowerFrameStr;

    }


    /**
     * The edges repeat an ideographic space between the corners, and frameCount keeps the bottom
     * spacing equal to the top's.
     */
    public String spacedBoxFrame(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = "\u2502";
        String paddingTextRightChar = "\u2502";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = "\u250c";
        String upperFrameChar = "　";
        String upperFrameRightPad = "\u2510";
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = "\u2514";
        String lowerFrameChar = "　";
        String lowerFrameRightPad = "\u2518";
        String lowerFrameStr = repeatedLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, upperBlock.frameCount);

        return upperBlock.text + formatted + lowerFrameStr;
    }

    /**
     * The top and bottom fill strings differ but share frameCount, so the edges match in copy
     * count, not necessarily in pixels.
     */
    public String sideFrame(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = "|　";
        String paddingTextRightChar = "　|";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = "f\u00b4";
        String upperFrameChar = "￣";
        String upperFrameRightPad = "｀\u30fd";
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = "\u4e42";
        String lowerFrameChar = "＿";
        String lowerFrameRightPad = "_\u30ce";
        String lowerFrameStr = repeatedLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, upperBlock.frameCount);

        return upperBlock.text + formatted + lowerFrameStr;

    }


    /**
     * Differs from sideFrame only in the bottom corner strings.
     */
    public String sideFrameAlt(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = "|　";
        String paddingTextRightChar = "　|";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = "f\u00b4";
        String upperFrameChar = "￣";
        String upperFrameRightPad = "｀\u30fd";
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = "\u30fd";
        String lowerFrameChar = "＿";
        String lowerFrameRightPad = "_\u4e42";
        String lowerFrameStr = repeatedLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, upperBlock.frameCount);

        return upperBlock.text + formatted + lowerFrameStr;

    }


    /**
     * Measures with the longer side strings but builds the body with shorter ones, so body rows
     * are padded out to the top edge's width from narrower sides.
     */
    public String dotColonFrame(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = ".: :　";
        String paddingTextRightChar = "　: :.";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = ". : ";
        String upperFrameChar = ".:";
        String upperFrameRightPad = " : .";
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        String formatted = buildBody(". :　", text, "　: .", upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = ". : ";
        String lowerFrameChar = ".:";
        String lowerFrameRightPad = " : .";
        String lowerFrameStr = repeatedLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, upperBlock.frameCount);

        return upperBlock.text + formatted + lowerFrameStr;

    }

    /**
     * The bottom edge is fitted by fillLastLine against maxTextWidth instead of by frameCount, so
     * it can hold a different number of copies than the top.
     */
    public String bracketFrame(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = "＞";
        String paddingTextRightChar = "＜";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = "＼";
        String upperFrameChar = "人_";
        String upperFrameRightPad = "／";
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = "／";
        String lowerFrameChar = "Y⌒";
        String lowerFrameRightPad = "＼";
        String lowerFrameStr = fillLastLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, maxTextWidth);

        return upperBlock.text + formatted + lowerFrameStr;

    }

    /**
     * The empty right-hand edge strings leave both edges open on the right; as in bracketFrame,
     * the bottom edge is fitted by fillLastLine rather than by frameCount.
     */
    public String parenFrame(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = "）　";
        String paddingTextRightChar = "　(";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = "\uff64__";
        String upperFrameChar = "人_";
        String upperFrameRightPad = "";
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = "⌒";
        String lowerFrameChar = "Y⌒";
        String lowerFrameRightPad = "";
        String lowerFrameStr = fillLastLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, maxTextWidth);

        return upperBlock.text + formatted + lowerFrameStr;

    }

    /**
     * Both edges use two-char frame strings, and the bottom repeats its pattern frameCount times,
     * so both carry equal copies.
     */
    public String stripeFrame(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = "二";
        String paddingTextRightChar = "二";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = "＼\u30fd ";
        String upperFrameChar = "l｜";
        String upperFrameRightPad = " /／";
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = "／/ ";
        String lowerFrameChar = "l｜";
        String lowerFrameRightPad = " \u30fd＼";
        String lowerFrameStr = repeatedLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, upperBlock.frameCount);

        return upperBlock.text + formatted + lowerFrameStr;

    }

    /**
     * Same flow as singleBoxFrame, with side strings that put an ideographic space between each
     * bar and the text.
     */
    public String slashFrame(String text) {

        // 本文を罫線で囲む
        String paddingTextLeftChar = "|　";
        String paddingTextRightChar = "　|";
        List<String> paddedLines = wrapLines(text, paddingTextLeftChar, paddingTextRightChar);

        // 本文の幅に合わせて枠の大きさを調整する
        float maxTextWidth = maxWidth(paddedLines);
        String upperFrameLeftPad = "／";
        String upperFrameChar = "￣";
        String upperFrameRightPad = "＼";
        Block upperBlock = buildBlock(upperFrameLeftPad, upperFrameChar, upperFrameRightPad, maxTextWidth);

        // 本文を整形する
        String formatted = buildBody(paddingTextLeftChar, text, paddingTextRightChar, upperBlock.width);

        // 底辺を整形する
        String lowerFrameLeftPad = "＼";
        String lowerFrameChar = "＿";
        String lowerFrameRightPad = "／";
        String lowerFrameStr = repeatedLine(lowerFrameLeftPad, lowerFrameChar, lowerFrameRightPad, upperBlock.frameCount);

        return upperBlock.text + formatted + lowerFrameStr;

    }

    /**
     * frameCount holds the number of frame strings on the top edge. width is that edge's measured
     * width without the newline.
     */
    static class Block {

        /**
         * Includes the trailing newline, so it can be joined directly in front of the body.
         */
        String text;
        float width;
        int frameCount;

        Block(String text, float width, int frameCount) {
            this.text = text;
            this.width = width;
            this.frameCount = frameCount;
        }
    }
}
