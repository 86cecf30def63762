/*
 * Truncates text to a character count worked out from a size limit in KB and a bytes-per-character
 * ratio. The setters return this so calls can be chained.
 */
package content;

/**
 * Cuts a page to at most maxSize KB, counting ratio bytes a character; the defaults keep 100 KB
 * at 1.6 bytes a character, 64000 characters.
 */
public class TextTransformer {
    private int maxSize = 100;
    private float ratio = 1.6f;

    public TextTransformer setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public TextTransformer setRatio(float ratio) {
        this.ratio = ratio;
        return this;
    }

    public String transform(String text) {
        // setMaxSize(50) with setRatio(2) keeps 25600 characters. A ratio of 0 gives Infinity,
        // which the int cast turns into Integer.MAX_VALUE, so nothing is cut.
        int maxLength = (int) (maxSize * 1024 / ratio);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
