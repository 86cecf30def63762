package app.channel;

import kotlinx.coroutines.internal.b0_2;
import kotlinx.coroutines.internal.o_2;

/**
 * Base for queued nodes. onRemoved does nothing unless a subclass overrides it.
 */
public abstract class SendOrCloseNode
        extends o_2 {
  public void onRemoved() {
  }

  public abstract Object getReceiveResult();

  public abstract b0_2 prepareRemove(o_2.b_2 otherOp);

  public abstract void onClosed();

}
