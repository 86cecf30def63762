/*
 * Interface only: the canvas views hold an implementer and push pinch and part-position events to
 * it, and no state lives here.
 */
package synolin;

/**
 * Reports from the canvas views: pinch scale, and a part's grid position while it is dragged and
 * when it is dropped. The position is the part's index in the list given to CanvasView.setParts.
 */
public interface CanvasCallback {
    void onCanvasScale(float scaleFactor);

    void onPartMove(int position, int x, int y);

    void onPartDrop(int position, int x, int y);
}
