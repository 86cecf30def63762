package app.channel;

import kotlinx.coroutines.internal.b0_2;
import kotlinx.coroutines.internal.o_2;

/**
 * offerInternal calls completeResume only after tryResumeSend returns non-null.
 */
public interface Sender<E> {
  public b0_2 tryResumeSend(E idempotent, o_2.b_2 otherOp);

  public void completeResume(E token);

  public Object getOfferResult();
}
