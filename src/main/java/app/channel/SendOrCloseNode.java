/*
 * Base list node for queued sends and close markers; subclasses supply the receive result, removal
 * preparation and close handling, and onRemoved does nothing by default.
 */
package app.channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract class SendOrCloseNode
        extends LockFreeLinkedListNode {
  public void onRemoved() {
  }

  public abstract Object getReceiveResult();

  public abstract Symbol prepareRemove(LockFreeLinkedListNode.PrepareOp otherOp);

  public abstract void onClosed();

}
