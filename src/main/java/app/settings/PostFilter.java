/*
 * Mutable record pairing a text value with an IdType and id.
 */
package app.settings;

public class PostFilter {
    public long id = 0L;
    public IdType type = IdType.NULL;
    public String text = "";
}
