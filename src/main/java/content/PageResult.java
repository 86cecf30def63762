/*
 * Holds the result of one page fetch as plain mutable fields.
 */
package content;

/**
 * What PageLoader.load returns: the page text and the HTTP status (999 when the fetch failed).
 */
public class PageResult {
    /**
     * Until they are set, body is "" and statusCode is 0.
     */
    public String body = "";
    public int statusCode = 0;

    public void setContent(String content) {
        this.body = content;
    }

    public void setResponseCode(int responseCode) {
        this.statusCode = responseCode;
    }
}
