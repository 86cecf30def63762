/*
 * Lists the AA files that sit directly in the public download folder, sorted by path, as
 * AALocalSet items. Each item carries the file's name, absolute path as key, modified time and
 * size. Subfolders and files with other extensions are skipped.
 */
package app.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import app.settings.ListState;
import app.settings.StorageKey;

import net.r401.yaruobbs.data.model.Item;

/**
 * Lists the AA files (.mlt, .ast, .ybbs, .txt) of the download folder as AALocalSet items whose
 * key is the file's path.
 */
public class LocalSetLoader {
    private final Context context;

    public LocalSetLoader(Context context) {
        this.context = context;
    }

    public ListState load(Item item) {
        ListState state = new ListState();
        state.currentItem = item;
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // listFiles returns null when the folder cannot be listed; the state is then returned with
        // no items and without the 200 status.
        if (files == null) return state;
        Arrays.sort(files);
        for (File file : files) {
            // The name is lowercased first, so FOO.MLT matches as well.
            if (!file.isFile() || !file.getName().toLowerCase().matches(".*\\.(mlt|ast|ybbs|txt)$")) continue;
            Item set = new Item(StorageKey.AALocalSet);
            set.name = file.getName();
            set.key = file.getAbsolutePath();
            set.timestamp = file.lastModified();
            set.size = (int) file.length();
            state.items.add(set);
        }
        state.statusCode = 200;
        return state;
    }
}
