/*
 * Names the bundled font files and turns a choice into a Typeface. Every choice but DEFAULT is
 * read from the app's "fonts/" asset folder.
 */
package app.settings;

import android.content.Context;
import android.graphics.Typeface;

public enum FontType {
    GIKO("giko2.ttf"), MONAPO("monapo.ttf"), SAITAMAAR("Saitamaar.ttf"), ROBOTOJAA("RobotoJAA-Regular.ttf"), DEFAULT("");

    private final String key;

    FontType(String str) {
        this.key = str;
    }

    public static FontType fromFileName(String str) {
        for (FontType fontType : values()) {
            if (fontType.getFileName().equals(str)) {
                return fontType;
            }
        }
        // An unknown name falls back to MONAPO, not DEFAULT; an empty name matches DEFAULT.
        return MONAPO;
    }

    public String getFileName() {
        return this.key;
    }

    public Typeface loadTypeface(Context context) {
        if (this == DEFAULT) {
            return Typeface.DEFAULT;
        }
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + getFileName());
    }
}
