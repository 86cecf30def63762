/*
 * Pairs each category with a fixed int for serialization and with the StorageKey used to look up
 * its list. fromValue reverses getValue by a linear search over the ten constants.
 */
package types;

import app.settings.StorageKey;

/**
 * Which stored list a queued job works on. The value travels in a Parcel, so keep it stable.
 */
public enum ItemCategory {
    // NULL checks the threads of no mark; the others, the stored thread lists HistoryDatabase.getCacheItemList serves.
    NULL(0, StorageKey.NULL), MARK1(1, StorageKey.MARK1), MARK2(2, StorageKey.MARK2), MARK3(3, StorageKey.MARK3),
    MARK4(4, StorageKey.MARK4), MARK5(5, StorageKey.MARK5), MARK6(6, StorageKey.MARK6), MARKS(7, StorageKey.MARKS),
    RECENT_READ(8, StorageKey.RECENT_READ), RECENT_POST(9, StorageKey.RECENT_POST);

    /**
     * The serialized form; fromValue depends on each constant having a distinct value.
     */
    private final int value;
    private final StorageKey key;

    ItemCategory(int value, StorageKey key) {
        this.value = value;
        this.key = key;
    }

    /**
     * An unknown value yields NULL.
     */
    public static ItemCategory fromValue(int value) {
        for (ItemCategory category : values()) {
            if (category.getValue() == value) {
                return category;
            }
        }
        // Falling back to NULL lets a stale or corrupt value still yield a usable category rather
        // than null or an exception.
        return NULL;
    }

    public int getValue() {
        return this.value;
    }

    public StorageKey getKey() {
        return this.key;
    }
}
