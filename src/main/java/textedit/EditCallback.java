package textedit;

public interface EditCallback {
    /**
     * Reports the cursor's column and line, the character before it and the text before it on
     * its line.
     */
    void onCursorMoved(int column, int line, String charBeforeCursor, String lineBeforeCursor);
}
