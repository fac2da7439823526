// Stand-in for trinea android-common's ImageCache: a small replacement written from this app's
// callers; not the original library.
package cn.trinea.android.common.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.trinea.android.common.util.FileUtils;

/**
 * An {@link ImageMemoryCache} that also keeps every loaded image as a file in the cache folder.
 * <p>
 * A URL is looked up in memory, then in the cache folder, and only then downloaded into it. The
 * file is decoded with the sample size the {@link CompressListener} picks for it. The index of
 * cached files (URL → file, time) is kept across releases with {@link #saveDataToDb} and
 * {@link #initData}, in the SharedPreferences named after the tag.
 */
public class ImageCache extends ImageMemoryCache {

    /**
     * Picks the decode sample size (BitmapFactory.Options.inSampleSize) for a cached image file.
     */
    public interface CompressListener {
        int getCompressSize(String imagePath);
    }

    private static final String PREFERENCES_SUFFIX = "_image_cache";
    private static final String DEFAULT_FOLDER = "ImageCache";

    /** URL → cached file. */
    private final Map<String, CacheFile> files = new ConcurrentHashMap<String, CacheFile>();
    private volatile Context context;
    private volatile String cacheFolder;
    private volatile CompressListener compressListener;

    private static class CacheFile {
        final String path;
        final long time;

        CacheFile(String path, long time) {
            this.path = path;
            this.time = time;
        }
    }

    public ImageCache() {
        super();
    }

    /**
     * The context is used for the default cache folder (the app's cache dir) when none is set.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setCacheFolder(String cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    public void setCompressListener(CompressListener compressListener) {
        this.compressListener = compressListener;
    }

    /**
     * Reloads the index of cached files saved under the tag, skipping files that are gone.
     * Returns false when there is no context or tag.
     */
    public boolean initData(Context context, String tag) {
        if (context == null || TextUtils.isEmpty(tag)) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(tag + PREFERENCES_SUFFIX,
                Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!(entry.getValue() instanceof String)) {
                continue;
            }
            // Stored as "time|path".
            String value = (String) entry.getValue();
            int bar = value.indexOf('|');
            if (bar <= 0) {
                continue;
            }
            try {
                long time = Long.parseLong(value.substring(0, bar));
                String path = value.substring(bar + 1);
                if (FileUtils.isFileExist(path) && !files.containsKey(entry.getKey())) {
                    files.put(entry.getKey(), new CacheFile(path, time));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return true;
    }

    /**
     * Saves the index of cached files under the tag, replacing what was saved before.
     */
    public boolean saveDataToDb(Context context, String tag) {
        if (context == null || TextUtils.isEmpty(tag)) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(tag + PREFERENCES_SUFFIX,
                Context.MODE_PRIVATE).edit();
        editor.clear();
        for (Map.Entry<String, CacheFile> entry : files.entrySet()) {
            CacheFile file = entry.getValue();
            if (FileUtils.isFileExist(file.path)) {
                editor.putString(entry.getKey(), file.time + "|" + file.path);
            }
        }
        return editor.commit();
    }

    @Override
    protected Bitmap loadBitmap(String imageUrl) throws IOException {
        File folder = folder();
        if (folder == null) {
            // Nowhere to keep files: memory only.
            return super.loadBitmap(imageUrl);
        }
        String path = cachedPath(imageUrl);
        if (path == null) {
            path = new File(folder, fileName(imageUrl)).getPath();
            download(imageUrl, path);
            files.put(imageUrl, new CacheFile(path, System.currentTimeMillis()));
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        CompressListener listener = compressListener;
        options.inSampleSize = listener == null ? 1 : Math.max(1, listener.getCompressSize(path));
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            // Not an image: forget the file so the next get downloads it again.
            files.remove(imageUrl);
            new File(path).delete();
        }
        return bitmap;
    }

    /** The cached file of the URL, or null when there is none or it has expired. */
    private String cachedPath(String imageUrl) {
        CacheFile file = files.get(imageUrl);
        if (file == null) {
            return null;
        }
        if (!FileUtils.isFileExist(file.path) || isExpired(file.time)) {
            files.remove(imageUrl);
            new File(file.path).delete();
            return null;
        }
        return file.path;
    }

    private void download(String imageUrl, String path) throws IOException {
        HttpURLConnection connection = openConnection(imageUrl);
        try {
            InputStream in = connection.getInputStream();
            String temp = path + ".tmp";
            try {
                if (!FileUtils.writeFile(temp, in)) {
                    throw new IOException("cannot write " + temp);
                }
            } finally {
                in.close();
            }
            File target = new File(path);
            target.delete();
            if (!new File(temp).renameTo(target)) {
                new File(temp).delete();
                throw new IOException("cannot write " + path);
            }
        } finally {
            connection.disconnect();
        }
    }

    private File folder() {
        String folder = cacheFolder;
        if (!TextUtils.isEmpty(folder) && !"null".equals(folder)) {
            return new File(folder);
        }
        Context current = context;
        return current == null ? null : new File(current.getCacheDir(), DEFAULT_FOLDER);
    }

    /** MD5 of the URL, plus the extension of its file name when it has a short one. */
    private static String fileName(String imageUrl) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(imageUrl.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            name = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            name = Integer.toHexString(imageUrl.hashCode());
        } catch (IOException e) {
            name = Integer.toHexString(imageUrl.hashCode());
        }
        String path = imageUrl;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int hash = path.indexOf('#');
        if (hash >= 0 && hash < end) {
            end = hash;
        }
        path = path.substring(0, end);
        String extension = path.substring(path.lastIndexOf('/') + 1);
        int dot = extension.lastIndexOf('.');
        if (dot >= 0) {
            extension = extension.substring(dot);
            if (extension.matches("\\.[A-Za-z0-9]{1,5}")) {
                name += extension;
            }
        }
        return name;
    }
}
