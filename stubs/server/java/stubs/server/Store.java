/*
 * Stand-in for the distributor's backend, for development and tests; not the real server.
 *
 * Store: the server's whole state, one JSON object loaded from seed.json and changed by the
 * requests. Seed strings may hold relative dates: ${D-3} (yyyy-MM-dd, 3 days ago), ${M-1}
 * (yyyy-MM, last month), ${DM+2} (yyyy-MM of the day 2 days ahead), ${C-3} (yyyyMMdd).
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    /** Error raised by a handler; becomes an "NG" envelope with this code, message and data. */
    static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        final Object data;

        ApiException(String code, String msg) {
            this(code, msg, null);
        }

        ApiException(String code, String msg, Object data) {
            super(msg);
            this.code = code;
            this.data = data;
        }
    }

    static final String SHOP_GONE = "ERR666";

    final JSONObject data;
    /** Uploaded files by name; their names are listed in data.uploads. */
    final Map<String, byte[]> uploads = new HashMap<>();

    Store(JSONObject data) {
        this.data = data;
    }

    // ---------- seed ----------

    static JSONObject loadSeed() throws Exception {
        try (InputStream in = Store.class.getResourceAsStream("/stubs/server/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed.json not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(expandDates(out.toString(StandardCharsets.UTF_8)));
        }
    }

    private static final Pattern DATE_TOKEN = Pattern.compile("\\$\\{(DM|D|M|C)([+-]\\d+)?\\}");

    static String expandDates(String text) {
        Matcher m = DATE_TOKEN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int off = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            String v;
            switch (m.group(1)) {
                case "D":
                    v = LocalDate.now().plusDays(off).toString();
                    break;
                case "C":
                    v = LocalDate.now().plusDays(off).format(DateTimeFormatter.BASIC_ISO_DATE);
                    break;
                case "DM":
                    v = YearMonth.from(LocalDate.now().plusDays(off)).toString();
                    break;
                default:
                    v = YearMonth.now().plusMonths(off).toString();
                    break;
            }
            m.appendReplacement(sb, v);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---------- time ----------

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String month() {
        return today().substring(0, 7);
    }

    // ---------- ids and codes ----------

    int nextId(String kind) {
        JSONObject seq = obj(data, "seq");
        int v = seq.optInt(kind, 1000) + 1;
        put(seq, kind, v);
        return v;
    }

    /** prefix + today's yyyyMMdd + running number, 15 characters for a one-letter prefix. */
    String nextCode(String prefix) {
        return nextCode(prefix, new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    /** prefix + the given yyyyMMdd + running number. */
    String nextCode(String prefix, String day) {
        int n = nextId("code_" + prefix);
        String digits = String.valueOf(n);
        int width = 14 - prefix.length() - 7;
        while (digits.length() < width) {
            digits = "0" + digits;
        }
        return prefix + day + digits;
    }

    // ---------- JSON helpers ----------

    static JSONObject obj(JSONObject parent, String key) {
        JSONObject o = parent.optJSONObject(key);
        if (o == null) {
            o = new JSONObject();
            put(parent, key, o);
        }
        return o;
    }

    static JSONArray arr(JSONObject parent, String key) {
        JSONArray a = parent.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            put(parent, key, a);
        }
        return a;
    }

    JSONArray arr(String key) {
        return arr(data, key);
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String key, double value) {
        return put(o, key, (Object) Double.valueOf(value));
    }

    /** Builds an object from key, value pairs. */
    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    List<JSONObject> list(String coll, Predicate<JSONObject> filter) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(arr(coll))) {
            if (filter.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    JSONObject find(String coll, String key, Object value) {
        String v = String.valueOf(value);
        for (JSONObject o : list(arr(coll))) {
            if (o.has(key) && v.equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    static JSONArray toArray(List<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) {
            a.put(o);
        }
        return a;
    }

    /** Money and quantity rounding: 2 decimals, half up. */
    static double round2(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** A number as short text: 12.0 gives "12", 2.5 gives "2.5". */
    static String num(double v) {
        BigDecimal d = BigDecimal.valueOf(v).stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
    }

    /** True for true, 1, "1", "true" (the app sends flags in all these forms). */
    static boolean flag(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    // ---------- domain look-ups ----------

    JSONObject account() {
        return obj(data, "account");
    }

    JSONObject shop(int id) {
        return find("shops", "id", id);
    }

    /** The shop bound to the request's pin code, or ERR666. */
    JSONObject requireShop(Req r) throws ApiException {
        String pin = r.data.optString("pin_code", "");
        JSONObject device = pin.isEmpty() ? null : find("devices", "pin_code", pin);
        if (device == null) {
            throw new ApiException(SHOP_GONE, "本设备未绑定门店或已解除绑定，请重新绑定");
        }
        JSONObject shop = shop(device.optInt("shop_id"));
        if (shop == null || shop.optInt("disabled") == 1) {
            throw new ApiException(SHOP_GONE, "门店已停用，请重新绑定");
        }
        return shop;
    }

    /** The shop's user (one per shop), or null. */
    JSONObject shopUser(JSONObject shop) {
        return find("users", "shop_id", shop.optInt("id"));
    }

    JSONObject material(int id) {
        return find("materials", "material_id", id);
    }

    JSONObject materialByCode(String code) {
        return find("materials", "material_code", code);
    }

    JSONObject category(String code) {
        return find("categories", "code", code);
    }

    List<JSONObject> shopItems(String coll, JSONObject shop) {
        int id = shop.optInt("id");
        return list(coll, o -> o.optInt("shop_id") == id);
    }

    /** This server's own address as the app stores it ("host:port"). */
    String address() {
        return data.optString("server_address");
    }

    String imageDir() {
        return "/upload/images/" + account().optString("enterprise_id") + "/" + account().optString("account_id") + "/";
    }

    String materialDir() {
        return "/upload/materials/" + account().optString("enterprise_id") + "/" + account().optString("account_id") + "/";
    }

    static List<JSONObject> sortDesc(List<JSONObject> items, String key) {
        items.sort((a, b) -> {
            int c = b.optString(key).compareTo(a.optString(key));
            return c != 0 ? c : Integer.compare(b.optInt("id"), a.optInt("id"));
        });
        return items;
    }

    static List<JSONObject> page(List<JSONObject> items, int from, int size) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = Math.max(from, 0); i < items.size() && out.size() < size; i++) {
            out.add(items.get(i));
        }
        return out;
    }

    /** Keeps only the given keys of o (absent ones are skipped). */
    static JSONObject pick(JSONObject o, String... keys) {
        JSONObject out = new JSONObject();
        for (String k : keys) {
            if (o.has(k)) {
                put(out, k, o.opt(k));
            }
        }
        return out;
    }
}
