/*
 * Strips script and style elements from fetched HTML with one regex pass, leaving all other markup
 * in place.
 */
package content;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Drops the page's script and style blocks and keeps the rest, title included.
 */
public class DefaultContentParser extends ContentParser {
    /**
     * The \1 back-reference makes each block end at its own closing tag, and the reluctant .*?
     * stops at the first one. DOTALL lets a block span several lines.
     */
    private final Pattern blockPattern = Pattern.compile("<(script|style)[^>]*>.*?</\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public DefaultContentParser(Context context) {
        super(context);
    }

    @Override
    public String parse(String html) {
        return blockPattern.matcher(html).replaceAll("");
    }
}
