/*
 * Holds a single shared set of cache folders under the app's cache directory, here only the image
 * folder. getInstance builds it lazily from App.getInstance(). Each CacheFolder keeps its path and
 * creates the folder on disk only when getDirectory is called.
 */
package com.quavimex.android.cache;

import android.content.Context;

import com.quavimex.android.app.App;

import java.io.File;

/**
 * Folders under the app's cache directory, one per kind of cached data.
 */
public class CacheManager {

    private static CacheManager instance;

    private final CacheFolder imageCache;

    /**
     * synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager(App.getInstance());
        }
        return instance;
    }

    private CacheManager(Context context) {
        imageCache = new CacheFolder(new File(context.getCacheDir(), "image"));
    }

    public CacheFolder getImageCache() {
        return imageCache;
    }

    public static class CacheFolder {

        private final File directory;

        CacheFolder(File directory) {
            this.directory = directory;
        }

        /**
         * The folder is created when first asked for.
         */
        public File getDirectory() {
            // Checked on every call, so a folder deleted after creation is made again on the next
            // call.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            return directory;
        }
    }
}
