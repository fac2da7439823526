// Stand-in for trinea android-common's ImageMemoryCache: a small replacement written from this
// app's callers; not the original library.
package cn.trinea.android.common.service.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import cn.trinea.android.common.entity.FailedReason;

/**
 * Loads images by URL on background threads and keeps them in a memory cache.
 * <p>
 * {@link #get(String, View)} answers at once from memory, otherwise it loads the image and calls
 * the listener back on the main thread. Several requests for the same URL share one load, and a
 * URL that keeps failing is retried with a growing delay (up to a minute) so that listeners which
 * retry on failure do not flood the network.
 */
public class ImageMemoryCache {

    /**
     * Callbacks of {@link #get(String, View)}; all of them run on the main thread.
     */
    public interface OnImageCallbackListener {

        /** Called before the cache is looked up. */
        void onPreGet(String imageUrl, View view);

        /** The image was got, either from memory (isInMemory) or by loading it. */
        void onGetSuccess(String imageUrl, Bitmap loadedImage, View view, boolean isInMemory);

        /** The image could not be got. */
        void onGetFailed(String imageUrl, Bitmap loadedImage, View view, FailedReason failedReason);

        /** The image is not in memory and is being loaded. */
        void onGetNotInCache(String imageUrl, View view);
    }

    private static final int THREAD_POOL_SIZE = 3;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;
    private static final long MAX_RETRY_DELAY = 60000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Entry> memoryCache;
    /** URL → views waiting for its load; the key exists while a load is pending. */
    private final Map<String, List<View>> waiting = new HashMap<String, List<View>>();
    /** The URL each view asked for last; an older load finishing later is not shown on it. */
    private final Map<View, String> viewUrls = new WeakHashMap<View, String>();
    /** URL → number of failed loads in a row. */
    private final Map<String, Integer> failures = new HashMap<String, Integer>();

    private ScheduledThreadPoolExecutor executor;
    private OnImageCallbackListener onImageCallbackListener;
    private long validTime = -1;

    private static class Entry {
        final Bitmap bitmap;
        final long time;

        Entry(Bitmap bitmap, long time) {
            this.bitmap = bitmap;
            this.time = time;
        }
    }

    public ImageMemoryCache() {
        long maxBytes = Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        memoryCache = new LruCache<String, Entry>((int) Math.max(maxBytes, 1024 * 1024)) {
            @Override
            protected int sizeOf(String key, Entry value) {
                return Math.max(1, value.bitmap.getByteCount());
            }
        };
    }

    public void setOnImageCallbackListener(OnImageCallbackListener onImageCallbackListener) {
        this.onImageCallbackListener = onImageCallbackListener;
    }

