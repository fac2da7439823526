// Stand-in for trinea android-common's CacheManager: a small replacement written from this app's
// callers; not the original library.
package cn.trinea.android.common.util;

import cn.trinea.android.common.service.impl.ImageCache;

/**
 * Hands out the app's image cache.
 */
public class CacheManager {

    private CacheManager() {
    }

    /**
     * A new, empty image cache each call: the app asks again after every release, and each
     * caller sets its own folder, listeners and index on what it gets.
     */
    public static ImageCache getImageCache() {
        return new ImageCache();
    }
}
