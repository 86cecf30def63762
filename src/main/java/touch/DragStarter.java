/*
 * Single-method hook through which a row asks its owner to begin a drag.
 */
package touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts dragging a row, for example when its handle is pressed.
 */
public interface DragStarter {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
