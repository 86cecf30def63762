/*
 * Static string helpers that saveToDatabase applies to the body text; each one returns its input
 * unchanged when the text already has the wanted start or end.
 */
package synolin;

/**
 * Helpers that add or strip blank lines and a closing dot line in saved AA text.
 */
public class SaveTextFormatter {

    /**
     * Adds only what is missing: "ab" becomes "ab\n\n.", and "ab\n\n" becomes "ab\n\n.".
     */
    public static String ensureDotEnding(String text) {
        String result = text;
        if (result.length() > 1
                && result.endsWith("\n\n.")) {
            return result;
        }

        if (result.length() > 1
                && result.endsWith("\n\n")) {
            result = result + ".";
        } else {
            result = result + "\n\n.";
        }

        return result;
    }

    public static String ensureTrailingBlankLine(String text) {
        String result = text;
        if (result.length() > 1
                && result.endsWith("\n\n")) {
            return result;
        }

        return result + "\n\n";
    }

    public static String ensureLeadingBlankLine(String text) {
        String result = text;
        if (result.length() > 1
                && result.startsWith("\n\n")) {
            return result;
        }

        return "\n\n" + result;
    }

    /**
     * Removes only one pair of newlines: "a\n\n\n\n" becomes "a\n\n".
     */
    public static String stripTrailingBlankLine(String text) {
        String result = text;
        if (result.length() < 2) {
            return result;
        }

        if (result.endsWith("\n\n")) {
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }
}
