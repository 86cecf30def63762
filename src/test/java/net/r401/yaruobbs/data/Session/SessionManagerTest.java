/*
 * Tests SessionManager, which keeps a stack of Items for each app mode and maps the stack's head
 * to a ViewType destination. Its state is saved in a SharedPreferences file named session. The
 * item helper gives every Item id 5 and the given boardId, so only kind varies between pushes.
 * Push, pop and setMode all take the preferences; the tests read LAST_SESSION_BBS and
 * LAST_SESSION_APP_MODE back to see what was saved.
 */
package net.r401.yaruobbs.data.Session;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.StorageKey;
import app.settings.ViewType;
import net.r401.yaruobbs.data.model.Item;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * Robolectric gives each test a fresh application, so this file starts empty in every test.
     */
    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);

    private static Item item(StorageKey kind, String key) {
        Item item = new Item(kind);
        item.id = 5;
        item.boardId = key;
        return item;
    }

    @Test
    public void bbsStackPushesPopsAndResolves() {
        SessionManager session = new SessionManager(prefs);
        // An empty stack resolves to the board index.
        assertEquals(ViewType.GO_BBS_INDEX, session.resolveDestination());

        session.push(item(StorageKey.BBS, ""), prefs);
        session.push(item(StorageKey.THREAD, "1"), prefs);
        session.push(item(StorageKey.THREAD, "1"), prefs);
        assertEquals(ViewType.GO_BBS_THREAD, session.resolveDestination());
        // 5, the id every pushed item carries, is what ends up under LAST_SESSION_BBS.
        assertEquals(5, prefs.getLong("LAST_SESSION_BBS", -1));

        // A push marks the head as shown, so a pop drops it and returns the one below.
        assertEquals(StorageKey.BBS, session.pop(prefs).kind);
        assertEquals(StorageKey.BBSes, session.peek().kind);
        // Popping at the bottom keeps returning the BBSes root rather than emptying the stack, and
        // the destination falls back to the board index.
        assertEquals(StorageKey.BBSes, session.pop(prefs).kind);
        assertEquals(StorageKey.BBSes, session.pop(prefs).kind);
        assertEquals(ViewType.GO_BBS_INDEX, session.resolveDestination());
    }

    @Test
    public void editorModeKeepsItsOwnStack() {
        SessionManager session = new SessionManager(prefs);
        // Switching to EDITOR on a fresh session resolves to the editor index.
        session.setMode(ViewType.EDITOR, prefs);
        assertEquals(ViewType.GO_EDITOR_INDEX, session.resolveDestination());

        session.push(item(StorageKey.THREAD, "1"), prefs);
        // A THREAD pushed in editor mode does not become the head; the peek still shows the
        // SetList root.
        assertEquals(StorageKey.SetList, session.peek().kind);
        // An AAStorySet push is what leads to the editor thread destination.
        session.push(item(StorageKey.AAStorySet, ""), prefs);
        assertEquals(ViewType.GO_EDITOR_THREAD, session.resolveDestination());

        // Back in BBS mode the board stack is still empty, and LAST_SESSION_APP_MODE now holds
        // BBS's key.
        session.setMode(ViewType.BBS, prefs);
        assertEquals(ViewType.GO_BBS_INDEX, session.resolveDestination());
        assertEquals(ViewType.BBS.getKey(), prefs.getInt("LAST_SESSION_APP_MODE", 0));
    }

    @Test
    public void parcelKeepsThePlaceAndThePendingSkip() {
        SessionManager session = new SessionManager(prefs);
        session.push(item(StorageKey.BBS, ""), prefs);
        session.push(item(StorageKey.THREAD, "1"), prefs);
        Parcel parcel = Parcel.obtain();
        session.writeToParcel(parcel, 0);
        // Rewinds so that CREATOR reads from the start of what writeToParcel wrote, as Android
        // does when it restores state.
        parcel.setDataPosition(0);
        SessionManager restored = SessionManager.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The restored copy keeps the shown-head mark: its first pop skips the thread and returns
        // BBS, then the BBSes root follows.
        assertEquals(ViewType.GO_BBS_THREAD, restored.resolveDestination());
        assertEquals(StorageKey.BBS, restored.pop(prefs).kind);
        assertEquals(StorageKey.BBSes, restored.pop(prefs).kind);
    }
}
