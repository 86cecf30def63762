/*
 * Pulls the trimmed text of the first title element out of an HTML string, using one precompiled
 * regex.
 */
package app.bbs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditorHistory {
    /**
     * DOTALL lets a title span several lines, and the lazy group stops at the first closing tag.
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The page's title, trimmed, or "" when it has none.
     */
    public static String extractTitle(String html) {
        Matcher matcher = TITLE_PATTERN.matcher(html);
        return matcher.find() ? matcher.group(1).trim() : "";
    }
}
