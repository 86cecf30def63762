/*
 * Channel with no storage: its buffer reports both always empty and always full, so
 * AbstractChannel never keeps an element in it.
 */
package app.channel;

import app.function.Function1;

import kotlin.Unit;
import kotlinx.coroutines.channels.AbstractChannel;

/**
 * Has no buffer: isBufferEmpty is always true and isBufferAlwaysEmpty is true.
 */
public class RendezvousChannel<E>
        extends AbstractChannel<E> {
  public RendezvousChannel(Function1<? super E, Unit> onUndeliveredElement) {
    super(onUndeliveredElement);
  }

  @Override
  protected final boolean isBufferAlwaysEmpty() {
    return true;
  }

  @Override
  protected final boolean isBufferEmpty() {
    return true;
  }

  @Override
  protected final boolean isBufferAlwaysFull() {
    // Being full means a send finds no room and has to wait for a receiver.
    return true;
  }

  @Override
  protected final boolean isBufferFull() {
    return true;
  }
}
