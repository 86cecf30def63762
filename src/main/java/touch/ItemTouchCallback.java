/*
 * Bridges ItemTouchHelper gesture callbacks to an ItemTouchListener and to rows that implement
 * SelectableViewHolder. getMovementFlags builds the allowed directions from two toggles, so
 * flipping a toggle affects the next flag query. onMove and onSwiped forward adapter positions to
 * the listener. onSelectedChanged and clearView bracket each gesture with onSelected and
 * onDeselected on the row.
 */
package touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes vertical drags and horizontal swipes on to an ItemTouchListener. Drags start only
 * through ItemTouchHelper.startDrag, never by long press, and each gesture can be switched off.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchListener listener;
    /**
     * Both gestures start enabled; the setters only flip these flags, which are read on each
     * getMovementFlags and isItemViewSwipeEnabled call.
     */
    private boolean dragEnabled = true;
    private boolean swipeEnabled = true;

    public ItemTouchCallback(ItemTouchListener listener) {
        this.listener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Returning false leaves drag start to an explicit startDrag call, such as one made by a
        // DragStarter from a row's handle.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drags may only move vertically; with both toggles off the combined flags are zero and
        // the row cannot be moved or swiped.
        int dragFlags = dragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int swipeFlags = swipeEnabled ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The listener's boolean tells ItemTouchHelper whether the row really moved; false keeps
        // it at its old position.
        return listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored, so a swipe to either side dismisses the row.
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Idle is excluded because the helper reports the end of a gesture with an idle state and
        // usually a null holder; deselection is handled in clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) viewHolder).onSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The base cleanup runs first, so the row's own onDeselected reset comes after the
        // helper's default view reset.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) viewHolder).onDeselected();
        }
    }
}
