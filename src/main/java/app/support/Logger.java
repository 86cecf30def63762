/*
 * Static logging entry points that take a message, with or without a tag.
 */
package app.support;

public final class Logger {

  public static void logTagged(String tag, String message) {
  }

  public static void logMessage(String message) {
  }
}
