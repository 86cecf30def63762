package app.channel;

import app.core.u_2;
import app.function.l_2;

public final class ChannelKt {
  /**
   * Capacity mapping: -2 gives a buffered channel (default capacity under SUSPEND, else 1). -1
   * gives a conflated channel and needs SUSPEND. 0 gives rendezvous, or a buffer of 1 without
   * SUSPEND. MAX_VALUE gives unlimited. 1 with DROP_OLDEST gives conflated. Any other value gives
   * a buffered channel of that size.
   */
  public static final <E> Channel<E> create(int capacity, BufferOverflow onBufferOverflow, l_2<? super E, u_2> onUndeliveredElement) {
    Channel<E> channel;
    if (capacity == -2) {
      channel = new BufferedChannel<>(onBufferOverflow == BufferOverflow.SUSPEND ? Channel.Factory.getDefaultCapacity() : 1, onBufferOverflow, onUndeliveredElement);
    } else if (capacity != -1) {
      channel = capacity != 0 ? capacity != Integer.MAX_VALUE ? capacity == 1 && onBufferOverflow == BufferOverflow.DROP_OLDEST ? new ConflatedChannel<>(onUndeliveredElement) : new BufferedChannel<>(capacity, onBufferOverflow, onUndeliveredElement) : new UnlimitedChannel<>(onUndeliveredElement) : onBufferOverflow == BufferOverflow.SUSPEND ? new RendezvousChannel<>(onUndeliveredElement) : new BufferedChannel<>(1, onBufferOverflow, onUndeliveredElement);
    } else {
      boolean bl = onBufferOverflow == BufferOverflow.SUSPEND;
      if (bl) {
        channel = new ConflatedChannel<>(onUndeliveredElement);
      } else {
        String message = "CONFLATED capacity cannot be used with non-default onBufferOverflow";
        throw new IllegalArgumentException(message.toString());
      }
    }
    return channel;
  }

  /**
   * Each bit in n resets one argument: 1 sets capacity 0, 2 sets SUSPEND, 4 drops the undelivered
   * callback.
   */
  public static Channel createDefault(int capacity, BufferOverflow onBufferOverflow, l_2 onUndeliveredElement, int n, Object object) {
    if ((n & 1) != 0) {
      capacity = 0;
    }
    if ((n & 2) != 0) {
      onBufferOverflow = BufferOverflow.SUSPEND;
    }
    if ((n & 4) != 0) {
      onUndeliveredElement = null;
    }
    return ChannelKt.create(capacity, onBufferOverflow, onUndeliveredElement);
  }
}
