/*
 * Stand-in for the distributor's backend, for development and tests; not the real server.
 *
 * AccountApi: account look-up, app version, phone validation codes, device binding (pin codes),
 * shop info and settings, shop users and login, profile changes, bulletins, questions and answers,
 * image uploads and the home-screen counters.
 */
package stubs.server;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.Store.ApiException;

final class AccountApi {

    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    private final Store s;
    private final SecureRandom random = new SecureRandom();

    AccountApi(Store store) {
        this.s = store;
    }

    void register(Map<String, StubServer.Api> m) {
        m.put("api/get-account-info", this::accountInfo);
        m.put("app-version/get-last-app-version", this::lastAppVersion);
        m.put("shop/get-validation-code", this::validationCode);
        m.put("shop/register-device", this::registerDevice);
        m.put("shop/get-shop-info", r -> shopInfo(s.requireShop(r)));
        m.put("shop/get-app-setting", this::appSetting);
        m.put("shop/get-shop-user", this::shopUsers);
        m.put("shop/termina_log", this::loginLog);
        m.put("shop/unbind-device", this::unbindDevice);
        m.put("shop/update-shop-info", this::updateShopInfo);
        m.put("shop/update-user-info", this::updateUserInfo);
        m.put("announcement/get-announcement-info", this::bulletins);
        m.put("announcement/read-announcement", this::readBulletin);
        m.put("qacenter/get-question-unread-count", this::unreadCount);
        m.put("qacenter/get-question-history", this::questionHistory);
        m.put("qacenter/delete-question", this::deleteQuestion);
        m.put("qacenter/read-question", this::readQuestion);
        m.put("qacenter/get-question-detail", this::questionDetail);
        m.put("qacenter/post-image", r -> postImage(r, "q"));
        m.put("order/post-image", r -> postImage(r, "o"));
        m.put("qacenter/new-answer", this::newAnswer);
        m.put("qacenter/new-question", this::newQuestion);
        m.put("sign/get-unsign-count", this::unsignCount);
    }

    // ---------- account, device, session ----------

    private Object accountInfo(Req r) throws ApiException {
        JSONObject acc = s.account();
        String id = r.data.optString("account_id", "").trim();
        if (id.isEmpty() || !id.equals(acc.optString("account_id"))) {
            throw new ApiException("ERR101", "企业账号不存在，请检查后重新输入");
        }
        return Store.json("api_address", s.address(), "account_id", acc.optString("account_id"),
                "enterprise_id", acc.optString("enterprise_id"), "enterprise_name", acc.optString("enterprise_name"));
    }

    private Object lastAppVersion(Req r) throws ApiException {
        if (!r.data.optString("pin_code", "").isEmpty()) {
            s.requireShop(r);
        }
        JSONObject v = Store.copy(Store.obj(s.data, "app_version"));
        String url = v.optString("apk_url");
        if (url.startsWith("/")) {
            Store.put(v, "apk_url", "http://" + s.address() + url);
        }
        return v;
    }

    private static boolean validPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    private void checkAccount(Req r) throws ApiException {
        JSONObject acc = s.account();
        if (!acc.optString("account_id").equals(r.data.optString("account_id"))
                || !acc.optString("enterprise_id").equals(r.data.optString("enterprise_id"))) {
            throw new ApiException("ERR101", "企业账号不存在，请检查后重新输入");
        }
    }

    /** Shops whose user logs in with this phone number. */
    private List<JSONObject> shopsOfPhone(String phone) {
        return s.list("shops", shop -> {
            JSONObject u = s.shopUser(shop);
            return u != null && phone.equals(u.optString("login_user_id")) && shop.optInt("disabled") != 1;
        });
    }

    private Object validationCode(Req r) throws ApiException {
        checkAccount(r);
        String phone = r.data.optString("login_user_id", "").trim();
        if (!validPhone(phone)) {
            throw new ApiException("ERR102", "手机号码格式不正确");
        }
        List<JSONObject> shops = shopsOfPhone(phone);
        if (shops.isEmpty()) {
            throw new ApiException("ERR103", "该手机号未登记为任何门店的联系人");
        }
        String shopId = r.data.optString("shop_id", "");
        JSONObject shop = null;
        if (shopId.isEmpty()) {
            if (shops.size() > 1) {
                JSONArray list = new JSONArray();
                for (JSONObject sh : shops) {
                    list.put(Store.json("shop_id", String.valueOf(sh.optInt("id")), "shop_name", sh.optString("shop_name")));
                }
                return list;
            }
            shop = shops.get(0);
        } else {
            for (JSONObject sh : shops) {
                if (shopId.equals(String.valueOf(sh.optInt("id")))) {
                    shop = sh;
                }
            }
            if (shop == null) {
                throw new ApiException("ERR104", "所选门店与手机号不匹配");
            }
        }
        String code = String.format("%06d", random.nextInt(1000000));
        JSONArray codes = s.arr("validation_codes");
        for (int i = codes.length() - 1; i >= 0; i--) {
            JSONObject c = codes.optJSONObject(i);
            if (c != null && phone.equals(c.optString("phone")) && c.optInt("shop_id") == shop.optInt("id")) {
                codes.remove(i);
            }
        }
        codes.put(Store.json("phone", phone, "shop_id", shop.optInt("id"), "code", code,
                "expires", System.currentTimeMillis() + CODE_LIFETIME_MS));
        return Store.json("shop_id", String.valueOf(shop.optInt("id")), "validation_code", code);
    }

