/*
 * Base page parser that returns the fetched HTML unchanged; subclasses override parse and can use
 * the stored Context.
 */
package content;

import android.content.Context;

/**
 * Turns a fetched page into the text PageLoader caches. This one keeps the page as fetched.
 */
public class ContentParser {
    /**
     * Protected so that subclasses can reach resources.
     */
    protected Context context;

    public ContentParser(Context context) {
        this.context = context;
    }

    public String parse(String html) {
        return html;
    }
}
