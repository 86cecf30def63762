package synolin;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "mdpi")
public class AaCanvasFragmentTest {

    @Test
    public void draggedPartSnapsToTheGridAndIsStoredOnDrop() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryDatabase db = HistoryDatabase.getInstance(activity);
        long entryId = db.setEditAA(new EditAA());
        EditAAPart part = new EditAAPart();
        part.index = entryId;
        part.label = "AA1";
        part.text = "ab";
        db.setEditAAPart(part);

        AaCanvasFragment canvas = AaCanvasFragment.newInstance(0, entryId);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_container, canvas, AaCanvasFragment.TAG).commitNow();

        // canvas font size 12 gives a grid of 8 px across and 12 px down
        View partView = ((ViewGroup) canvas.requireView().findViewById(R.id.canvas_area)).getChildAt(0);
        partView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        partView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, 30, 0));
        partView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 20, 30, 0));

        EditAAPart stored = db.getEditAAPartsByDel(entryId, false).get(0);
        assertEquals(2, stored.rows);
        assertEquals(2, stored.cols);
    }
}
