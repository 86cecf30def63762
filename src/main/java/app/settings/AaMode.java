/*
 * Maps the anti-aliasing setting between its preference string, its stored integer key, a short
 * display label and the AntiAliasMode used for drawing. An unknown string or key falls back to
 * AUTO.
 */
package app.settings;

public enum AaMode {
    AUTO(1), AA(2), TEXT(3);

    private final int key;

    AaMode(int i) {
        this.key = i;
    }

    /**
     * A null string throws NullPointerException from the switch.
     */
    public static AaMode fromPreference(String str) {
        switch (str) {
            case "aa_mode_auto":
                return AUTO;
            case "aa_mode_text":
                return TEXT;
            case "aa_mode_aa":
                return AA;
            default:
                return AUTO;
        }
    }

    public static AaMode fromValue(int i) {
        for (AaMode aaMode : values()) {
            if (aaMode.getKey() == i) {
                return aaMode;
            }
        }
        return AUTO;
    }

    public int getKey() {
        return this.key;
    }

    public String getLabel() {
        switch (this) {
            case AA:
                return "AA";
            case TEXT:
                return "TXT";
            default:
                return "AUTO";
        }
    }

    public AntiAliasMode toRenderMode() {
        // AUTO and AA both draw with NormalAA.
        return this == TEXT ? AntiAliasMode.NonTransparency : AntiAliasMode.NormalAA;
    }
}
