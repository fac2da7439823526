/*
 * Sends JSON requests to a server and downloads images over HTTP. A WebClientHolder made by create
 * starts out holding the app version, the stored pin code and the logged-in user id, and chained
 * put calls add more fields and file paths. doPost then sends all of it as one form field to a URL
 * built from a host and a method name, and wraps the reply in a CommonResult. getBitmap and
 * getImageBytes download raw bytes through readInputStream, and every path relies on the shared
 * context field having been set first.
 */
package cn.valrolor.shopkeeper.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;

import com.pridevel.communication.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebClientHelper {
    /**
     * The first argument fills the host part and the second the path, always with the http scheme.
     */
    private static final String URL_TEMPLATE = "http://%1$s/%2$s";

    /**
     * Application context, assigned from outside by the subclass's init_; the holder, preferences
     * and error messages all read it.
     */
    Context context;

    public class WebClientHolder {
        JSONObject data = new JSONObject();
        HashMap<String, String> fileParams = new HashMap<String, String>();
        String baseURL, method;

        WebClientHolder(String baseURL, String method) {
            this.baseURL = baseURL;
            this.method = method;
            try {
                // The version code is added as app_version; if the package cannot be found, the
                // field is silently left out.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                try {
                    data.put("app_version", pInfo.versionCode);
                } catch (JSONException e) {
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            InterfacePref_ pref = new InterfacePref_(context);
            String pinCode = pref.pinCode().get();
            // An empty or null pin code is not sent at all.
            if (!TextUtils.isEmpty(pinCode))
                try {
                    data.put("pin_code", pinCode);
                } catch (JSONException e) {
                }
            AppPref_ appPref = new AppPref_(context);
            int id = appPref.loginUserID().get();
            // A stored id of zero is left out of the request.
            if (id != 0)
                try {
                    data.put("user_id", id);
                } catch (JSONException e) {
                }
        }

        /**
         * Each put overload writes into data and returns this so calls can chain; a JSONException
         * is only printed, and the field is skipped.
         */
        public WebClientHolder put(String name, Object value) {
            try {
                data.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public WebClientHolder putFile(String paramName, String filepath) {
            fileParams.put(paramName, filepath);
            return this;
        }

        public WebClientHolder put(String name, boolean value)
                throws JSONException {
            try {
                data.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public WebClientHolder put(String name, double value)
                throws JSONException {
            try {
                data.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public WebClientHolder put(String name, int value) throws JSONException {
            try {
                data.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public WebClientHolder put(String name, long value) throws JSONException {
            try {
                data.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * JSONObject.putOpt does nothing when the name or value is null, so optional fields can be
         * passed without checks.
         */
        public WebClientHolder putOpt(String name, Object value) {
            try {
                data.putOpt(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public CommonResult doPost() throws Exception {
            // The timeout is in milliseconds, so this waits 30 seconds.
            return doPost(30000);
        }

        public CommonResult doPost(int connectivityTimeout) throws Exception {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                // The whole JSON object travels as the single form field named data, with files
                // sent alongside under their own names.
                params.put("data", data.toString());
                WebClient webClient = new WebClient(connectivityTimeout);
                String result = webClient.doPost(String.format(
                        URL_TEMPLATE,
                        baseURL != null ? baseURL : new InterfacePref_(context)
                                .serverUrl().get(), method), params, fileParams);
                return new CommonResult(result);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("webclient", "错误信息:" + e.getMessage());
                // Any failure, including parsing the reply into CommonResult, reaches callers only
                // as the localized network-error message; the original cause is only logged.
                throw new Exception(context.getString(R.string.internet_error));
            }
        }
    }

    public WebClientHolder create(String baseURL, String method) {
        return new WebClientHolder(baseURL, method);
    }

    /**
     * Uses the server address stored in preferences.
     */
    public WebClientHolder create(String method) {
        return new WebClientHolder(null, method);
    }

    public static boolean isShopUnavailable(CommonResult commonResult) {
        // True only when the result's error code equals this exact string.
        return TextUtils.equals("ERR666", commonResult.getErrorCode());
    }

    public Bitmap getBitmap(String url, int ConnectivityTimeout) {
        byte[] data = getImageBytes(url, ConnectivityTimeout);
        // Null or zero-length data yields null, and decodeByteArray itself returns null for bytes
        // it cannot decode.
        if (data != null && data.length != 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    public byte[] getImageBytes(String imageURL, int ConnectivityTimeout) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(imageURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(ConnectivityTimeout);
            // The same value bounds both connecting and each read.
            conn.setReadTimeout(ConnectivityTimeout);
            InputStream inStream = conn.getInputStream();
            return readInputStream(inStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the bytes are fully read, or after a failure, so the connection is always
            // released.
            if (conn != null)
                conn.disconnect();
        }
        // Reached on any exception, such as a malformed URL, a timeout, or an error status making
        // getInputStream throw.
        return null;
    }

    /**
     * 从输入流中获取字节数组
     */
    protected byte[] readInputStream(InputStream inputStream) throws Exception {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // Copies up to 1024 bytes per pass until read returns -1 at end of stream.
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            inputStream.close();
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(context.getString(R.string.internet_error));
        }
    }
}
