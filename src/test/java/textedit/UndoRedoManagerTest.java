/*
 * Checks that an UndoRedoManager attached to an EditText undoes an insertion back to empty text
 * and redoes it to the same text.
 */
package textedit;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UndoRedoManagerTest {

    @Test
    public void undoRevertsTypedTextAndRedoPutsItBack() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        // The manager is attached before the insert, so the change happens while it is watching
        // the field.
        UndoRedoManager history = new UndoRedoManager(edit);
        edit.getText().insert(0, "ab");

        history.undo();
        assertEquals("", edit.getText().toString());
        history.redo();
        assertEquals("ab", edit.getText().toString());
    }
}
