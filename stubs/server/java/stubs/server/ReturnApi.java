/*
 * Stand-in for the distributor's backend, for development and tests; not the real server.
 *
 * ReturnApi: return orders against delivered bills, deliveries to inspect (made from delivered
 * orders), and the monthly statements ("erp-ruyi": month list, confirmation, over-rules and their
 * HTML pages, computed from the bills held).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.Store.ApiException;

final class ReturnApi {

    private final Store s;

    ReturnApi(Store store) {
        this.s = store;
    }

    void register(Map<String, StubServer.Api> m) {
        m.put("return-order/get-return-order-reply-count", this::replyCount);
        m.put("return-order/get-return-order-list", this::returnList);
        m.put("return-order/get-return-detail-reasons", r -> {
            s.requireShop(r);
            return Store.json("reasons", s.arr("return_reasons"));
        });
        m.put("return-order/submit-return-order", this::submitReturn);
        m.put("return-order/cancel-return-order", this::cancelReturn);
        m.put("examine/get-examine-order-by-date", this::examineList);
        m.put("examine/get-examine-details", this::examineDetails);
        m.put("examine/confirm-examine", this::confirmExamine);
        m.put("erp-ruyi/get-monthly-record-list", this::monthList);
        m.put("erp-ruyi/get-confirmed-count", this::confirmedCount);
        m.put("erp-ruyi/erp-bill-confirm", this::billConfirm);
        m.put("erp-ruyi/over-rules", this::overRules);
    }

    void registerPages(Map<String, StubServer.Page> m) {
        m.put("erp-ruyi/get-shop-erp-day-list-html", this::dayListPage);
        m.put("erp-ruyi/get-shop-erp-bill-html", this::billPage);
        m.put("erp-ruyi/over-rule", this::overRulePage);
    }

    // ---------- returns ----------

    /** Quantity of a bill line already in (not cancelled) return orders, except one return order. */
    static double returnedQty(Store s, String billCode, int idx, String exceptCode) {
        double n = 0;
        for (JSONObject ro : Store.list(s.arr("return_orders"))) {
            if (!billCode.equals(ro.optString("refund_bill_code")) || ro.optBoolean("cancel_flg")
                    || ro.optString("order_code").equals(exceptCode)) {
                continue;
            }
            for (JSONObject l : Store.list(ro.optJSONArray("lines"))) {
                if (l.optInt("idx") == idx) {
                    n += l.optDouble(ro.optInt("status") >= 2 && l.has("fix_num") ? "fix_num" : "apply_num");
                }
            }
        }
        return n;
    }

    private int replies(JSONObject ro) {
        int n = 0;
        for (JSONObject l : Store.list(ro.optJSONArray("lines"))) {
            JSONObject q = l.optInt("question_id") > 0 ? s.find("questions", "id", l.optInt("question_id")) : null;
            if (q != null) {
                n += q.optInt("unread_cnt");
            }
        }
        return n;
    }

    private Object replyCount(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        int n = 0;
        for (JSONObject ro : s.shopItems("return_orders", shop)) {
            if (!ro.optBoolean("cancel_flg")) {
                n += replies(ro);
            }
        }
        return Store.json("reply_count", n);
    }

    private JSONObject listRow(JSONObject ro) {
        JSONObject row = Store.pick(ro, "id", "order_code", "refund_flg", "created", "check_price", "refund_bill_code",
                "cancel_flg", "status", "bill", "return_bill");
        Store.put(row, "reply_count", replies(ro));
        return row;
    }

    private Object returnList(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        int page = Math.max(0, r.data.optInt("next_page", 0));
        JSONArray out = new JSONArray();
        for (JSONObject ro : Store.page(Store.sortDesc(s.shopItems("return_orders", shop), "created"), page * 30, 30)) {
            out.put(listRow(ro));
        }
        return Store.json("return_orders", out, "next_page", page + 1);
    }

    /** The return order as order/get-order-details answers it for for_return_order. */
    JSONObject returnOrderDetail(JSONObject shop, String code) throws ApiException {
        JSONObject ro = s.find("return_orders", "order_code", code);
        if (ro == null || ro.optInt("shop_id") != shop.optInt("id")) {
            throw new ApiException("ERR185", "退货单不存在");
        }
        JSONObject out = listRow(ro);
        JSONArray lines = new JSONArray();
        for (JSONObject l : Store.list(ro.optJSONArray("lines"))) {
            JSONObject row = Store.copy(l);
            JSONObject q = l.optInt("question_id") > 0 ? s.find("questions", "id", l.optInt("question_id")) : null;
            if (q != null) {
                Store.put(row, "qacenter_question", Store.json("id", q.optInt("id"), "title", q.optString("title"),
                        "qacenter_answers", q.optJSONArray("answers") == null ? new JSONArray() : q.optJSONArray("answers")));
            }
            lines.put(row);
        }
        Store.put(out, "order_details", lines);
        return out;
    }

    private JSONObject reason(String title) {
        return s.find("return_reasons", "title", title);
    }

    /** Builds return lines from the app's details, checked against the bill. */
    private JSONArray returnLines(JSONObject bill, JSONArray details, String exceptCode) throws ApiException {
        JSONArray out = new JSONArray();
        for (JSONObject d : Store.list(details)) {
            String numText = d.optString("apply_num", "").trim();
            double n = numText.isEmpty() ? 0 : Double.parseDouble(numText);
            if (n <= 0) {
                continue;
            }
            boolean byIdx = !d.optString("idx", "").isEmpty();
            JSONObject line = null;
            for (JSONObject l : Store.list(bill.optJSONArray("lines"))) {
                if (byIdx ? l.optInt("idx") == d.optInt("idx") : l.optInt("material_id") == d.optInt("material_id")) {
                    line = l;
                }
            }
            if (line == null) {
                throw new ApiException("ERR186", "账单中没有该商品：" + d.optString("material_code"));
            }
            double left = line.optDouble("num") - returnedQty(s, bill.optString("bill_code"), line.optInt("idx"), exceptCode);
            if (n > left + 0.0001) {
                throw new ApiException("ERR181", "退货数量超过可退数量：" + line.optString("material_name")
                        + "（可退 " + Store.num(Store.round2(left)) + line.optString("unit") + "）");
            }
            JSONObject why = reason(d.optString("refund_reason"));
            if (why == null) {
                throw new ApiException("ERR187", "请选择退货原因：" + line.optString("material_name"));
            }
            if (why.optInt("need_img") > 0 && d.optString("imgs", "").trim().isEmpty()) {
                throw new ApiException("ERR182", "退货原因“" + why.optString("title") + "”需要上传图片：" + line.optString("material_name"));
            }
            out.put(Store.json("material_id", line.optInt("material_id"), "material_code", line.optString("material_code"),
                    "material_name", line.optString("material_name"), "category_name", line.optString("category_name"),
                    "idx", line.optInt("idx"), "price", line.optDouble("price"), "apply_num", n, "fix_num", n,
                    "unit", line.optString("unit"), "refund_reason", why.optString("title"),
                    "refund_reply", d.optString("refund_reply", ""), "memo", d.optString("memo", ""),
                    "imgs", d.optString("imgs", ""), "question_id", d.optInt("question_id", 0)));
        }
        if (out.length() == 0) {
            throw new ApiException("ERR183", "请填写退货数量");
        }
        return out;
    }

    private static double total(JSONArray lines) {
        double t = 0;
        for (JSONObject l : Store.list(lines)) {
            t += l.optDouble("apply_num") * l.optDouble("price");
        }
        return Store.round2(t);
    }

    private Object submitReturn(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String code = r.data.optString("order_code", "");
        String billCode = r.data.optString("refund_bill_code", "");
        JSONObject ro = null;
        if (!code.isEmpty()) {
            ro = s.find("return_orders", "order_code", code);
            if (ro == null || ro.optInt("shop_id") != shop.optInt("id")) {
                throw new ApiException("ERR185", "退货单不存在");
            }
            if (ro.optBoolean("cancel_flg") || ro.optInt("status") != 1) {
                throw new ApiException("ERR184", "退货单已处理或已取消，不能修改");
            }
            billCode = ro.optString("refund_bill_code");
        }
        JSONObject bill = s.find("bills", "bill_code", billCode.length() > 15 ? billCode.substring(0, 15) : billCode);
        if (bill == null || bill.optInt("shop_id") != shop.optInt("id") || bill.optInt("io_type") != 1) {
            throw new ApiException("ERR170", "账单不存在");
        }
        if (bill.optString("receive_pc").isEmpty()) {
            throw new ApiException("ERR180", "该账单的货品尚未配送，不能退货");
        }
        JSONArray lines = returnLines(bill, r.data.optJSONArray("details"), code);
        if (ro == null) {
            ro = Store.json("id", s.nextId("return_order"), "shop_id", shop.optInt("id"), "order_code", s.nextCode("R"),
                    "refund_flg", 1, "created", Store.now(), "status", 1, "cancel_flg", false,
                    "refund_bill_code", bill.optString("bill_code"),
                    "return_bill", Store.json("bill_code", bill.optString("bill_code"), "danbie", bill.optString("danbie")));
            s.arr("return_orders").put(ro);
        }
        Store.put(ro, "lines", lines);
        Store.put(ro, "check_price", total(lines));
        Store.put(ro, "modified", Store.now());
        return Store.json("order_code", ro.optString("order_code"), "check_price", ro.optDouble("check_price"));
    }

    private Object cancelReturn(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        JSONObject ro = s.find("return_orders", "order_code", r.data.optString("order_code", ""));
        if (ro == null || ro.optInt("shop_id") != shop.optInt("id")) {
            throw new ApiException("ERR185", "退货单不存在");
        }
        if (ro.optBoolean("cancel_flg") || ro.optInt("status") != 1) {
            throw new ApiException("ERR184", "退货单已处理或已取消，不能取消");
        }
        Store.put(ro, "cancel_flg", true);
        Store.put(ro, "modified", Store.now());
        return new JSONObject();
    }

    /** Seed returns: {shop_id, order_key, created, status, lines:[{material_code, apply_num, ...}]}. */
    void loadSeedReturns() throws ApiException {
        for (JSONObject spec : Store.list(s.data.optJSONArray("seed_returns"))) {
            JSONObject order = s.find("orders", "key", spec.optString("order_key"));
            JSONObject bill = s.find("bills", "order_code", order.optString("order_code"));
            JSONArray details = new JSONArray();
            for (JSONObject l : Store.list(spec.optJSONArray("lines"))) {
                JSONObject d = Store.copy(l);
                for (JSONObject bl : Store.list(bill.optJSONArray("lines"))) {
                    if (bl.optString("material_code").equals(l.optString("material_code"))) {
                        Store.put(d, "idx", bl.optInt("idx"));
                    }
                }
                Store.put(d, "apply_num", l.optString("apply_num"));
                details.put(d);
            }
            JSONArray lines = returnLines(bill, details, null);
            String created = spec.optString("created");
            String code = s.nextCode("R", created.substring(0, 10).replace("-", ""));
            JSONObject ro = Store.json("id", s.nextId("return_order"), "shop_id", spec.optInt("shop_id"),
                    "order_code", code, "refund_flg", 1, "created", created, "status", spec.optInt("status", 1),
                    "cancel_flg", spec.optBoolean("cancel_flg"), "refund_bill_code", bill.optString("bill_code"),
                    "return_bill", Store.json("bill_code", bill.optString("bill_code"), "danbie", bill.optString("danbie")),
                    "lines", lines, "check_price", total(lines), "modified", created);
            s.arr("return_orders").put(ro);
            if (ro.optInt("status") == 4) {
                refund(ro, created.substring(0, 10) + " 18:00:00");
            }
        }
    }

    /** Issues the refund bill of a return order and credits the shop balance. */
    private void refund(JSONObject ro, String time) {
        double amount = ro.optDouble("check_price");
        JSONArray lines = new JSONArray();
        int idx = 1;
        for (JSONObject l : Store.list(ro.optJSONArray("lines"))) {
            lines.put(Store.json("idx", idx++, "material_id", l.optInt("material_id"), "material_code", l.optString("material_code"),
                    "material_name", l.optString("material_name"), "category_name", l.optString("category_name"),
                    "num", l.optDouble("fix_num"), "unit", l.optString("unit"), "price", l.optDouble("price")));
        }
        String code = s.nextCode("B", time.substring(0, 10).replace("-", ""));
        JSONObject bill = Store.json("id", s.nextId("bill"), "shop_id", ro.optInt("shop_id"), "bill_code", code,
                "order_code", ro.optString("order_code"), "ext_saleid", "", "erp_danbie", "", "danbie", "退",
                "receive_pc", "", "order_date", time.substring(0, 10), "actual_date", time.substring(0, 10),
                "bill_type", "202", "bill_obj_type", "1", "express_price", 0, "ht_order_qty", "0", "add_order_price", 0,
                "fee", amount, "received_fee", amount, "refund_price", 0, "status", 1, "pay_flg", 3, "io_type", 2,
                "delete_flg", 0, "order_cancel_flg", 0, "disable_pay", 0, "shop_confirm", -1, "parent_bill_code", "",
                "created", time, "lines", lines);
        Store.arr(bill, "records").put(Store.json("pay_type", "退回余额", "io_type", 2, "price", amount,
                "payment_time", time, "opt_time", time, "comment", "退货单 " + ro.optString("order_code")));
        s.arr("bills").put(bill);
        Store.put(ro, "bill", Store.json("bill_code", code, "danbie", "退", "actual_date", time.substring(0, 10)));
        s.arr("balance_histories").put(Store.json("shop_id", ro.optInt("shop_id"), "operation_type_name", "退货退款",
                "comment", "退货单 " + ro.optString("order_code") + " 退款", "io_type", 1, "price", amount,
                "created", time, "bill", Store.json("bill_code", code)));
    }

    // ---------- deliveries to inspect ----------

    /** A delivery to inspect, made from a delivered order (status 5 waits, 6 was inspected). */
    void makeExamineOrder(JSONObject order) {
        JSONObject delivery = Store.obj(s.data, "delivery");
        JSONObject user = s.find("users", "id", order.optString("shop_user_id"));
        boolean done = order.optInt("status") == 6;
        String tail = order.optString("order_code").substring(1);
        String created = order.optString("created").substring(0, 10) + " 16:00:00";
        int id = s.nextId("examine");
        JSONArray details = new JSONArray();
        for (JSONObject d : Store.list(order.optJSONArray("details"))) {
            double num = d.optDouble("fix_num", d.optDouble("apply_num"));
            details.put(Store.json("id", s.nextId("examine_detail"), "examine_id", id,
                    "category_name", d.optString("category_name"), "category_code", d.optString("category_code"),
                    "material_id", d.optInt("material_id"), "material_code", d.optString("material_code"),
                    "material_name", d.optString("material_name"), "distribution_num", num,
                    "examine_num", done ? num : 0, "price", d.optDouble("price"), "auto_flg", d.optInt("auto_flg"),
                    "unit", d.optString("unit"), "created_id", delivery.optInt("user_id"), "created", created, "memo", ""));
        }
        s.arr("examine_orders").put(Store.json("id", id, "shop_id", order.optInt("shop_id"),
                "order_code", order.optString("order_code"), "distributions_code", "D" + tail, "examine_code", "E" + tail,
                "shop_user_id", order.optInt("created_id"), "shop_user_name", user == null ? "" : user.optString("name"),
                "distributions_user_id", delivery.optInt("user_id"), "distributions_user_name", delivery.optString("user_name"),
                "examine_user_id", done ? order.optInt("created_id") : 0,
                "examine_user_name", done && user != null ? user.optString("name") : "", "memo", "",
                "logistics_code", delivery.optString("logistics_code"), "logistics_name", delivery.optString("logistics_name"),
                "created_id", delivery.optInt("user_id"), "created", created, "is_examined", done ? 1 : 0,
                "modified_id", delivery.optInt("user_id"), "modified", created, "details", details));
    }

    private static JSONObject examineRow(JSONObject e) {
        JSONObject row = Store.copy(e);
        row.remove("details");
        row.remove("shop_id");
        return row;
    }

    private Object examineList(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String before = r.data.optString("date", "");
        boolean onlyOpen = r.data.optInt("result_scope", 0) == 0;
        List<JSONObject> list = s.list("examine_orders", e -> e.optInt("shop_id") == shop.optInt("id")
                && (!onlyOpen || e.optInt("is_examined") == 0)
                && (before.isEmpty() || e.optString("created").compareTo(before) < 0));
        JSONArray out = new JSONArray();
        for (JSONObject e : Store.page(Store.sortDesc(list, "created"), 0, 30)) {
            out.put(examineRow(e));
        }
        return out;
    }

    private JSONObject requireExamine(JSONObject shop, String code) throws ApiException {
        JSONObject e = s.find("examine_orders", "examine_code", code);
        if (e == null || e.optInt("shop_id") != shop.optInt("id")) {
            throw new ApiException("ERR189", "配送单不存在");
        }
        return e;
    }

    private Object examineDetails(Req r) throws ApiException {
        JSONObject e = requireExamine(s.requireShop(r), r.data.optString("examine_code", ""));
        JSONObject out = examineRow(e);
        Store.put(out, "examine_details", e.optJSONArray("details"));
        return out;
    }

    private Object confirmExamine(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        JSONObject e = requireExamine(shop, r.data.optString("examine_code", ""));
        if (e.optInt("is_examined") == 1) {
            throw new ApiException("ERR190", "该配送单已验收");
        }
        JSONArray sent = r.data.optJSONArray("examine_detail");
        for (JSONObject d : Store.list(sent)) {
            double n = d.optDouble("examine_num", -1);
            JSONObject line = null;
            for (JSONObject l : Store.list(e.optJSONArray("details"))) {
                if (l.optLong("id") == d.optLong("id")) {
                    line = l;
                }
            }
            if (line == null || n < 0) {
                throw new ApiException("ERR191", "验收明细有误，请刷新后重试");
            }
        }
        for (JSONObject d : Store.list(sent)) {
            for (JSONObject l : Store.list(e.optJSONArray("details"))) {
                if (l.optLong("id") == d.optLong("id")) {
                    Store.put(l, "examine_num", d.optDouble("examine_num"));
                }
            }
        }
        JSONObject user = s.find("users", "id", r.data.optInt("user_id", -1));
        if (user == null) {
            user = s.shopUser(shop);
        }
        Store.put(e, "is_examined", 1);
        Store.put(e, "examine_user_id", user.optInt("id"));
        Store.put(e, "examine_user_name", user.optString("name"));
        Store.put(e, "modified_id", user.optInt("id"));
        Store.put(e, "modified", Store.now());
        JSONObject order = s.find("orders", "order_code", e.optString("order_code"));
        if (order != null) {
            Store.put(order, "status", 6);
            Store.put(order, "modified", Store.now());
            new OrderApi(s).addActivity(order, "门店验收完成（配送单 " + e.optString("distributions_code") + "）", user.optString("name"));
        }
        return new JSONObject();
    }

    // ---------- monthly statements ----------

    private List<JSONObject> monthBills(JSONObject shop, String month) {
        return s.list("bills", b -> b.optInt("shop_id") == shop.optInt("id") && b.optString("order_date").startsWith(month)
                && b.optInt("order_cancel_flg") == 0);
    }

    private Object monthList(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        JSONArray out = new JSONArray();
        for (JSONObject m : Store.sortDesc(s.shopItems("month_reports", shop), "month")) {
            double fee = 0;
            List<JSONObject> bills = monthBills(shop, m.optString("month"));
            for (JSONObject b : bills) {
                fee += (b.optInt("io_type") == 1 ? 1 : -1) * b.optDouble("fee");
            }
            out.put(Store.json("month", m.optString("month"), "actual_date", m.optString("month"),
                    "qa_flg", m.optInt("qa_flg"), "question_text", m.optString("question_text"),
                    "bill_count", bills.size(), "total_fee", Store.round2(fee)));
        }
        return out;
    }

    private Object confirmedCount(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        int n = 0;
        for (JSONObject m : s.shopItems("month_reports", shop)) {
            if (m.optInt("qa_flg") == 1) {
                n++;
            }
        }
        return Store.json("confirmed_cnt", n);
    }

    private Object billConfirm(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String month = r.data.optString("month", "");
        JSONObject m = null;
        for (JSONObject x : s.shopItems("month_reports", shop)) {
            if (month.equals(x.optString("month"))) {
                m = x;
            }
        }
        if (m == null) {
            throw new ApiException("ERR193", "该月对账单不存在");
        }
        if (m.optInt("qa_flg") == 3) {
            throw new ApiException("ERR194", "该月对账单已确认");
        }
        int flag = r.data.optInt("qa_flg", 0);
        if (flag == 2) {
            String text = r.data.optString("question_text", "").trim();
            if (text.isEmpty()) {
                throw new ApiException("ERR192", "请填写疑问内容");
            }
            Store.put(m, "question_text", text);
        } else if (flag != 3) {
            throw new ApiException("ERR195", "操作类型不正确");
        }
        Store.put(m, "qa_flg", flag);
        Store.put(m, "modified", Store.now());
        return new JSONObject();
    }

    private Object overRules(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String month = r.data.optString("month", "");
        JSONArray out = new JSONArray();
        if (!month.isEmpty()) {
            for (JSONObject o : s.shopItems("over_rules", shop)) {
                if (month.equals(o.optString("month"))) {
                    out.put(o);
                }
            }
            return out;
        }
        Map<String, double[]> months = new TreeMap<>();
        for (JSONObject o : s.shopItems("over_rules", shop)) {
            double[] v = months.computeIfAbsent(o.optString("month"), k -> new double[2]);
            v[0]++;
            v[1] += o.optDouble("fine");
        }
        List<String> keys = new ArrayList<>(months.keySet());
        for (int i = keys.size() - 1; i >= 0; i--) {
            double[] v = months.get(keys.get(i));
            out.put(Store.json("month", keys.get(i), "count", (int) v[0], "fine_total", Store.round2(v[1])));
        }
        return out;
    }

    // ---------- pages ----------

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title><style>body{font-family:sans-serif;margin:12px}"
                + "table{border-collapse:collapse;width:100%}td,th{border:1px solid #ddd;padding:5px;text-align:center}"
                + "th{background:#f5f5f5}</style></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    private JSONObject pageShop(Req r) {
        try {
            return s.requireShop(r);
        } catch (ApiException e) {
            return null;
        }
    }

    private static String money(double v) {
        return String.format("%.2f", v);
    }

    private StubServer.Resp dayListPage(Req r) {
        JSONObject shop = pageShop(r);
        String month = r.data.optString("month", "");
        if (shop == null) {
            return StubServer.Resp.html(page("日账单", "<p>门店未绑定，无法查看。</p>"));
        }
        Map<String, double[]> days = new TreeMap<>();
        for (JSONObject b : monthBills(shop, month)) {
            double[] v = days.computeIfAbsent(b.optString("order_date"), k -> new double[4]);
            if (b.optInt("io_type") == 1) {
                v[0]++;
                v[1] += b.optDouble("fee");
                v[2] += b.optDouble("received_fee");
            } else {
                v[3] += b.optDouble("fee");
            }
        }
        StringBuilder sb = new StringBuilder("<p>" + shop.optString("shop_name") + "　" + month + "</p>");
        if (days.isEmpty()) {
            sb.append("<p>本月没有账单。</p>");
        } else {
            sb.append("<table><tr><th>日期</th><th>账单数</th><th>应付</th><th>已付</th><th>退款</th></tr>");
            double[] sum = new double[4];
            for (Map.Entry<String, double[]> e : days.entrySet()) {
                double[] v = e.getValue();
                sb.append("<tr><td>").append(e.getKey()).append("</td><td>").append((int) v[0]).append("</td><td>")
                        .append(money(v[1])).append("</td><td>").append(money(v[2])).append("</td><td>")
                        .append(money(v[3])).append("</td></tr>");
                for (int i = 0; i < 4; i++) {
                    sum[i] += v[i];
                }
            }
            sb.append("<tr><th>合计</th><th>").append((int) sum[0]).append("</th><th>").append(money(sum[1]))
                    .append("</th><th>").append(money(sum[2])).append("</th><th>").append(money(sum[3])).append("</th></tr></table>");
        }
        return StubServer.Resp.html(page("日账单", sb.toString()));
    }

    private StubServer.Resp billPage(Req r) {
        JSONObject shop = pageShop(r);
        String month = r.data.optString("month", "");
        if (shop == null) {
            return StubServer.Resp.html(page("月对账单", "<p>门店未绑定，无法查看。</p>"));
        }
        JSONObject report = null;
        for (JSONObject x : s.shopItems("month_reports", shop)) {
            if (month.equals(x.optString("month"))) {
                report = x;
            }
        }
        String[] states = {"未出账", "待确认", "有疑问", "已确认"};
        int flag = report == null ? 0 : Math.max(0, Math.min(3, report.optInt("qa_flg")));
        StringBuilder sb = new StringBuilder("<p>" + shop.optString("shop_name") + "　" + month + "　状态：" + states[flag] + "</p>");
        if (report != null && !report.optString("question_text").isEmpty()) {
            sb.append("<p>疑问：").append(report.optString("question_text")).append("</p>");
        }
        List<JSONObject> bills = monthBills(shop, month);
        bills.sort((a, b) -> a.optString("order_date").compareTo(b.optString("order_date")));
        double pay = 0;
        double paid = 0;
        double back = 0;
        sb.append("<table><tr><th>账单号</th><th>日期</th><th>类型</th><th>金额</th><th>已结</th></tr>");
        for (JSONObject b : bills) {
            boolean out = b.optInt("io_type") == 1;
            sb.append("<tr><td>").append(b.optString("bill_code")).append("</td><td>").append(b.optString("order_date"))
                    .append("</td><td>").append(out ? "付款" : "退款").append("</td><td>").append(money(b.optDouble("fee")))
                    .append("</td><td>").append(money(b.optDouble("received_fee"))).append("</td></tr>");
            if (out) {
                pay += b.optDouble("fee");
                paid += b.optDouble("received_fee");
            } else {
                back += b.optDouble("fee");
            }
        }
        sb.append("</table><p>应付合计：").append(money(pay)).append("　已付：").append(money(paid))
                .append("　未付：").append(money(pay - paid)).append("　退款：").append(money(back)).append("</p>");
        return StubServer.Resp.html(page("月对账单", sb.toString()));
    }

    private StubServer.Resp overRulePage(Req r) {
        JSONObject shop = pageShop(r);
        String month = r.data.optString("month", "");
        if (shop == null) {
            return StubServer.Resp.html(page("违规记录", "<p>门店未绑定，无法查看。</p>"));
        }
        StringBuilder sb = new StringBuilder("<p>" + shop.optString("shop_name") + "　" + month
                + (r.data.optInt("current_month") == 1 ? "（本期）" : "") + "</p>");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject o : s.shopItems("over_rules", shop)) {
            if (month.equals(o.optString("month"))) {
                items.add(o);
            }
        }
        if (items.isEmpty()) {
            sb.append("<p>本月没有违规记录。</p>");
        } else {
            double fine = 0;
            sb.append("<table><tr><th>日期</th><th>商品</th><th>规则</th><th>数量</th><th>上限</th><th>扣款</th></tr>");
            for (JSONObject o : items) {
                sb.append("<tr><td>").append(o.optString("date")).append("</td><td>").append(o.optString("material_name"))
                        .append("</td><td>").append(o.optString("rule")).append("</td><td>").append(Store.num(o.optDouble("num")))
                        .append("</td><td>").append(Store.num(o.optDouble("limit"))).append("</td><td>")
                        .append(money(o.optDouble("fine"))).append("</td></tr>");
                fine += o.optDouble("fine");
            }
            sb.append("</table><p>扣款合计：").append(money(fine)).append("</p>");
        }
        return StubServer.Resp.html(page("违规记录", sb.toString()));
    }
}
