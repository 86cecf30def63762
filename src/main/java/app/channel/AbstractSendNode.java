package app.channel;

import kotlinx.coroutines.internal.b0_2;
import kotlinx.coroutines.internal.o_2;

/**
 * Queued sender node. A successful offer to it reports OFFER_SUCCESS.
 */
public abstract class AbstractSendNode<E>
extends o_2
implements Sender<E> {
  public abstract void resumeWithClosed(ClosedSendChannel<?> closeSent);

  @Override
  public b0_2 getOfferResult() {
    return ChannelSymbols.OFFER_SUCCESS;
  }
}
