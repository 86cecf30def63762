/*
 * Drives AaCanvasFragment inside a real MainActivity to check part dragging, the part list and the
 * comic-view image export. openCanvas stores a new EditAA with one part labelled AA1 holding ab,
 * then adds the fragment for that entry with commitNow so its view exists at once. Part views are
 * reached as children of canvas_area, and stored parts are read back with
 * getEditAAPartsByDel(entryId, false). The mdpi qualifier fixes the density at 1, so touch
 * coordinates are in the grid's own pixels.
 */
package synolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.history.HistoryDatabase;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;
import storage.DirProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "mdpi")
public class AaCanvasFragmentTest {

    private MainActivity activity;
    /**
     * Id of the EditAA created by openCanvas, used to read its parts back.
     */
    private long entryId;

    // A canvas of MainActivity with one AA part
    private AaCanvasFragment openCanvas() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryDatabase db = HistoryDatabase.getInstance(activity);
        // setEditAA returns the new entry's id; the part is tied to it through entryId.
        entryId = db.setEditAA(new EditAA());
        EditAAPart part = new EditAAPart();
        part.entryId = entryId;
        part.label = "AA1";
        part.text = "ab";
        db.setEditAAPart(part);

        AaCanvasFragment canvas = AaCanvasFragment.newInstance(0, entryId);
        // commitNow attaches the fragment and creates its view synchronously, so requireView works
        // straight after. The TAG is what onCancel is given later.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_container, canvas, AaCanvasFragment.TAG).commitNow();
        return canvas;
    }

    @Test
    public void draggedPartSnapsToTheGridAndIsStoredOnDrop() {
        AaCanvasFragment canvas = openCanvas();
        HistoryDatabase db = HistoryDatabase.getInstance(activity);

        // canvas font size 12 gives a grid of 8 px across and 12 px down
        View partView = ((ViewGroup) canvas.requireView().findViewById(R.id.canvas_area)).getChildAt(0);
        partView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // On the 8 by 12 px grid, 20 px across is 2.5 columns and 30 px down is 2.5 rows. Both
        // stored values are 2, so a halfway offset lands on 2, not 3.
        partView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, 30, 0));
        partView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 20, 30, 0));

        // Reading from the database shows the position is written on drop, not only moved on
        // screen.
        EditAAPart stored = db.getEditAAPartsByDel(entryId, false).get(0);
        assertEquals(2, stored.x);
        assertEquals(2, stored.y);
    }

    @Test
    public void partIsKeptWithinTheEditorWidth() {
        AaCanvasFragment canvas = openCanvas();

        // the editor is 90 columns wide
        shadowOf(Looper.getMainLooper()).idle();
        View partView = ((ViewGroup) canvas.requireView().findViewById(R.id.canvas_area)).getChildAt(0);
        partView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 2000 px across is 250 columns at 8 px each, far past the 90-column edge. The stored x
        // must still be under 90.
        partView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2000, 0, 0));
        partView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 2000, 0, 0));

        assertTrue(HistoryDatabase.getInstance(activity).getEditAAPartsByDel(entryId, false).get(0).x < 90);
    }

    @Test
    public void addedPartIsListed() {
        AaCanvasFragment canvas = openCanvas();
        // Adding a text part grows the list from openCanvas's single part to two.
        canvas.requireView().findViewById(R.id.button_add_TXT).performClick();

        RecyclerView list = canvas.requireView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void cancelledEmptyPartLeavesTheList() {
        AaCanvasFragment canvas = openCanvas();
        canvas.requireView().findViewById(R.id.button_add_AA).performClick();
        // the set list closed without a choice
        activity.onCancel(1, AaCanvasFragment.TAG);

        RecyclerView list = canvas.requireView().findViewById(R.id.list);
        // After the cancel, both the list and the stored parts are back to the single part from
        // openCanvas.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, HistoryDatabase.getInstance(activity).getEditAAPartsByDel(entryId, false).size());
    }

    @Test
    public void newEntryKeepsItsPartsOnReload() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No entry is stored first. The text part added below is the only part the reload can
        // find.
        AaCanvasFragment canvas = AaCanvasFragment.newInstance(0, 1000);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_container, canvas, AaCanvasFragment.TAG).commitNow();
        canvas.requireView().findViewById(R.id.button_add_TXT).performClick();
        // Choosing normal view mode reloads the canvas, and the part added before must still be
        // among canvas_area's children.
        shadowOf(activity).clickMenuItem(R.id.menu_view_mode_normal);

        assertEquals(1, ((ViewGroup) canvas.requireView().findViewById(R.id.canvas_area)).getChildCount());
    }

    @Test
    public void comicViewImageShowsThePartsText() throws Exception {
        openCanvas();
        shadowOf(activity).clickMenuItem(R.id.menu_view_mode_comic);
        // Sharing an image writes a PNG whose name starts with canvas_ into the export folder,
        // which is read below.
        shadowOf(activity).clickMenuItem(R.id.menu_share_image);

        File[] saved = new File(DirProvider.getExportDir(activity)).listFiles((dir, name) -> name.startsWith("canvas_"));
        byte[] png = Files.readAllBytes(saved[0].toPath());
        // The saved file is decoded rather than a view snapshot, so the check covers what a share
        // would send.
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        boolean dark = false;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Any pixel with a red value below 0x60 counts as dark. An image with no dark
                // pixel at all fails.
                dark |= Color.red(image.getPixel(x, y)) < 0x60;
            }
        }
        assertTrue(dark);
    }
}
