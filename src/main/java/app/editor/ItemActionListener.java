/*
 * Lets a row pass a tap on its "more" button, as group and child positions, to the implementer.
 */
package app.editor;

/**
 * Receives the "more" button of a set row, with the row's group and child positions.
 */
public interface ItemActionListener {
    void onItemCallbackMore(int group, int child);
}
