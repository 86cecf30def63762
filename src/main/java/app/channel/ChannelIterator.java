/*
 * Iterator whose hasNext takes a Continuation, so it can suspend before next.
 */
package app.channel;

import kotlin.coroutines.Continuation;

public interface ChannelIterator<E> {
  Object hasNext(Continuation<? super Boolean> continuation);

  E next();
}
