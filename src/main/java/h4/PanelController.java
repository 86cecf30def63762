/*
 * Switches the orientation of the LinearLayout that holds the home button between a column and a
 * row. The wide flag is always stored, but it is only applied while the controller is not paused,
 * and resume re-applies the latest stored value.
 */
package h4;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.r401.yaruobbs.R;

/**
 * Lays out the list's button panel, the row that holds R.id.button_home: a column at the side on
 * wide layouts, a row at the bottom otherwise. A change made while paused is applied on resume.
 */
public class PanelController {
    private final LinearLayout panel;
    private boolean wide;
    private boolean paused;

    public PanelController(LayoutInflater inflater, ViewGroup container, View view) {
        // The home button's parent must be a LinearLayout, or this cast throws.
        panel = (LinearLayout) view.findViewById(R.id.button_home).getParent();
    }

    public void update(Activity activity, boolean wide) {
        this.wide = wide;
        // While paused the value is only stored, and the newest one wins on resume.
        if (!paused) {
            apply();
        }
    }

    private void apply() {
        // Wide layouts stack the buttons vertically; all others lay them out horizontally.
        panel.setOrientation(wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // This applies even when nothing changed while paused.
        apply();
    }
}
