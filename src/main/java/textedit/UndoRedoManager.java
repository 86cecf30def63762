/*
 * Keeps undo and redo history for an EditText by watching its text changes. The watcher records
 * each change as a Change on undoStack: text removed in beforeTextChanged, and text added in
 * onTextChanged. The two halves of a replacement share one sequence id. undo and redo pop a change
 * and reverse or replay it on the stored Editable with suppressHistory set, so those edits are not
 * recorded. They then recurse while the next change carries the same id.
 */
package textedit;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Stack;

public class UndoRedoManager {

    /**
     * The top of each stack is the most recent change, and any newly recorded edit clears
     * redoStack.
     */
    Stack<Change> undoStack = new Stack<>();
    Stack<Change> redoStack = new Stack<>();

    private EditText editText;
    private Editable editable;
    private boolean suppressHistory = false;
    /**
     * Last group id handed out; changes with equal ids are undone and redone together.
     */
    int sequence;

    public UndoRedoManager(EditText editText) {
        checkNotNull(editText, "EditText");

        this.editable = editText.getText();
        this.editText = editText;
        editText.addTextChangedListener(new HistoryWatcher());

    }

    private static void checkNotNull(Object object, String message) {
        if (object == null) {
            throw new IllegalStateException(message);
        }
    }

    protected void onTextEdited(Editable editable) {
    }

    protected void onEditableChanged(Editable editable) {
    }

    public final void clearHistory() {
        undoStack.clear();
        redoStack.clear();
    }

    /**
     * The history is cleared and the replacement runs with recording off, so the reset itself
     * cannot be undone.
     */
    public final void resetText(CharSequence charSequence) {
        clearHistory();
        suppressHistory = true;
        this.editable.replace(0, this.editable.length(), charSequence);
        suppressHistory = false;
    }


    public final void redo() {
        if (this.redoStack.empty()) {
            return;
        }

        suppressHistory = true;

        UndoRedoManager.Change change = this.redoStack.pop();
        this.undoStack.push(change);

        if (change.inserted) {
            this.editable.insert(change.start, change.text);
            if (change.end == change.start) {
                this.editText.setSelection(change.start + change.text.length());
            } else {
                this.editText.setSelection(change.start, change.end);
            }
        } else {
            this.editable.delete(change.start, change.start + change.text.length());
            this.editText.setSelection(change.start, change.start);
        }

        suppressHistory = false;

        if (!this.redoStack.empty()) {
            if (this.redoStack.peek().sequenceId == change.sequenceId) {
                redo();
            }
        }
    }

    public final void undo() {
        if(this.undoStack.empty()) {
            return;
        }

        suppressHistory = true;

        UndoRedoManager.Change change = this.undoStack.pop();
        this.redoStack.push(change);

        // Worked case: replacing "ab" at 3 with "c" records a deletion of "ab" (start 3, end 5),
        // then an insertion of "c", both with one id. Undo first removes "c" and leaves the cursor
        // at 3. Seeing the same id on top, it then reinserts "ab" and selects 3 to 5.
        if (change.inserted) {
            this.editable.delete(change.start, change.start + change.text.length());
            this.editText.setSelection(change.start, change.start);
        } else {
            this.editable.insert(change.start, change.text);
            if (change.end == change.start) {
                this.editText.setSelection(change.start + change.text.length());
            } else {
                this.editText.setSelection(change.start, change.end);
            }
        }

        suppressHistory = false;

        if (!this.undoStack.empty()) {
            if (this.undoStack.peek().sequenceId == change.sequenceId) {
                undo();
            }
        }
    }

    /**
     * inserted true means the text was added at start. end stays equal to start unless extended,
     * and it decides whether restoring the text selects it or only places the cursor after it.
     */
    private class Change {

        int end;
        boolean inserted;
        int sequenceId;
        int start;
        CharSequence text;

        public Change(CharSequence text, int start, boolean inserted) {
            this.text = text;
            this.start = start;
            this.end = start;
            this.inserted = inserted;
        }

        public void extendEnd(int count) {
            this.end += count;
        }

        public void setSequenceId(int sequenceId) {
            this.sequenceId = sequenceId;
        }

    }

    private class HistoryWatcher implements TextWatcher {

        @Override // android.text.TextWatcher
        public final void afterTextChanged(Editable editable) {
            if (suppressHistory) {
                return;
            }
            // A different Editable replaces the stored one, so later undo and redo act on the one
            // the watcher last reported.
            if (editable != UndoRedoManager.this.editable) {
                UndoRedoManager.this.editable = editable;
                onEditableChanged(editable);
            }
            onTextEdited(editable);
        }

        @Override // android.text.TextWatcher
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            if (suppressHistory) {
                return;
            }
            int end = start + count;
            if (end <= start || end > charSequence.length()) {
                return;
            }

            CharSequence subSequence = charSequence.subSequence(start, end);
            if (subSequence.length() <= 0) {
                return;
            }
            Change c = new Change(subSequence, start, false);
            // A single-character deletion such as a backspace keeps end at start, so undoing it
            // puts the cursor after the restored character. A one-for-one replacement or a longer
            // deletion instead gets its restored text selected.
            if (count > 1) {
                c.extendEnd(count);
            } else if (count == 1 && count == after) {
                c.extendEnd(count);
            }

            undoStack.push(c);
            redoStack.clear();
            sequence++;
            c.setSequenceId(sequence);

        }

        @Override // android.text.TextWatcher
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            if (suppressHistory) {
                return;
            }
            int end = start + count;
            if (end <= start) {
                return;
            }

            CharSequence subSequence = charSequence.subSequence(start, end);

            if (subSequence.length() <= 0) {
                return;
            }

            Change c = new Change(subSequence, start, true);
            undoStack.push(c);
            redoStack.clear();
            // A nonzero before means this insertion replaced text just recorded as a deletion, so
            // it takes that deletion's id instead of a new one.
            if (before > 0) {
                c.setSequenceId(sequence);
            } else {
                sequence++;
                c.setSequenceId(sequence);
            }


        }
    }
}
