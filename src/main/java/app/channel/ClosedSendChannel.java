/*
 * Close marker that serves as the result of both offers and receives and carries an optional
 * cause. Its resume methods return RESUME_TOKEN at once, while completeResume and onClosed do
 * nothing. The exception getters turn it into the error that a sender or a receiver sees.
 */
package app.channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.CancellableContinuationImplKt;
import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;
import kotlinx.coroutines.channels.ClosedSendChannelException;

public final class ClosedSendChannel<E>
extends SendOrCloseNode
implements Sender<E> {
  /**
   * Public and mutable, and read on every getter call, so assigning it changes what later calls
   * return.
   */
  public Throwable cause;

  /**
   * Removal preparation reports the same resume token, with no further step.
   */
  @Override
  public Symbol prepareRemove(LockFreeLinkedListNode.PrepareOp otherOp) {
    return CancellableContinuationImplKt.RESUME_TOKEN;
  }

  /**
   * Returns the node itself rather than a symbol, so the result also carries the cause.
   */
  @Override
  public ClosedSendChannel<E> getOfferResult() {
    return this;
  }

  @Override
  public ClosedSendChannel<E> getReceiveResult() {
    return this;
  }

  /**
   * Without a cause, a new ClosedSendChannelException is built on every call. getReceiveException
   * does the same with ClosedReceiveChannelException.
   */
  public final Throwable getSendException() {
    Throwable throwable=cause;
    return throwable != null ? throwable : new ClosedSendChannelException("Channel was closed");
  }

  public final Throwable getReceiveException() {
    Throwable throwable=cause;
    return throwable != null ? throwable : new ClosedReceiveChannelException("Channel was closed");
  }

  /**
   * Nothing to finish, because tryResumeSend already answered with the token.
   */
  @Override
  public void completeResume(E token) {
  }

  /**
   * A close marker counts as resumable straight away, with no continuation behind it.
   */
  @Override
  public Symbol tryResumeSend(E idempotent, LockFreeLinkedListNode.PrepareOp otherOp) {
    return CancellableContinuationImplKt.RESUME_TOKEN;
  }

  @Override
  public String toString() {
    return "Closed@" + DebugStringsKt.getHexAddress(this) + "[" + this.cause + "]";
  }

  @Override
  public void onClosed() {
  }
}
