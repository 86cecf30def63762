/*
 * Touch listener that lets a dialog react to touches outside its content. A touch inside the
 * content rectangle is left to the view; any other touch is copied and passed to
 * Dialog.onTouchEvent. The window origin is fixed at construction, and the content rectangle is
 * rebuilt on every event from that origin plus the content view's offset and size.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DialogTouchListener implements View.OnTouchListener {

  private final Dialog dialog;
  private final int left;
  private final int top;
  private final int touchSlop;

  /**
   * Only the window's left and top are kept, and the touch slop is read once from the dialog's
   * context.
   */
  public DialogTouchListener(Dialog dialog, Rect windowRect) {
    this.dialog = dialog;
    left = windowRect.left;
    top = windowRect.top;
    touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // Content bounds in the event's coordinates. For example, window left 40, content left 8 and
    // width 200 give 48 to 248.
    View content = view.findViewById(android.R.id.content);
    int contentLeft = left + content.getLeft();
    int contentRight = contentLeft + content.getWidth();
    int contentTop = top + content.getTop();
    int contentBottom = contentTop + content.getHeight();
    RectF contentRect = new RectF(contentLeft, contentTop, contentRight, contentBottom);
    
    // Returning false leaves touches inside the content to normal handling.
    if (contentRect.contains(motionEvent.getX(), motionEvent.getY())) {
      return false;
    }

    // Edits go to a copy, so the delivered event is left as it was.
    MotionEvent motionEventCopy = MotionEvent.obtain(motionEvent);
    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
      motionEventCopy.setAction(MotionEvent.ACTION_OUTSIDE);
    }
    // Before Android P the copy becomes a DOWN at a point outside the window, which replaces any
    // ACTION_OUTSIDE set above.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      motionEventCopy.setAction(MotionEvent.ACTION_DOWN);
      // Place the event just past the touch slop, outside the dialog window.
      motionEventCopy.setLocation(-touchSlop - 1, -touchSlop - 1);
    }
    view.performClick();

    return dialog.onTouchEvent(motionEventCopy);
  }
}
