/*
 * Closes a resource after a block of work. If the work already failed, an error from close is
 * attached to that failure as suppressed instead of replacing it.
 */
package app.util;

import java.io.Closeable;
import java.io.IOException;

import kotlin.ExceptionsKt;

public final class IoUtils {

  public static final void closeWithSuppressed(Closeable closeable, Throwable th) throws IOException {
    if (closeable != null) {
      if (th == null) {
        // With no earlier failure, an exception from close reaches the caller, and a null
        // closeable does nothing.
        closeable.close();
      } else {
        try {
          closeable.close();
        } catch (Throwable closeError) {
          ExceptionsKt.addSuppressed(th, closeError);
        }
      }
    }
  }
}
