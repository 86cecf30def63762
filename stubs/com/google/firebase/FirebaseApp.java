/*
 * Stand-in for the app instance of Firebase common (Firebase): a plain stand-in with only the
 * members the code calls.
 */
package com.google.firebase;

public interface FirebaseApp {
    boolean isDefaultApp();

    boolean isDataCollectionDefaultEnabled();
}
