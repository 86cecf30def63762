/*
 * Channel that holds at most one element. A send either hands the element straight to a waiting
 * receiver or overwrites the stored value, and any replaced element goes to onUndeliveredElement.
 * One ReentrantLock guards the value and is held by offerInternal, pollInternal and
 * enqueueReceiveInternal, so queueing a receiver can't interleave with an offer's check.
 * offerInternal has no failure result: it returns success, a close token, or the resumed
 * receiver's offer result.
 */
package app.channel;

import app.function.Function1;

import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;
import kotlinx.coroutines.channels.AbstractChannel;
import kotlinx.coroutines.channels.AbstractChannelKt;
import kotlinx.coroutines.channels.Closed;
import kotlinx.coroutines.channels.Receive;
import kotlinx.coroutines.channels.ReceiveOrClosed;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;
import kotlinx.coroutines.internal.UndeliveredElementException;

public class ConflatedChannel<E>
extends AbstractChannel<E> {
  private final ReentrantLock lock = new ReentrantLock();
  /**
   * EMPTY marks an empty slot; any other value is an element waiting for the next poll.
   */
  private Object value = AbstractChannelKt.EMPTY;

  public ConflatedChannel(Function1<? super E, Unit> onUndeliveredElement) {
    super(onUndeliveredElement);
  }

  /**
   * An overwritten element goes to callUndeliveredElementCatchingException with
   * onUndeliveredElement. Any non-null result is returned rather than thrown, so the new element
   * is stored first.
   */
  private final UndeliveredElementException replaceValue(Object e) {
    UndeliveredElementException result = null;
    // An empty slot reports nothing, so the first send after a poll never triggers the callback.
    if (this.value != AbstractChannelKt.EMPTY) {
      kotlin.jvm.functions.Function1<E, Unit> onUndeliveredElement = this.onUndeliveredElement;
      if (onUndeliveredElement != null) {
        result = OnUndeliveredElementKt.callUndeliveredElementCatchingException(onUndeliveredElement, (E) this.value, null);
      }
    }
    this.value = e;
    return result;
  }

  @Override
  protected String getBufferDebugString() {
    return "(value=" + this.value + ")";
  }

  @Override
  protected Object offerInternal(E element) {
    // Set inside the loop and read after the labelled block, once the lock has been released.
    ReceiveOrClosed<E> receive;
    ReentrantLock lock = this.lock;
    lock.lock();
    // Breaking out of this block skips buffering and leaves the try, so the lock is released
    // before completeResumeReceive runs.
    resumed : {
      try {
        // Close is checked first, so a send after closing neither resumes a receiver nor changes
        // the value.
        Closed<?> closed = getClosedForSend();
        if (closed != null) {
          return closed;
        }
        buffered : {
          // Receivers can only be waiting while the slot is empty. With a stored value the loop is
          // skipped and the new element overwrites the old one.
          if (this.value == AbstractChannelKt.EMPTY) {
            // A null from tryResumeReceive moves on to the next queued receiver.
            do {
              receive = takeFirstReceiveOrPeekClosed();
              if (receive == null) {
                // No receiver is queued, so the element is stored instead.
                break buffered;
              }
              // A close found at the head of the receive queue becomes the offer result.
              if (receive instanceof Closed) {
                return receive;
              }
            } while (receive.tryResumeReceive(element, null) == null);
            break resumed;
          }
        }
        // The value is already replaced when the error is thrown, so the new element stays stored
        // even if the callback for the old one failed.
        UndeliveredElementException error = replaceValue(element);
        if (error != null) {
          throw error;
        }
        return AbstractChannelKt.OFFER_SUCCESS;
      } finally {
        lock.unlock();
      }
    }
    // Runs outside the lock and finishes the handoff that tryResumeReceive claimed.
    receive.completeResumeReceive(element);
    return receive.getOfferResult();
  }

  /**
   * Uses the same lock as offer and poll, so a receiver can't be queued between an offer's look at
   * the queue and its write to value.
   */
  @Override
  protected boolean enqueueReceiveInternal(Receive<? super E> node) {
    ReentrantLock lock = this.lock;
    lock.lock();
    try {
      return super.enqueueReceiveInternal(node);
    } finally {
      lock.unlock();
    }
  }

  @Override
  protected final boolean isBufferAlwaysEmpty() {
    return false;
  }

  @Override
  protected final boolean isBufferEmpty() {
    return this.value == AbstractChannelKt.EMPTY;
  }

  @Override
  protected final boolean isBufferAlwaysFull() {
    return false;
  }

  /**
   * Never full, because a send always has room by overwriting.
   */
  @Override
  protected final boolean isBufferFull() {
    return false;
  }

  @Override
  protected Object pollInternal() {
    Object result;
    ReentrantLock lock = this.lock;
    lock.lock();
    try {
      result = this.value;
      // Nothing stored: returns the close token when closed for send, else POLL_FAILED.
      if (this.value == AbstractChannelKt.EMPTY) {
        result = getClosedForSend();
        result = result == null ? AbstractChannelKt.POLL_FAILED : result;
      } else {
        // Taking the element resets the slot, so each stored element is returned by at most one
        // poll.
        this.value = AbstractChannelKt.EMPTY;
      }
    } finally {
      lock.unlock();
    }
    return result;
  }
}
