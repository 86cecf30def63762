package app.channel;

import kotlinx.coroutines.internal.b0_2;
import kotlinx.coroutines.internal.o_2;
import kotlinx.coroutines.l0_2;
import kotlinx.coroutines.n_2;

/**
 * Close token. Offer and receive both return this object, so callers detect closure by its type.
 */
public final class ClosedSendChannel<E>
extends SendOrCloseNode
implements Sender<E> {
  public Throwable cause;

  @Override
  public b0_2 prepareRemove(o_2.b_2 otherOp) {
    return n_2.a;
  }

  @Override
  public ClosedSendChannel<E> getOfferResult() {
    return this;
  }

  @Override
  public ClosedSendChannel<E> getReceiveResult() {
    return this;
  }

  /**
   * Without a cause, a new ClosedSendException is built on every call. getReceiveException does
   * the same with ClosedReceiveException.
   */
  public final Throwable getSendException() {
    Throwable throwable=cause;
    return throwable != null ? throwable : new ClosedSendException("Channel was closed");
  }

  public final Throwable getReceiveException() {
    Throwable throwable=cause;
    return throwable != null ? throwable : new ClosedReceiveException("Channel was closed");
  }

  @Override
  public void completeResume(E token) {
  }

  @Override
  public b0_2 tryResumeSend(E idempotent, o_2.b_2 otherOp) {
    return n_2.a;
  }

  @Override
  public String toString() {
    return "Closed@" + l0_2.b(this) + "[" + this.cause + "]";
  }

  @Override
  public void onClosed() {
  }
}
