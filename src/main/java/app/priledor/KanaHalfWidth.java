/*
 * Rewrites text for text-art editing, either line by line or character by character. The three
 * line helpers split on "\n" and either drop each line's first character or wrap each non-empty
 * line in a bracket pair. toHalfWidthKana maps each char through two parallel tables. Every helper
 * is static and keeps no state; the line helpers end every output line with "\n".
 */
package app.priledor;

/** Line Text Formatting */
/*
 * KanaHalfWidth
 * Converts full-width katakana to half-width equivalents using a static
 * lookup table. Also provides helpers for bracket wrapping and line head
 * dropping.
 */
public class KanaHalfWidth {

    /** Wrappings and Line Drops */

    public static String dropLineHead(String input) {
        StringBuilder result = new StringBuilder();
        // split drops trailing empty strings, so "a\nb\n" gives two lines, not three, while empty
        // input still yields one empty line and returns "\n".
        for (String line : input.split("\n")) {
            // A one-char line gives 0 and an empty line gives -1; both become blank output lines,
            // e.g. "x\nab" becomes "\nb\n".
            int restLength = line.length() - 1;
            if (restLength > 0) {
                result.append(line.substring(1));
            }
            result.append("\n");
        }
        return result.toString();
    }

    public static String wrapCornerBrackets(String input) {
        StringBuilder result = new StringBuilder();
        // Splitting on "\n" alone leaves a CR at the end of each CRLF line, so the closing bracket
        // lands after it.
        for (String line : input.split("\n")) {
            // Empty lines get no brackets, so blank rows stay blank instead of holding an empty
            // pair.
            if (line.length() > 0) {
                result.append("\u300C");
                result.append(line);
                result.append("\u300D");
            }
            result.append("\n");
        }
        return result.toString();
    }

    public static String wrapFullWidthParens(String input) {
        StringBuilder result = new StringBuilder();
        for (String line : input.split("\n")) {
            if (line.length() > 0) {
                result.append("\uFF08");
                result.append(line);
                result.append("\uFF09");
            }
            result.append("\n");
        }
        return result.toString();
    }

    /**
     * Full Width to Half Width Kana
     **/

    /*
     * A map of all full width kana to half width kana (and its dakuon / handakuon forms)
     */

    private static final char[] fullKanaChars = {
            '\u30A1', '\u30A2', '\u30A3', '\u30A4', '\u30A5', '\u30A6', '\u30A7', '\u30A8', '\u30A9', '\u30AA',
            '\u30AB', '\u30AC', '\u30AD', '\u30AE', '\u30AF', '\u30B0', '\u30B1', '\u30B2', '\u30B3', '\u30B4',
            '\u30B5', '\u30B6', '\u30B7', '\u30B8', '\u30B9', '\u30BA', '\u30BB', '\u30BC', '\u30BD', '\u30BE',
            '\u30BF', '\u30C0', '\u30C1', '\u30C2', '\u30C3', '\u30C4', '\u30C5', '\u30C6', '\u30C7', '\u30C8',
            '\u30C9', '\u30CA', '\u30CB', '\u30CC', '\u30CD', '\u30CE', '\u30CF', '\u30D0', '\u30D1', '\u30D2',
            '\u30D3', '\u30D4', '\u30D5', '\u30D6', '\u30D7', '\u30D8', '\u30D9', '\u30DA', '\u30DB', '\u30DC',
            '\u30DD', '\u30DE', '\u30DF', '\u30E0', '\u30E1', '\u30E2', '\u30E3', '\u30E4', '\u30E5', '\u30E6',
            '\u30E7', '\u30E8', '\u30E9', '\u30EA', '\u30EB', '\u30EC', '\u30ED', '\u30EE', '\u30EF', '\u30F0',
            '\u30F1', '\u30F2', '\u30F3', '\u30F4', '\u30F5', '\u30F6'
    };

    /**
     * Parallel to fullKanaChars: entry i is the half-width form of fullKanaChars[i]. Some entries
     * are two chars, a base plus a sound mark, so output can be longer than input. Both arrays
     * hold 86 entries and must stay in step.
     */
    private static final String[] halfKanaForms = {
            "\uFF67", "\uFF71", "\uFF68", "\uFF72", "\uFF69", "\uFF73", "\uFF6A", "\uFF74", "\uFF6B", "\uFF75",
            "\uFF76", "\uFF76\uFF9E", "\uFF77", "\uFF77\uFF9E", "\uFF78", "\uFF78\uFF9E", "\uFF79", "\uFF79\uFF9E",
            "\uFF7A", "\uFF7A\uFF9E", "\uFF7B", "\uFF7B\uFF9E", "\uFF7C", "\uFF7C\uFF9E", "\uFF7D", "\uFF7D\uFF9E",
            "\uFF7E", "\uFF7E\uFF9E", "\uFF7F", "\uFF7F\uFF9E", "\uFF80", "\uFF80\uFF9E", "\uFF81", "\uFF81\uFF9E",
            "\uFF6F", "\uFF82", "\uFF82\uFF9E", "\uFF83", "\uFF83\uFF9E", "\uFF84", "\uFF84\uFF9E", "\uFF85", "\uFF86",
            "\uFF87", "\uFF88", "\uFF89", "\uFF8A", "\uFF8A\uFF9E", "\uFF8A\uFF9F", "\uFF8B", "\uFF8B\uFF9E",
            "\uFF8B\uFF9F", "\uFF8C", "\uFF8C\uFF9E", "\uFF8C\uFF9F", "\uFF8D", "\uFF8D\uFF9E", "\uFF8D\uFF9F",
            "\uFF8E", "\uFF8E\uFF9E", "\uFF8E\uFF9F", "\uFF8F", "\uFF90", "\uFF91", "\uFF92", "\uFF93", "\uFF6C",
            "\uFF94", "\uFF6D", "\uFF95", "\uFF6E", "\uFF96", "\uFF97", "\uFF98", "\uFF99", "\uFF9A", "\uFF9B",
            "\uFF9C", "\uFF9C", "\uFF72", "\uFF74", "\uFF66", "\uFF9D", "\uFF73\uFF9E", "\uFF76", "\uFF79",
    };

    /**
     * fullKanaChars is one unbroken run of code points, so the range check in mapKana plus an
     * offset from firstKana indexes halfKanaForms directly.
     */
    private static final char firstKana = fullKanaChars[0];
    private static final char lastKana = fullKanaChars[fullKanaChars.length - 1];

    public static String toHalfWidthKana(String input) {
        StringBuilder result = new StringBuilder();
        // This loop works on UTF-16 chars; surrogate halves fall outside the kana range and pass
        // through unchanged.
        for (int i = 0; i < input.length(); i++) {
            result.append(mapKana(input.charAt(i)));
        }
        return result.toString();
    }

    private static String mapKana(char c) {
        if (c < firstKana || c > lastKana) return String.valueOf(c);
        return halfKanaForms[c - firstKana];
    }
}