    /**
     * How long, in milliseconds, a cached image stays valid; a negative value (-1) means forever.
     */
    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }

    public long getValidTime() {
        return validTime;
    }

    /**
     * Gets the image of the URL for the view. Returns true when it was in memory (the listener has
     * then already been told); otherwise it is loaded and the listener is called back later.
     * An empty URL gets no callback and returns false.
     */
    public boolean get(final String imageUrl, final View view) {
        if (TextUtils.isEmpty(imageUrl)) {
            return false;
        }
        OnImageCallbackListener listener = onImageCallbackListener;
        if (listener != null) {
            listener.onPreGet(imageUrl, view);
        }
        synchronized (this) {
            if (view != null) {
                viewUrls.put(view, imageUrl);
            }
        }

        Bitmap bitmap = getFromMemory(imageUrl);
        if (bitmap != null) {
            if (listener != null) {
                listener.onGetSuccess(imageUrl, bitmap, view, true);
            }
            return true;
        }
        if (listener != null) {
            listener.onGetNotInCache(imageUrl, view);
        }

        long delay;
        synchronized (this) {
            List<View> views = waiting.get(imageUrl);
            if (views != null) {
                // A load of this URL is already under way: wait for it.
                if (!views.contains(view)) {
                    views.add(view);
                }
                return false;
            }
            views = new ArrayList<View>();
            views.add(view);
            waiting.put(imageUrl, views);
            delay = retryDelay(imageUrl);
            if (executor == null || executor.isShutdown()) {
                executor = newExecutor();
            }
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                load(imageUrl);
            }
        }, delay, TimeUnit.MILLISECONDS);
        return false;
    }

    /**
     * Empties the memory cache and stops the loader threads once the loads already asked for are
     * done (their callbacks still arrive). The cache can be used again afterwards.
     */
    public void release() {
        memoryCache.evictAll();
        synchronized (this) {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
            failures.clear();
        }
    }

    /**
     * Loads the image on a loader thread; null or an exception means failure. This class reads it
     * from the network; subclasses may add other sources.
     */
    protected Bitmap loadBitmap(String imageUrl) throws IOException {
        HttpURLConnection connection = openConnection(imageUrl);
        try {
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens a GET connection to the URL; any answer other than 200 is an IOException.
     */
    protected HttpURLConnection openConnection(String imageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + imageUrl);
        }
        return connection;
    }

    /**
     * True when something stored at the given time has outlived the valid time.
     */
    protected boolean isExpired(long time) {
        return validTime >= 0 && System.currentTimeMillis() - time > validTime;
    }

    private Bitmap getFromMemory(String imageUrl) {
        Entry entry = memoryCache.get(imageUrl);
        if (entry == null) {
            return null;
        }
        if (entry.bitmap.isRecycled() || isExpired(entry.time)) {
            memoryCache.remove(imageUrl);
            return null;
        }
        return entry.bitmap;
    }

    /** Runs on a loader thread. */
    private void load(final String imageUrl) {
        Bitmap bitmap = null;
        FailedReason reason = null;
        try {
            bitmap = loadBitmap(imageUrl);
            if (bitmap == null) {
                reason = new FailedReason(FailedReason.FailedType.ERROR_UNKNOWN,
                        new IOException("not an image: " + imageUrl));
            }
        } catch (IOException e) {
            reason = new FailedReason(FailedReason.FailedType.ERROR_IO, e);
        } catch (OutOfMemoryError e) {
            reason = new FailedReason(FailedReason.FailedType.ERROR_OUT_OF_MEMORY, e);
        } catch (RuntimeException e) {
            reason = new FailedReason(FailedReason.FailedType.ERROR_UNKNOWN, e);
        }
        synchronized (this) {
            if (bitmap != null) {
                failures.remove(imageUrl);
            } else {
                Integer count = failures.get(imageUrl);
                failures.put(imageUrl, count == null ? 1 : count + 1);
            }
        }
        if (bitmap != null) {
            memoryCache.put(imageUrl, new Entry(bitmap, System.currentTimeMillis()));
        }
        final Bitmap result = bitmap;
        final FailedReason failedReason = reason;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(imageUrl, result, failedReason);
            }
        });
    }

    /** Runs on the main thread. */
    private void deliver(String imageUrl, Bitmap bitmap, FailedReason reason) {
        List<View> views;
        List<View> current = new ArrayList<View>();
        synchronized (this) {
            views = waiting.remove(imageUrl);
            if (views == null) {
                return;
            }
            for (View view : views) {
                // Skip views that have asked for another image meanwhile.
                if (view == null || imageUrl.equals(viewUrls.get(view))) {
                    current.add(view);
                }
            }
        }
        OnImageCallbackListener listener = onImageCallbackListener;
        if (listener == null) {
            return;
        }
        for (View view : current) {
            if (bitmap != null) {
                listener.onGetSuccess(imageUrl, bitmap, view, false);
            } else {
                listener.onGetFailed(imageUrl, null, view, reason);
            }
        }
    }

    /** Delay before loading a URL: none at first, then 1 s, 2 s, 4 s ... up to a minute. */
    private long retryDelay(String imageUrl) {
        Integer count = failures.get(imageUrl);
        if (count == null || count <= 0) {
            return 0;
        }
        return Math.min(1000L << Math.min(count - 1, 6), MAX_RETRY_DELAY);
    }

    private static ScheduledThreadPoolExecutor newExecutor() {
        return new ScheduledThreadPoolExecutor(THREAD_POOL_SIZE,
                new ThreadFactory() {
                    private int count;

                    @Override
                    public synchronized Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "ImageCache-" + (++count));
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }
}
