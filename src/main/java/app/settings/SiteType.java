/*
 * Identifies the board host type by integer key and picks the charset used for its text.
 */
package app.settings;

public enum SiteType {
    SHITARABA(1), COMAPT(2), NULL(0);

    private final int key;

    SiteType(int i) {
        this.key = i;
    }

    public static SiteType fromValue(int i) {
        for (SiteType siteType : values()) {
            if (siteType.getValue() == i) {
                return siteType;
            }
        }
        return NULL;
    }

    public String getCharsetName() {
        // Key 0 (NULL) gives UTF-8, key 1 (SHITARABA) gives EUC-JP, and every other key, here
        // COMAPT, gives Windows-31j.
        int i = this.key;
        if (i == 0) {
            return "UTF-8";
        }
        if (i != 1) {
            return "Windows-31j";
        }
        return "EUC-JP";
    }

    public int getValue() {
        return this.key;
    }
}
