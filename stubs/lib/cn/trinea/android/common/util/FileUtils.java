// Stand-in for trinea android-common's FileUtils: a small replacement written from this app's
// callers; not the original library.
package cn.trinea.android.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers used by the app: existence, size and writing a stream to a path.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * True when the path names an existing regular file.
     */
    public static boolean isFileExist(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    /**
     * The file's length in bytes, or -1 when it is not an existing file.
     */
    public static long getFileSize(String filePath) {
        if (!isFileExist(filePath)) {
            return -1;
        }
        return new File(filePath).length();
    }

    /**
     * Writes the whole stream to the path, replacing the file and creating its parent folders.
     * The stream is read to its end but not closed. Returns false (and leaves no file) when
     * writing failed.
     */
    public static boolean writeFile(String filePath, InputStream stream) {
        if (filePath == null || filePath.length() == 0 || stream == null) {
            return false;
        }
        File file = new File(filePath);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            // A half-written file is worse than none.
            closeQuietly(out);
            out = null;
            file.delete();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
