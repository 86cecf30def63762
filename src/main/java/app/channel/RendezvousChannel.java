package app.channel;

import app.core.u_2;
import app.function.l_2;

/**
 * Has no buffer: isBufferEmpty is always true and isRendezvous is true.
 */
public class RendezvousChannel<E>
        extends AbstractChannel<E> {
  public RendezvousChannel(l_2<? super E, u_2> onUndeliveredElement) {
    super(onUndeliveredElement);
  }

  @Override
  protected final boolean isRendezvous() {
    return true;
  }

  @Override
  protected final boolean isBufferEmpty() {
    return true;
  }
}
