/*
 * Rewrites text so every character survives the given charset: each piece that does not round-trip
 * through encode and decode is replaced by &#n; references for its code points, and the rest is
 * kept as is.
 */
package app.thread;

import java.io.UnsupportedEncodingException;

public class HtmlEscaper {

    private static String escapeChar(String src, String charset){

        try {
            // An unknown charset name is only printed, so that piece falls through and is escaped.
            if (src.equals(new String(src.getBytes(charset), charset))) {
                return src;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 変換不可の場合は数値文字参照に変換する。例:&#2571;
        StringBuilder out = new StringBuilder();
        for (int c : src.codePoints().toArray()) {
            out.append("&#").append(c).append(";");
        }
        return out.toString();
    }
    public static String escapeText(String text, String charset){
        StringBuilder out = new StringBuilder();
        // The lookbehind splits after every character, newlines included, so each one is tested on
        // its own.
        String[] chars = text.split("(?s)(?<=.)");
        for (String src : chars) {
            out.append(escapeChar(src, charset));
        }
        return out.toString();

    }
}
