/*
 * Queue node for a pending send whose offer result is always OFFER_SUCCESS; subclasses decide how
 * a close reaches them.
 */
package app.channel;

import kotlinx.coroutines.channels.AbstractChannelKt;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract class AbstractSendNode<E>
extends LockFreeLinkedListNode
implements Sender<E> {
  public abstract void resumeWithClosed(ClosedSendChannel<?> closeSent);

  @Override
  public Symbol getOfferResult() {
    return AbstractChannelKt.OFFER_SUCCESS;
  }
}
