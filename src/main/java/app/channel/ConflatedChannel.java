package app.channel;

import app.core.u_2;
import app.function.l_2;

import java.util.concurrent.locks.ReentrantLock;

import kotlinx.coroutines.internal.j0_2;
import kotlinx.coroutines.internal.v_2;

/**
 * Holds at most one element, and a newer send replaces it. value is read and written only while
 * lock is held.
 */
public class ConflatedChannel<E>
extends AbstractChannel<E> {
  private final ReentrantLock lock = new ReentrantLock();
  /**
   * EMPTY marks an empty slot, so a stored null still counts as a value.
   */
  private Object value = ChannelSymbols.EMPTY;

  public ConflatedChannel(l_2<? super E, u_2> onUndeliveredElement) {
    super(onUndeliveredElement);
  }

  /**
   * An overwritten element goes to v_2.d with onUndeliveredElement. Any non-null result is
   * returned rather than thrown, so the new element is stored first.
   */
  private final j0_2 replaceValue(Object e) {
    j0_2 result = null;
    if (this.value != ChannelSymbols.EMPTY) {
      l_2<E, u_2> onUndeliveredElement = this.onUndeliveredElement;
      if (onUndeliveredElement != null) {
        result = v_2.d(onUndeliveredElement, this.value, null, 2, null);
      }
    }
    this.value = e;
    return result;
  }

  @Override
  protected String describeBuffer() {
    return "(value=" + this.value + ")";
  }

  /**
   * With the slot empty, the element goes straight to a waiting receiver if one exists. Otherwise
   * it is stored, replacing any earlier value. A closed channel returns its token.
   */
  @Override
  protected Object offerInternal(E element) {
    Sender<E> receive;
    ReentrantLock lock = this.lock;
    lock.lock();
    resumed : {
      try {
        ClosedSendChannel<?> closed = closedForSend();
        if (closed != null) {
          return closed;
        }
        buffered : {
          if (this.value == ChannelSymbols.EMPTY) {
            // A null from tryResumeSend moves on to the next queued receiver.
            do {
              receive = takeFirstReceiveOrClosed();
              if (receive == null) {
                break buffered;
              }
              if (receive instanceof ClosedSendChannel) {
                return receive;
              }
            } while (receive.tryResumeSend(element, null) == null);
            // Skips storing. The receiver is resumed after the lock is released.
            break resumed;
          }
        }
        j0_2 error = replaceValue(element);
        if (error != null) {
          // The replacement has already happened, so the new element stays even though this
          // throws.
          throw error;
        }
        return ChannelSymbols.OFFER_SUCCESS;
      } finally {
        lock.unlock();
      }
    }
    receive.completeResume(element);
    return receive.getOfferResult();
  }

  @Override
  protected boolean enqueueNode(AbstractSendNode<? super E> node) {
    ReentrantLock lock = this.lock;
    lock.lock();
    try {
      return super.enqueueNode(node);
    } finally {
      lock.unlock();
    }
  }

  @Override
  protected final boolean isRendezvous() {
    return false;
  }

  @Override
  protected final boolean isBufferEmpty() {
    return this.value == ChannelSymbols.EMPTY;
  }

  @Override
  protected Object pollValue() {
    Object result;
    ReentrantLock lock = this.lock;
    lock.lock();
    try {
      result = this.value;
      // Nothing stored: returns the close token when closed for send, else POLL_EMPTY.
      if (this.value == ChannelSymbols.EMPTY) {
        result = closedForSend();
        result = result == null ? ChannelSymbols.POLL_EMPTY : result;
      } else {
        // Taking the value empties the slot, so each element is polled at most once.
        this.value = ChannelSymbols.EMPTY;
        u_2 unit = u_2.a;
      }
    } finally {
      lock.unlock();
    }
    return result;
  }
}
