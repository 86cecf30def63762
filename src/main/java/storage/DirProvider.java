/*
 * Resolves the app-specific external "export" folder from a Context and returns its path, looking
 * it up again on every call.
 */
package storage;

import android.content.Context;

/**
 * Folders the app writes its files to.
 */
public final class DirProvider {

    /**
     * The app's "export" folder on external storage, created when missing. Exported sets and
     * screenshots go here.
     */
    public static String getExportDir(Context context) {
        return context.getExternalFilesDir("export").getPath();
    }
}
