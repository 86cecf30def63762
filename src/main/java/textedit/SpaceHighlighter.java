/*
 * Colors whitespace in editor text so it can be told apart. ASCII spaces get pink, and every space
 * after the first in a run also gets red. The listed Unicode spaces get green, and full-width
 * ideographic spaces get green underlined text. applySpaceHighlights walks the text once,
 * remembers where the current run of each kind began, and closes that run with a span when another
 * character arrives or the scan ends. SpaceInputFilter calls the small helpers directly for single
 * typed characters.
 */
package textedit;

import android.graphics.Color;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import app.support.AppUtil;

public class SpaceHighlighter {

    // 赤色（連続した半角スペース）
    static Spannable applyRedBackground(Spannable spannable, int start, int end) {
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later typed at either edge outside the span. Each
        // helper sets spans on the passed object and returns that same object.
        spannable.setSpan(new BackgroundColorSpan(Color.rgb(240, 139, 139)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    // ピンク色（半角スペース）
    static Spannable applyPinkBackground(Spannable spannable, int start, int end) {
        spannable.setSpan(new BackgroundColorSpan(Color.rgb(248, 178, 178)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    // 緑色（thinspace等のUnicodeスペース）
    static Spannable applyGreenBackground(Spannable spannable, int start, int end) {
        spannable.setSpan(new BackgroundColorSpan(Color.rgb(178, 229, 178)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    // 緑色 + アンダーライン（全角スペース）
    static Spannable applyUnderlinedGreen(Spannable spannable, int start, int end) {
        // Both spans are set only when this app setting is on, so ideographic marks need the
        // setting as well as the caller's flag.
        if (AppUtil.isIdeographicSpaceMarkEnabled()) {
            spannable.setSpan(new ForegroundColorSpan(Color.rgb(34, 139, 34)), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new UnderlineSpan(), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Scans text from an adjusted start up to end, exclusive. Every span position is measured from
     * that adjusted start, so the spans line up with the characters only if spannable begins at
     * that index. No flag gates the red marking of repeated ASCII spaces.
     */
    public static Spannable applySpaceHighlights(Spannable spannable, String text,
                                                 int start, int end,
                                                 boolean jpIdeographic,
                                                 boolean asciiSpace,
                                                 boolean enSpace) {
        // Each holds the offset where the current run of its kind began, or -1 when none is open.
        // Every branch resets the other kinds' starts, so at most one is open at a time.
        int whiteStart = -1; // 半角スペースの開始位置
        int thinStart = -1; // enspaceの開始位置
        int ideographicStart = -1; // 全角スペースの開始位置

        // スパンの位置は走査開始位置からの相対位置
        int offset = 0;

        // The scan starts one character early so that a run begun just before start is seen. Start
        // 0 and start 1 both map to 0, and start 5 maps to 4, whose character then sits at offset
        // 0.
        if (start < 2) {
            start = 0;
        } else {
            start = start - 1;
        }

        for (int i = start; i < end; i++) {
            final char current = text.charAt(i);
            switch (String.valueOf(current)) {
                case " ":

                    // Only the first space of a run sets the start, and later spaces leave it so
                    // the run keeps growing.
                    if (whiteStart == -1) {
                        whiteStart = offset;
                    }

                    if (jpIdeographic && ideographicStart != -1) {
                        spannable = applyUnderlinedGreen(spannable, ideographicStart, offset);
                    }

                    if (enSpace && thinStart != -1) {
                        spannable = applyGreenBackground(spannable, thinStart, offset);
                    }

                    // 全角スペースとthinspaceはリセット
                    ideographicStart = -1;
                    thinStart = -1;

                    break;
                // 各種Unicodeスペース
                case "\u2006":
                case "\u2008":
                case "\u2002":
                case "\u2003":
                case "\u2007":
                case "\u2005":
                case "\u2004":
                case "\u2009":
                case "\u200a":
                case "\u200b":

                    // 半角スペースと全角スペースのリセット
                    if (thinStart == -1) {
                        thinStart = offset;
                    }

                    if (jpIdeographic && ideographicStart != -1) {
                        spannable = applyUnderlinedGreen(spannable, ideographicStart, offset);
                    }

                    if (asciiSpace && whiteStart != -1) {
                        spannable = applyPinkBackground(spannable, whiteStart, offset);
                    }

                    // Spaces after the first one in an ASCII run turn red even when asciiSpace is
                    // false. For example, a run at offsets 2..4 gets pink on [2,5) and red on
                    // [3,5).
                    if (whiteStart != -1
                            && offset - whiteStart > 1) {
                        spannable = applyRedBackground(spannable, whiteStart + 1, offset);
                    }

                    ideographicStart = -1;
                    whiteStart = -1;

                    break;
                case "　":  // 全角スペース

                    if (ideographicStart == -1) {
                        ideographicStart = offset;
                    }

                    if (asciiSpace && whiteStart != -1) {
                        spannable = applyPinkBackground(spannable, whiteStart, offset);
                    }

                    if (whiteStart != -1
                            && offset - whiteStart > 1) {
                        spannable = applyRedBackground(spannable, whiteStart + 1, offset);
                    }

                    if (enSpace && thinStart != -1) {
                        spannable = applyGreenBackground(spannable, thinStart, offset);
                    }

                    whiteStart = -1;
                    thinStart = -1;

                    break;
                // スペース以外
                default:

                    if (jpIdeographic && ideographicStart != -1) {
                        spannable = applyUnderlinedGreen(spannable, ideographicStart, offset);
                    }

                    if (enSpace && thinStart != -1) {
                        spannable = applyGreenBackground(spannable, thinStart, offset);
                    }

                    if (asciiSpace
                            && whiteStart != -1) {
                        spannable = applyPinkBackground(spannable, whiteStart, offset);
                    }

                    // Worked case: scanning "a  b" from 0 puts the spaces at offsets 1 and 2.
                    // Reaching b then gives pink on [1,3) when asciiSpace is set, and red on
                    // [2,3).
                    if (whiteStart != -1
                            && offset - whiteStart > 1) {
                        spannable = applyRedBackground(spannable, whiteStart + 1, offset);
                    }

                    ideographicStart = -1;
                    whiteStart = -1;
                    thinStart = -1;
            }

            offset++;
        }

        // 末尾に残った範囲を処理

        // 優先順位：全角スペース・半角・thinspace
        if (jpIdeographic && ideographicStart != -1) {
            // At most one run can still be open here, so the else-if chain never leaves a second
            // run unmarked.
            spannable = applyUnderlinedGreen(spannable, ideographicStart, offset);
        } else if (asciiSpace && whiteStart != -1) {
            spannable = applyPinkBackground(spannable, whiteStart, offset);
        } else if (enSpace && thinStart != -1) {
            spannable = applyGreenBackground(spannable, thinStart, offset);
        }
        if (whiteStart != -1 && offset - whiteStart > 1) {
            spannable = applyRedBackground(spannable, whiteStart + 1, offset);
        }

        return spannable;
    }
}
