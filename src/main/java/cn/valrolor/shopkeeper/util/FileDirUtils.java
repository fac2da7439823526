/*
 * Builds app folder path strings by appending fixed subfolder names to a base directory read from
 * manifest meta-data. It also resolves the primary external files directory.
 */
package cn.valrolor.shopkeeper.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

public class FileDirUtils {

    public static final String getBaseDir(Context context) {
        // Every subfolder helper below concatenates onto this value, so it is expected to end with
        // a slash. The literal here is passed as the fallback argument of the meta-data lookup.
        return MetaDataUtils.getAppMetaDataString(context, "base_dir", "/RudianShopKeeper/");
    }

    public static String getUpdateDir(Context context) {
        return getBaseDir(context) + "update/";
    }

    public static String getImageCacheDir(Context context) {
        return getBaseDir(context) + ".ImageCache/";
    }

    public static String getTempDir(Context context) {
        return getBaseDir(context) + ".Temp/";
    }

    public static String getTempImagePath(Context context) {
        // Contains a %1$d placeholder, so callers must String.format it with an integer; for
        // example, 3 gives upload_photo_3.jpg inside the temp folder.
        return getTempDir(context) + "upload_photo_%1$d.jpg";
    }

    public static String getRemoteHelpDir(Context context) {
        String flavor = MetaDataUtils.getAppMetaDataString(context, "", "");

        // An empty lookup result yields /help/; any other value v yields /help/v/.
        if (TextUtils.isEmpty(flavor)) {
            return "/help/";
        } else {
            return "/help/" + flavor + "/";
        }
    }

    public static String getGlideCacheDir(Context context) {
        return getBaseDir(context) + ".GlideCache/";
    }

    public static String getPrimaryExternalStorageDir(Context context) {
        return getPrimaryExternalStorageDir(context, null);
    }

    public static String getPrimaryExternalStorageDir(Context context, String type) {
        if (context == null) {
            // A null context yields the four-letter text null, not a null reference.
            return "null";
        } else {
            // Index 0 of getExternalFilesDirs is the primary external storage, and a null type
            // selects the root of the app's files directory there.
            return ContextCompat.getExternalFilesDirs(context, type)[0].getAbsolutePath();
        }
    }
}
