/*
 * Defines four reading themes, each found by name, that give hex color strings without a leading
 * '#' for page background, text, links and accents. Most getters only tell BLACK apart from the
 * rest.
 */
package app.settings;

public enum ThemeColor {
    WHITE("white"), GRAY("gray"), SEPIA("sepia"), BLACK("black");

    private final String color;

    ThemeColor(String str) {
        this.color = str;
    }

    public static ThemeColor fromColorName(String str) {
        for (ThemeColor themeColor : values()) {
            if (themeColor.getColorName().equals(str)) {
                return themeColor;
            }
        }
        // An unknown or null name falls back to WHITE, since equals(null) is false.
        return WHITE;
    }

    public String getAccentColor() {
        return this == BLACK ? "83ca8a" : "5fbb68";
    }

    public String getBackgroundColor() {
        switch (this) {
            case GRAY:
                return "eaeaea";
            case SEPIA:
                return "fbf0d9";
            case BLACK:
                return "232323";
            default:
                // WHITE takes this default; the background is the only color that tells WHITE
                // apart from SEPIA, since getTextColor groups them too.
                return "fefefe";
        }
    }

    public String getColorName() {
        return this.color;
    }

    public String getDividerColor() {
        return this == BLACK ? "ffffff" : "666666";
    }

    public String getHighlightColor() {
        return this == BLACK ? "c07d6a" : "65382b";
    }

    public String getLinkColor() {
        return this == BLACK ? "4982ce" : "3030fa";
    }

    public String getSecondaryTextColor() {
        // Unlike the other getters, these are three-digit hex strings.
        return this == BLACK ? "aaa" : "666";
    }

    public String getTextColor() {
        switch (this) {
            case GRAY:
                return "303030";
            case BLACK:
                return "efefef";
            default:
                return "333333";
        }
    }

    public String getVisitedLinkColor() {
        return this == BLACK ? "4982ce" : "3069b4";
    }
}
