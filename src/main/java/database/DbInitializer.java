/*
 * Runs schema setup for the history database by opening it for writing once.
 */
package database;

import android.content.Context;

import app.history.HistoryDatabase;

/**
 * Brings the stored data up to the current schema: opening the database for writing runs
 * HistoryDatabase's onCreate/onUpgrade.
 */
public final class DbInitializer {
    public static void migrate(Context context) {
        // The returned database is discarded; the call is made only so that the open helper
        // creates or upgrades the schema.
        HistoryDatabase.getInstance(context).getWritableDatabase();
    }
}
