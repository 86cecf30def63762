/*
 * Scans text once with a single regex and replaces each recognised reference with its character,
 * copying everything between matches unchanged. Named references are matched in lower case only,
 * so "&LT;" is left as it is.
 */
package app.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the character references of board and AA file text back into characters: numeric ones
 * (&#9829; or &#x2665;, as HtmlEscaper writes them) and &lt; &gt; &quot; &amp;. One pass, so
 * "&amp;lt;" gives "&lt;".
 */
public class AaTextNormalizer {
    /**
     * The three alternatives cover decimal, hex (x or X) and the four names. A reference without
     * its closing semicolon does not match.
     */
    private static final Pattern REFERENCE = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|lt|gt|quot|amp);");

    public static String normalize(String text) {
        Matcher m = REFERENCE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ref = m.group(1);
            String c;
            switch (ref) {
                case "lt": c = "<"; break;
                case "gt": c = ">"; break;
                case "quot": c = "\""; break;
                case "amp": c = "&"; break;
                default:
                    // For hex references the digits start after "#x"; for decimal ones they start
                    // after "#".
                    int code = ref.charAt(1) == 'x' || ref.charAt(1) == 'X'
                            ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                    // A number beyond the Unicode range keeps its original text. For example,
                    // &#1114112; is one past the last code point, so it stays as written.
                    c = Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : m.group();
            }
            // quoteReplacement stops "$" and "\" from being read as group syntax. Without it,
            // &#36; (a dollar sign) would make appendReplacement fail.
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        // Copies the text after the last reference, or the whole string when nothing matched.
        m.appendTail(sb);
        return sb.toString();
    }
}
