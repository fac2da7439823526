package cn.valrolor.shopkeeper.modules;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonResult {

    public static final String OK = "OK";
    public static final String NG = "NG";

    /**
     * Ex:
     * {

     "status": "OK",

     "error": {
     "code":"File not found",
     "msg":"Path or image not found"
     },

     "data": {

     "filePath": "/ymb/"

     }

     }
     */

    private String status;
    private JSONObject error;
    private Object data;

    /**
     * Parses the text as a JSON object, and throws JSONException if it is not one. After this,
     * error and data are never null.
     */
    public CommonResult(String rawJson) throws JSONException{

        final JSONObject json = new JSONObject(rawJson);

        // optString returns "" when "status" is missing, so compare it with OK or NG rather than
        // null.
        status = json.optString("status");
        error = json.optJSONObject("error");
        if (error == null) {
            error = new JSONObject();
        }
        data = json.opt("data");
        // opt returns null only for a missing key. A JSON null is JSONObject.NULL, which both
        // getters below replace with an empty container.
        if (data == null) {
            data = new JSONObject();
        }

    }

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return error.optString("code");
    }

    public String getErrorMsg() {
        return error.optString("msg");
    }

    /**
     * @return true if the data param is a json array
     */
    public boolean isDataAJsonArray() {
        return data instanceof JSONArray;
    }

    /**
     * Returns a new empty object when data is an array or scalar, so anything written to it is not
     * kept.
     */
    public JSONObject getData() {
        if (data instanceof JSONObject) {
            return (JSONObject)data;
        } else {
            return new JSONObject();
        }
    }

    public JSONArray getDataArray (){
        if (data instanceof JSONArray) {
            return (JSONArray)data;
        } else {
            return new JSONArray();
        }
    }

}
