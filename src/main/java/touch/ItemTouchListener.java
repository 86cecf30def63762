/*
 * Positions are the adapter positions read by ItemTouchCallback when the gesture event fires.
 */
package touch;

/**
 * An adapter whose rows can be moved by drag or removed by swipe.
 */
public interface ItemTouchListener {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
