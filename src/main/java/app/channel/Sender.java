/*
 * Contract for queued send nodes: tryResumeSend returns a token, completeResume finishes the
 * resume, and getOfferResult reports the offer outcome.
 */
package app.channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public interface Sender<E> {
  public Symbol tryResumeSend(E idempotent, LockFreeLinkedListNode.PrepareOp otherOp);

  public void completeResume(E token);

  public Object getOfferResult();
}
