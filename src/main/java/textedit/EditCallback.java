package textedit;

public interface EditCallback {
    /**
     * Reports that the given range was replaced, with both old and new text.
     */
    void onTextReplaced(int start, int end, String oldText, String newText);
}
