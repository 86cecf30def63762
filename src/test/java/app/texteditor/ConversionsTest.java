/*
 * Exercises the text editor's conversions through KanaHalfWidth and TextArtGenerator, plus two
 * flows through TextEditFragment hosted in MainActivity. Most checks are plain string-in,
 * string-out comparisons. Where padding blanks are produced, their exact mix depends on font
 * metrics, so those results are matched against BLANKS instead of compared literally. The split
 * test also writes parts to HistoryDatabase and reads back what the editor stored.
 */
package app.texteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.history.HistoryDatabase;
import app.priledor.KanaHalfWidth;
import app.priledor.TextArtGenerator;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;

/**
 * The seven conversions of the text editor's convert menu, and a frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversionsTest {

    /**
     * Regex class for one padding blank: any space from U+2002 to U+200A or the ideographic space
     * U+3000.
     */
    private static final String BLANKS = "[\u2002-\u200a\u3000]";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void halfWidthKana() {
        // Voiced kana become two half-width characters, base plus mark, so three input characters
        // give five.
        assertEquals("ｱｶﾞﾊﾟ", KanaHalfWidth.toHalfWidthKana("アガパ"));
    }

    @Test
    public void dropFirstCharacter() {
        // Every output line, the last included, ends in a newline, even though the input has none
        // at its end.
        assertEquals("b\nd\n", KanaHalfWidth.dropLineHead("ab\ncd"));
    }

    @Test
    public void cornerBrackets() {
        assertEquals("「ab」\n「cd」\n", KanaHalfWidth.wrapCornerBrackets("ab\ncd"));
    }

    @Test
    public void parentheses() {
        assertEquals("（ab）\n（cd）\n", KanaHalfWidth.wrapFullWidthParens("ab\ncd"));
    }

    @Test
    public void cutToWidth() {
        // the character crossing the width of "ああ" goes, spaces of its overshoot stand before the rest
        assertTrue(new TextArtGenerator(context).cutToWidth("ああああ", "ああ").matches(BLANKS + "+あ\n"));
    }

    @Test
    public void padToWidth() {
        // A line wider than the target keeps three characters here and still gains a trailing
        // newline.
        assertEquals("あああ\n", new TextArtGenerator(context).padToWidth("ああああ", "ああ"));
        // a shorter line gets spaces up to the target width
        assertTrue(new TextArtGenerator(context).padToWidth("あ", "ああ").matches("あ" + BLANKS + "+\n"));
    }

    @Test
    public void splitPart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryDatabase db = HistoryDatabase.getInstance(activity);
        // The entry and part are stored first so the editor has an entryId and partId to save
        // against.
        long entryId = db.setEditAA(new EditAA());
        EditAAPart part = new EditAAPart();
        part.entryId = entryId;
        part.label = "AA1";
        part.text = "ああああ";
        part.orderNo = 5;
        part.y = 3;
        part.partId = db.setEditAAPart(part);

        TextEditFragment editor = TextEditFragment.newInstance(0, part, true, "none");
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_container, editor, TextEditFragment.TAG).commitNow();
        TextView body = editor.requireView().findViewById(R.id.post_page_body);
        // After this cursor report, onConfirm leaves the head of the text in the editor and stores
        // the rest as a new part.
        editor.onCursorMoved(0, 0, "", "ああ");
        editor.onConfirm();

        assertEquals("あああ\n", body.getText().toString());
        // The new part is expected second in what getEditAAPartsByDel returns for this entry. It
        // takes orderNo 6, one past the original's 5, and keeps the original's y of 3.
        List<EditAAPart> parts = db.getEditAAPartsByDel(entryId, false);
        assertEquals(2, parts.size());
        EditAAPart cut = parts.get(1);
        assertTrue(cut.text.matches(BLANKS + "+あ\n"));
        assertEquals(6, cut.orderNo);
        assertEquals(3, cut.y);
    }

    @Test
    public void backKeyClosesTheEditorOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditAAPart part = new EditAAPart();
        part.entryId = HistoryDatabase.getInstance(activity).setEditAA(new EditAA());
        part.text = "あ";
        TextEditFragment editor = TextEditFragment.newInstance(0, part, true, "none");
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_container, editor, TextEditFragment.TAG).commitNow();
        View body = editor.requireView().findViewById(R.id.post_page_body);

        // one press sends a key-down and a key-up; only the release closes the editor
        assertTrue(body.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(editor.isAdded());
        assertTrue(body.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(editor.isAdded());
    }

    @Test
    public void frameAroundTwoLines() {
        // String.split drops trailing empty strings, so four lines means top border, two framed
        // lines and bottom border.
        String[] lines = new TextArtGenerator(context).doubleBoxFrame("ab\ncd").split("\n");

        assertEquals(4, lines.length);
        assertTrue(lines[0].matches("┏━{2,}┓"));
        // Inner lines may carry trailing blanks so that both reach the same right edge as the
        // borders.
        assertTrue(lines[1].matches("┃ab" + BLANKS + "*┃"));
        assertTrue(lines[2].matches("┃cd" + BLANKS + "*┃"));
        // The bottom border is the top one with its corners swapped, so both have the same length.
        assertEquals(lines[0].replace('┏', '┗').replace('┓', '┛'), lines[3]);
    }
}
