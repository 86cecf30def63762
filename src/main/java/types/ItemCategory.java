package types;

import app.settings.StorageKey;

/**
 * Which stored list a queued job works on. The value travels in a Parcel, so keep it stable.
 */
public enum ItemCategory {
    NULL(0, StorageKey.NULL);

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
        return NULL;
    }

    public int getValue() {
        return this.value;
    }

    public StorageKey getKey() {
        return this.key;
    }
}