    private Object registerDevice(Req r) throws ApiException {
        checkAccount(r);
        String phone = r.data.optString("login_user_id", "").trim();
        if (!validPhone(phone)) {
            throw new ApiException("ERR102", "手机号码格式不正确");
        }
        String code = r.data.optString("validation_code", "").trim();
        int shopId = r.data.optInt("shop_id", 0);
        JSONObject match = null;
        for (JSONObject c : Store.list(s.arr("validation_codes"))) {
            if (phone.equals(c.optString("phone")) && code.equals(c.optString("code"))
                    && (shopId == 0 || c.optInt("shop_id") == shopId)) {
                match = c;
            }
        }
        if (match == null) {
            throw new ApiException("ERR105", "验证码错误，请重新获取");
        }
        if (match.optLong("expires") < System.currentTimeMillis()) {
            throw new ApiException("ERR106", "验证码已过期，请重新获取");
        }
        JSONObject shop = s.shop(match.optInt("shop_id"));
        String pin = "P" + shop.optInt("id") + Long.toString(Math.abs(random.nextLong()), 36).toUpperCase();
        s.arr("devices").put(Store.json("pin_code", pin, "shop_id", shop.optInt("id"), "phone", phone,
                "device_platform", r.data.optInt("device_platform"), "device_model", r.data.optString("device_model"),
                "app_info", r.data.optString("app_info"), "registered", Store.now()));
        JSONArray codes = s.arr("validation_codes");
        for (int i = codes.length() - 1; i >= 0; i--) {
            if (codes.optJSONObject(i) == match) {
                codes.remove(i);
            }
        }
        return Store.json("pin_code", pin, "shop_id", shop.optInt("id"), "shop_name", shop.optString("shop_name"));
    }

    private Object shopInfo(JSONObject shop) {
        JSONObject out = Store.copy(shop);
        out.remove("bail");
        out.remove("old_bill_count");
        out.remove("bank_account");
        Store.put(out, "balance", Store.round2(BillApi.balance(s, shop)));
        JSONObject user = s.shopUser(shop);
        JSONObject contact = shop.optJSONObject("contact");
        Store.put(out, "user", Store.json("name", contact != null ? contact.optString("name") : user.optString("name"),
                "tel", contact != null ? contact.optString("tel") : user.optString("tel")));
        out.remove("contact");
        // The app wants the add-order categories as JSON text.
        Object cats = shop.opt("add_order_show_cat");
        Store.put(out, "add_order_show_cat", cats == null ? "[]" : cats.toString());
        return out;
    }

    private Object appSetting(Req r) throws ApiException {
        s.requireShop(r);
        JSONObject out = Store.copy(Store.obj(s.data, "app_setting"));
        // test_shops and info_link travel as JSON text.
        for (String key : new String[] {"test_shops", "info_link"}) {
            Object v = out.opt(key);
            if (v instanceof JSONArray || v instanceof JSONObject) {
                Store.put(out, key, v.toString());
            }
        }
        return out;
    }

    private static JSONObject userRow(JSONObject u, JSONObject shop) {
        return Store.json("id", u.optInt("id"), "shop_id", shop.optInt("id"), "shop_name", shop.optString("shop_name"),
                "login_user_id", u.optString("login_user_id"), "loginUserID", u.optString("login_user_id"),
                "type", u.optInt("type"), "password", u.optString("password"), "name", u.optString("name"),
                "tel", u.optString("tel"), "mobile", u.optString("mobile"), "email", u.optString("email"),
                "role", u.optInt("role"), "sex", u.optInt("sex"));
    }

    private Object shopUsers(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        JSONArray out = new JSONArray();
        for (JSONObject u : s.shopItems("users", shop)) {
            out.put(userRow(u, shop));
        }
        return out;
    }

