/*
 * Ties each ID kind to an integer key; fromKey returns NULL, key 0, for any unmatched value.
 */
package app.settings;

public enum IdType {
    THREAD(1), TRIP(2), UID(3), NULL(0);

    private final int key;

    IdType(int i) {
        this.key = i;
    }

    public static IdType fromKey(int i) {
        for (IdType idType : values()) {
            if (idType.getKey() == i) {
                return idType;
            }
        }
        return NULL;
    }

    public int getKey() {
        return this.key;
    }
}
