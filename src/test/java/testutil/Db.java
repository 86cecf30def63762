/*
 * Clears the private static instance field of HistoryDatabase by reflection, so no test sees a
 * database held over from an earlier one.
 */
package testutil;

import java.lang.reflect.Field;

import app.history.HistoryDatabase;

/**
 * HistoryDatabase is a process-wide singleton; each Robolectric test gets a new application and
 * an empty data folder, so the held instance is dropped before each test.
 */
public final class Db {
    public static void reset() throws Exception {
        Field field = HistoryDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
