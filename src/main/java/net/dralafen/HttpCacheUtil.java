/*
 * Creates the OkHttp HTTP cache in the ok_cache folder under the app cache directory, and clears
 * it by building a Cache on that folder and deleting it.
 */
package net.dralafen;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;

public class HttpCacheUtil {

    public static void clearCache(Context context) {
        Cache cache = createCache(context);
        try {
            cache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Cache createCache(Context context) {
        File cacheDirectory = new File(context.getCacheDir().getPath() + "/ok_cache");
        // 20971520 bytes is 20 * 1024 * 1024, a size limit of 20 MiB.
        return new Cache(cacheDirectory, 20971520L);
    }
}