    /** The logged-in user: user_id must be a user of the shop. */
    private JSONObject requireUser(Req r, JSONObject shop) throws ApiException {
        JSONObject u = s.find("users", "id", r.data.optInt("user_id", -1));
        if (u == null || u.optInt("shop_id") != shop.optInt("id")) {
            throw new ApiException("ERR107", "用户不存在或不属于本门店，请重新登录");
        }
        return u;
    }

    private Object loginLog(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        JSONObject u = requireUser(r, shop);
        if (!u.optString("login_user_id").equals(r.data.optString("login_user_id"))) {
            throw new ApiException("ERR108", "登录账号与用户不符");
        }
        Store.put(u, "last_login", Store.now());
        s.arr("login_logs").put(Store.json("shop_id", shop.optInt("id"), "user_id", u.optInt("id"),
                "login_user_id", u.optString("login_user_id"), "soft_version", r.data.optString("soft_version"),
                "pin_code", r.data.optString("pin_code"), "created", Store.now()));
        return new JSONObject();
    }

    private Object unbindDevice(Req r) throws ApiException {
        String pin = r.data.optString("pin_code", "");
        JSONArray devices = s.arr("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            if (d != null && pin.equals(d.optString("pin_code"))) {
                devices.remove(i);
                Store.put(d, "unbound", Store.now());
                s.arr("unbound_devices").put(d);
                return new JSONObject();
            }
        }
        if (!pin.isEmpty() && s.find("unbound_devices", "pin_code", pin) != null) {
            throw new ApiException("ERR130", "设备已解除绑定");
        }
        throw new ApiException(Store.SHOP_GONE, "本设备未绑定门店");
    }

    private Object updateShopInfo(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String address = r.data.optString("address", "").trim();
        String name = r.data.optString("user_name", "").trim();
        String tel = r.data.optString("tel", "").trim();
        if (address.isEmpty() || name.isEmpty()) {
            throw new ApiException("ERR109", "地址和联系人不能为空");
        }
        if (!tel.matches("\\d{7,12}")) {
            throw new ApiException("ERR110", "联系电话格式不正确");
        }
        Store.put(shop, "address", address);
        Store.put(shop, "contact", Store.json("name", name, "tel", tel));
        return shopInfo(shop);
    }

    private Object updateUserInfo(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        JSONObject u = requireUser(r, shop);
        if (!u.optString("password").equals(r.data.optString("password_old"))) {
            throw new ApiException("ERR111", "原密码错误");
        }
        String pw = r.data.optString("password_new", "");
        if (pw.length() < 6) {
            throw new ApiException("ERR112", "新密码至少需要6位");
        }
        Store.put(u, "password", pw);
        return new JSONObject();
    }

    // ---------- bulletins ----------

    private Object bulletins(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String after = r.data.optString("after_time", "");
        JSONArray out = new JSONArray();
        for (JSONObject b : Store.sortDesc(s.list("bulletins", b -> b.optString("published").compareTo(after) >= 0), "published")) {
            out.put(Store.json("id", b.optInt("id"), "title", b.optString("title"), "content", b.optString("content"),
                    "published", b.optString("published"), "is_read", readBy(b, shop) ? 1 : 0));
        }
        return out;
    }

    private static boolean readBy(JSONObject b, JSONObject shop) {
        JSONArray readers = b.optJSONArray("read_shops");
        for (int i = 0; readers != null && i < readers.length(); i++) {
            if (readers.optInt(i) == shop.optInt("id")) {
                return true;
            }
        }
        return false;
    }

    private Object readBulletin(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        JSONObject b = s.find("bulletins", "id", r.data.optInt("announcement_id", -1));
        if (b == null) {
            throw new ApiException("ERR113", "公告不存在");
        }
        if (!readBy(b, shop)) {
            Store.arr(b, "read_shops").put(shop.optInt("id"));
        }
        return new JSONObject();
    }

    // ---------- questions and answers ----------

    private JSONObject requireQuestion(Req r, JSONObject shop) throws ApiException {
        JSONObject q = s.find("questions", "id", r.data.optString("question_id", "-1"));
        if (q == null || q.optInt("shop_id") != shop.optInt("id") || q.optInt("app_delete") == 1) {
            throw new ApiException("ERR114", "问题不存在或已删除");
        }
        return q;
    }

    static JSONObject questionRow(JSONObject q) {
        JSONObject out = Store.pick(q, "id", "question_code", "title", "short_title", "qacenter_category",
                "category_code", "user_id", "status", "app_delete", "created", "unhandled_cnt", "unread_cnt",
                "last_answer_content");
        Store.put(out, "question_id", q.optInt("id"));
        return out;
    }

    private Object unreadCount(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        int n = 0;
        for (JSONObject q : s.shopItems("questions", shop)) {
            if (q.optInt("app_delete") == 0) {
                n += q.optInt("unread_cnt");
            }
        }
        return Store.json("unread_cnt", n);
    }

    private Object questionHistory(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String before = r.data.optString("date", "");
        List<JSONObject> qs = Store.sortDesc(s.list("questions", q -> q.optInt("shop_id") == shop.optInt("id")
                && q.optInt("app_delete") == 0 && (before.isEmpty() || q.optString("created").compareTo(before) < 0)), "created");
        JSONArray out = new JSONArray();
        for (JSONObject q : Store.page(qs, 0, 30)) {
            out.put(questionRow(q));
        }
        return out;
    }

    private Object deleteQuestion(Req r) throws ApiException {
        JSONObject q = requireQuestion(r, s.requireShop(r));
        if (q.optInt("status") != 0) {
            throw new ApiException("ERR115", "只能删除已关闭的问题");
        }
        Store.put(q, "app_delete", 1);
        return new JSONObject();
    }

    private Object readQuestion(Req r) throws ApiException {
        JSONObject q = requireQuestion(r, s.requireShop(r));
        Store.put(q, "unread_cnt", 0);
        return new JSONObject();
    }

    private Object questionDetail(Req r) throws ApiException {
        JSONObject q = requireQuestion(r, s.requireShop(r));
        String after = r.data.optString("after_time", "");
        JSONArray answers = new JSONArray();
        for (JSONObject a : Store.list(q.optJSONArray("answers"))) {
            if (a.optString("created").compareTo(after) > 0) {
                answers.put(a);
            }
        }
        return Store.json("question", questionRow(q), "answers", answers);
    }

    private Object postImage(Req r, String prefix) throws ApiException {
        s.requireShop(r);
        Req.Part p = r.files.get("image");
        if (p == null || p.bytes.length == 0) {
            throw new ApiException("ERR116", "没有收到图片");
        }
        String ext = ".jpg";
        String fn = p.filename == null ? "" : p.filename.toLowerCase();
        if (fn.endsWith(".png")) {
            ext = ".png";
        }
        String name = prefix + s.nextCode("U").substring(1) + ext;
        s.uploads.put(name, p.bytes);
        s.arr("uploads").put(Store.json("name", name, "size", p.bytes.length, "original", p.filename, "created", Store.now()));
        return Store.json("img_path", name);
    }

    private static JSONObject answer(Store s, int questionId, String text, String imgs, int userFlag, String userInfo) {
        return Store.json("id", s.nextId("answer"), "question_id", questionId, "text", text, "img_path", imgs,
                "user_flag", userFlag, "user_info", userInfo, "created", Store.now());
    }

    private Object newAnswer(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        JSONObject q = requireQuestion(r, shop);
        String text = r.data.optString("text", "").trim();
        if (text.isEmpty()) {
            throw new ApiException("ERR117", "回复内容不能为空");
        }
        if (q.optInt("status") == 0) {
            throw new ApiException("ERR118", "问题已关闭，不能再回复");
        }
        JSONObject u = s.shopUser(shop);
        Store.arr(q, "answers").put(answer(s, q.optInt("id"), text, r.data.optString("img_path", ""), 1,
                shop.optString("shop_name") + " " + u.optString("name")));
        Store.put(q, "status", 1);
        Store.put(q, "unhandled_cnt", q.optInt("unhandled_cnt") + 1);
        Store.put(q, "last_answer_content", text);
        return new JSONObject();
    }

    private Object newQuestion(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String title = r.data.optString("title", "").trim();
        String text = r.data.optString("text", "").trim();
        if (title.isEmpty() || text.isEmpty()) {
            throw new ApiException("ERR119", "标题和内容不能为空");
        }
        int id = s.nextId("question");
        JSONObject u = s.shopUser(shop);
        JSONObject q = Store.json("id", id, "question_code", s.nextCode("Q"), "shop_id", shop.optInt("id"),
                "title", title, "short_title", title.length() > 10 ? title.substring(0, 10) : title,
                "qacenter_category", "门店咨询", "category_code", "QA01", "user_id", r.data.optInt("user_id"),
                "status", 1, "app_delete", 0, "created", Store.now(), "unhandled_cnt", 1, "unread_cnt", 0,
                "last_answer_content", text);
        Store.arr(q, "answers").put(answer(s, id, text, r.data.optString("img_path", ""), 1,
                shop.optString("shop_name") + " " + u.optString("name")));
        s.arr("questions").put(q);
        return Store.json("question_id", id);
    }

    private Object unsignCount(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        int n = 0;
        for (JSONObject c : s.shopItems("contracts", shop)) {
            if (c.optInt("signed") == 0) {
                n++;
            }
        }
        return Store.json("unsign_cnt", n);
    }
}
