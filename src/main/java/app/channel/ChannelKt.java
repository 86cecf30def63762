/*
 * Picks a channel implementation from a capacity code and an overflow policy; createDefault fills
 * defaults from a bit mask, then delegates to create.
 */
package app.channel;

import app.function.Function1;

import kotlin.Unit;
import kotlinx.coroutines.channels.ArrayChannel;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.LinkedListChannel;

public final class ChannelKt {
  public static final <E> Channel<E> create(int capacity, BufferOverflow onBufferOverflow, Function1<? super E, Unit> onUndeliveredElement) {
    Channel<E> channel;
    // Code -2 means a buffered channel: with SUSPEND it gets the library default capacity, and
    // with any other policy a capacity of 1.
    if (capacity == -2) {
      channel = new ArrayChannel<>(onBufferOverflow == BufferOverflow.SUSPEND ? Channel.Factory.getCHANNEL_DEFAULT_CAPACITY$kotlinx_coroutines_core() : 1, onBufferOverflow, onUndeliveredElement);
    } else if (capacity != -1) {
      // Capacity 0 gives a RendezvousChannel under SUSPEND and otherwise a one-slot ArrayChannel.
      // Integer.MAX_VALUE gives a LinkedListChannel. Capacity 1 with DROP_OLDEST gives a
      // ConflatedChannel. Any other capacity gives an ArrayChannel of that size, so 5 with SUSPEND
      // builds ArrayChannel(5).
      channel = capacity != 0 ? capacity != Integer.MAX_VALUE ? capacity == 1 && onBufferOverflow == BufferOverflow.DROP_OLDEST ? new ConflatedChannel<>(onUndeliveredElement) : new ArrayChannel<>(capacity, onBufferOverflow, onUndeliveredElement) : new LinkedListChannel<>(onUndeliveredElement) : onBufferOverflow == BufferOverflow.SUSPEND ? new RendezvousChannel<>(onUndeliveredElement) : new ArrayChannel<>(1, onBufferOverflow, onUndeliveredElement);
    } else {
      // Code -1 is conflated and accepts only SUSPEND; any other policy throws.
      if (onBufferOverflow == BufferOverflow.SUSPEND) {
        channel = new ConflatedChannel<>(onUndeliveredElement);
      } else {
        throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
      }
    }
    return channel;
  }

  /**
   * Each set bit in n replaces one argument: bit 1 sets capacity to 0, bit 2 sets SUSPEND, and bit
   * 4 sets a null callback. For example, n of 3 ends in create(0, SUSPEND, callback), which builds
   * a RendezvousChannel.
   */
  public static Channel createDefault(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement, int n, Object object) {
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
