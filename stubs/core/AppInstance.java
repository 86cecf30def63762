/*
 * Stand-in for the app instance of a library not served here (Firebase): a plain stand-in with only
 * the members the code calls.
 */
package core;

public interface AppInstance {
    boolean isPrimary();

    boolean isDataCollectionDefaultEnabled();
}
