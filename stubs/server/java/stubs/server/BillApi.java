/*
 * Stand-in for the distributor's backend, for development and tests; not the real server.
 *
 * BillApi: bills (one per order, made from the order's lines and money), merged "parent" bills,
 * the web cashier pages (pay-bill / pay-parent-bill -> do-pay -> pay-result) that really mark bills
 * paid, pay results, the shop balance and its history, and the bail summary.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.Store.ApiException;

final class BillApi {

    private final Store s;

    BillApi(Store store) {
        this.s = store;
    }

    void register(Map<String, StubServer.Api> m) {
        m.put("bill/get-unpay-bill-count", this::unpaidCount);
        m.put("parent-bill/getHybridBillList", this::hybridList);
        m.put("parent-bill/saveParentBills", this::saveParent);
        m.put("parent-bill/parent-bill-cancel", this::cancelParent);
        m.put("parent-bill/getParentBillDetails", this::parentDetails);
        m.put("bill/get-multiple-bill-details", this::billDetails);
        m.put("bill/shop-confirm", this::shopConfirm);
        m.put("bill/get-app-pay-result", this::payResult);
        m.put("shop/get-shop-balance-info", r -> Store.json("balance", Store.round2(balance(s, s.requireShop(r)))));
        m.put("shop/get-shop-balance-details", this::balanceDetails);
        m.put("shop/get-shop-bail-info", this::bailInfo);
    }

    void registerPages(Map<String, StubServer.Page> m) {
        m.put("payment/pay-bill", r -> payPage(r, false));
        m.put("payment/pay-parent-bill", r -> payPage(r, true));
        m.put("payment/do-pay", this::doPay);
        m.put("payment/pay-result", this::payResultPage);
    }

    // ---------- bills from orders ----------

    /** Creates or refreshes the bill of an order from its lines and money. */
    static JSONObject syncOrderBill(Store s, JSONObject order) {
        JSONObject bill = s.find("bills", "order_code", order.optString("order_code"));
        if (bill == null) {
            String day = order.optString("created").substring(0, 10);
            bill = Store.json("id", s.nextId("bill"), "shop_id", order.optInt("shop_id"),
                    "bill_code", s.nextCode("B", day.replace("-", "")),
                    "order_code", order.optString("order_code"), "ext_saleid", "", "erp_danbie", "", "danbie", "",
                    "receive_pc", "", "order_date", day, "bill_type", "201",
                    "bill_obj_type", "1", "received_fee", 0, "refund_price", 0, "status", 1, "io_type", 1,
                    "delete_flg", 0, "disable_pay", 0, "shop_confirm", 0, "parent_bill_code", "",
                    "created", order.optString("created"));
            Store.arr(bill, "records");
            s.arr("bills").put(bill);
        }
        JSONArray lines = new JSONArray();
        double goods = 0;
        int idx = 1;
        for (JSONObject d : Store.list(order.optJSONArray("details"))) {
            double num = d.optDouble("fix_num", d.optDouble("apply_num"));
            goods += num * d.optDouble("price");
            lines.put(Store.json("idx", idx++, "material_id", d.optInt("material_id"),
                    "material_code", d.optString("material_code"), "material_name", d.optString("material_name"),
                    "category_name", d.optString("category_name"), "num", num, "order_num", d.optDouble("apply_num"),
                    "unit", d.optString("unit"), "price", d.optDouble("price")));
        }
        double fee = Store.round2(goods - order.optDouble("discount", 0) + order.optDouble("express_price")
                + order.optDouble("add_order_price"));
        Store.put(bill, "lines", lines);
        Store.put(bill, "fee", fee);
        Store.put(bill, "express_price", order.optDouble("express_price"));
        Store.put(bill, "ht_order_qty", order.optString("ht_order_qty"));
        Store.put(bill, "add_order_price", order.optDouble("add_order_price"));
        Store.put(bill, "order_cancel_flg", order.optInt("cancel_flg"));
        double received = bill.optDouble("received_fee");
        Store.put(bill, "pay_flg", OrderApi.payFlag(fee, received));
        Store.put(order, "bill_fee", fee);
        Store.put(order, "bill_status", bill.optInt("pay_flg"));
        return bill;
    }

    /** After an order was lowered below what was paid: the difference goes back to the shop balance. */
    static void refundOverpaid(Store s, JSONObject order, JSONObject bill) {
        double over = Store.round2(bill.optDouble("received_fee") - bill.optDouble("fee"));
        if (over <= 0) {
            return;
        }
        String now = Store.now();
        JSONObject shop = s.shop(order.optInt("shop_id"));
        Store.put(bill, "received_fee", bill.optDouble("fee"));
        Store.put(bill, "refund_price", Store.round2(bill.optDouble("refund_price") + over));
        Store.arr(bill, "records").put(Store.json("pay_type", "退回余额", "io_type", 2, "price", over,
                "payment_time", now, "opt_time", now, "comment", "订单修改退款"));
        Store.put(order, "received_fee", Store.round2(order.optDouble("received_fee") - over));
        Store.put(order, "pay_flg", OrderApi.payFlag(order.optDouble("fee"), order.optDouble("received_fee")));
        Store.put(shop, "balance", Store.round2(balance(s, shop) + over));
        s.arr("balance_histories").put(Store.json("id", s.nextId("balance_history"), "shop_id", shop.optInt("id"),
                "operation_type_name", "订单退款", "comment", "订单 " + order.optString("order_code") + " 修改后退还差额",
                "io_type", 1, "price", over, "balance", balance(s, shop), "created", now,
                "bill", Store.json("bill_code", bill.optString("bill_code"))));
    }

    /** Seed bill state: {paid: full|none, receive_pc, shop_confirm, pay_type, ext_saleid, erp_danbie, danbie}. */
    static void applySeedBill(Store s, JSONObject order, JSONObject bill, JSONObject spec) {
        for (String k : new String[] {"receive_pc", "ext_saleid", "erp_danbie", "danbie"}) {
            if (spec.has(k)) {
                Store.put(bill, k, spec.optString(k));
            }
        }
        Store.put(bill, "shop_confirm", spec.optInt("shop_confirm"));
        if ("full".equals(spec.optString("paid"))) {
            String time = order.optString("created").substring(0, 10) + " 20:00:00";
            String payType = spec.optString("pay_type", "网银支付");
            double paid = settle(s, bill, payType, time);
            if ("余额支付".equals(payType)) {
                // running balances are computed afterwards by loadSeedBalances
                s.arr("balance_histories").put(Store.json("shop_id", bill.optInt("shop_id"),
                        "operation_type_name", "账单支付", "comment", "余额支付账单 " + bill.optString("bill_code"),
                        "io_type", 2, "price", paid, "created", time, "bill", Store.json("bill_code", bill.optString("bill_code"))));
            }
        }
    }

    /** Marks a bill fully paid and carries the money over to its order. */
    static double settle(Store s, JSONObject bill, String payType, String time) {
        double due = Store.round2(bill.optDouble("fee") - bill.optDouble("received_fee"));
        if (due <= 0) {
            return 0;
        }
        Store.arr(bill, "records").put(Store.json("pay_type", payType, "io_type", 1, "price", due,
                "payment_time", time, "opt_time", time, "comment", ""));
        Store.put(bill, "received_fee", bill.optDouble("fee"));
        Store.put(bill, "pay_flg", 3);
        JSONObject order = s.find("orders", "order_code", bill.optString("order_code"));
        if (order != null) {
            Store.put(order, "received_fee", Store.round2(order.optDouble("received_fee") + due));
            Store.put(order, "pay_flg", OrderApi.payFlag(order.optDouble("fee"), order.optDouble("received_fee")));
            Store.put(order, "bill_status", 3);
            Store.arr(order, "activities").put(Store.json("created", time,
                    "content", "<b>账单 " + bill.optString("bill_code") + " 已支付 " + Store.num(due) + " 元</b>",
                    "operator", payType));
        }
        return due;
    }

    static JSONObject billRow(JSONObject b) {
        return Store.pick(b, "id", "order_code", "bill_code", "ext_saleid", "erp_danbie", "danbie", "receive_pc",
                "order_date", "bill_type", "bill_obj_type", "express_price", "ht_order_qty", "add_order_price", "fee",
                "received_fee", "refund_price", "status", "pay_flg", "io_type", "delete_flg", "order_cancel_flg",
                "disable_pay", "shop_confirm", "actual_date");
    }

    private static boolean payable(JSONObject b) {
        return b.optInt("io_type") == 1 && b.optInt("pay_flg") != 3 && b.optInt("order_cancel_flg") == 0
                && b.optInt("delete_flg") == 0;
    }

    private JSONObject requireBill(JSONObject shop, String code) throws ApiException {
        String c = code.length() > 15 ? code.substring(0, 15) : code;
        JSONObject b = s.find("bills", "bill_code", c);
        if (b == null || b.optInt("shop_id") != shop.optInt("id")) {
            throw new ApiException("ERR170", "账单不存在");
        }
        return b;
    }

    // ---------- bill list and details ----------

    private Object unpaidCount(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        int n = 0;
        for (JSONObject b : s.shopItems("bills", shop)) {
            if (payable(b)) {
                n++;
            }
        }
        return Store.json("count", n, "old_count", shop.optInt("old_bill_count"), "show_old_bills", shop.optInt("show_old_bills"));
    }

    /** status_filter is the app's filter index: 0 all, 1 unpaid, 2 partly paid, 3 paid (= pay_flg). */
    private static boolean matchesFilter(int filter, int payFlg) {
        return filter == 0 || filter == payFlg;
    }

    private Object hybridList(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String orderCode = r.data.optString("order_code", "");
        int page = Math.max(1, r.data.optInt("next_page", 1));
        int filter = r.data.optInt("status_filter", 0);
        List<JSONObject> bills = Store.sortDesc(s.list("bills", b -> b.optInt("shop_id") == shop.optInt("id")
                && (orderCode.isEmpty() || orderCode.equals(b.optString("order_code")))
                && matchesFilter(filter, b.optInt("pay_flg"))), "order_date");
        JSONArray rows = new JSONArray();
        for (JSONObject b : Store.page(bills, (page - 1) * 30, 30)) {
            rows.put(billRow(b));
        }
        JSONArray parents = new JSONArray();
        if (page == 1 && orderCode.isEmpty()) {
            for (JSONObject p : Store.sortDesc(s.list("parent_bills", p -> p.optInt("shop_id") == shop.optInt("id")
                    && p.optInt("cancelled") == 0 && matchesFilter(filter, p.optInt("pay_flg"))), "created")) {
                parents.put(Store.pick(p, "id", "parent_bill_code", "created", "danbie", "total_fee", "received_fee", "pay_flg"));
            }
        }
        return Store.json("parent_bills", parents, "bills", rows, "next_page", page + 1);
    }

    private Object billDetails(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        JSONObject b = requireBill(shop, r.data.optString("bill_code", ""));
        boolean forReturn = r.data.optInt("mode", 1) == 3;
        JSONObject row = billRow(b);
        JSONArray details = new JSONArray();
        JSONArray diffs = new JSONArray();
        for (JSONObject line : Store.list(b.optJSONArray("lines"))) {
            JSONObject d = Store.json("content", line.optString("material_name"), "num", line.optDouble("num"),
                    "unit", line.optString("unit"), "price", line.optDouble("price"));
            if (forReturn) {
                Store.put(d, "refundable_num", Store.round2(line.optDouble("num")
                        - ReturnApi.returnedQty(s, b.optString("bill_code"), line.optInt("idx"), null)));
                Store.put(d, "material_id", line.optInt("material_id"));
                Store.put(d, "material_code", line.optString("material_code"));
                Store.put(d, "idx", line.optInt("idx"));
                Store.put(d, "category_name", line.optString("category_name"));
            }
            details.put(d);
            if (line.has("order_num") && Math.abs(line.optDouble("order_num") - line.optDouble("num")) > 0.0001) {
                diffs.put(Store.json("material_name", line.optString("material_name"), "order_num", line.optDouble("order_num"),
                        "bill_num", line.optDouble("num"), "unit", line.optString("unit"), "price", line.optDouble("price")));
            }
        }
        Store.put(row, "bill_details", details);
        Store.put(row, "diff_details", diffs);
        Store.put(row, "bill_records", b.optJSONArray("records") == null ? new JSONArray() : b.optJSONArray("records"));
        return Store.json("bills", new JSONArray().put(row));
    }

    private Object shopConfirm(Req r) throws ApiException {
        JSONObject b = requireBill(s.requireShop(r), r.data.optString("bill_code", ""));
        if (b.optString("receive_pc").isEmpty()) {
            throw new ApiException("ERR171", "该账单的货品尚未配送，不能确认收货");
        }
        if (b.optInt("shop_confirm") > 0) {
            throw new ApiException("ERR172", "该账单已确认收货");
        }
        Store.put(b, "shop_confirm", 1);
        Store.put(b, "shop_confirm_time", Store.now());
        return new JSONObject();
    }

    // ---------- merged bills ----------

    private Object saveParent(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        JSONArray codes = r.data.optJSONArray("bills_code");
        if (codes == null || codes.length() < 2) {
            throw new ApiException("ERR173", "请至少选择两张账单进行合并");
        }
        List<JSONObject> bills = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < codes.length(); i++) {
            JSONObject b = requireBill(shop, codes.optString(i));
            if (!payable(b) || b.optInt("disable_pay") == 1 || bills.contains(b)) {
                throw new ApiException("ERR174", "账单 " + b.optString("bill_code") + " 不能合并支付");
            }
            bills.add(b);
            total += b.optDouble("fee") - b.optDouble("received_fee");
        }
        String code = s.nextCode("PB");
        JSONArray members = new JSONArray();
        for (JSONObject b : bills) {
            Store.put(b, "disable_pay", 1);
            Store.put(b, "parent_bill_code", code);
            members.put(b.optString("bill_code"));
        }
        JSONObject p = Store.json("id", s.nextId("parent_bill"), "shop_id", shop.optInt("id"), "parent_bill_code", code,
                "created", Store.now(), "danbie", "", "total_fee", Store.round2(total), "received_fee", 0, "pay_flg", 1,
                "cancelled", 0, "bills_code", members);
        Store.arr(p, "records");
        s.arr("parent_bills").put(p);
        return Store.json("parent_bill", Store.json("parent_bill_code", code, "total_fee", Store.round2(total)));
    }

    private JSONObject requireParent(JSONObject shop, String code) throws ApiException {
        JSONObject p = s.find("parent_bills", "parent_bill_code", code);
        if (p == null || p.optInt("shop_id") != shop.optInt("id") || p.optInt("cancelled") == 1) {
            throw new ApiException("ERR175", "合并账单不存在或已取消");
        }
        return p;
    }

    private Object cancelParent(Req r) throws ApiException {
        JSONObject p = requireParent(s.requireShop(r), r.data.optString("parent_bill_code", ""));
        if (p.optInt("pay_flg") != 1) {
            throw new ApiException("ERR176", "合并账单已支付，不能取消");
        }
        Store.put(p, "cancelled", 1);
        for (int i = 0; i < p.optJSONArray("bills_code").length(); i++) {
            JSONObject b = s.find("bills", "bill_code", p.optJSONArray("bills_code").optString(i));
            if (b != null) {
                Store.put(b, "disable_pay", 0);
                Store.put(b, "parent_bill_code", "");
            }
        }
        return new JSONObject();
    }

    private Object parentDetails(Req r) throws ApiException {
        JSONObject p = requireParent(s.requireShop(r), r.data.optString("parent_bill_code", ""));
        JSONArray details = new JSONArray();
        for (int i = 0; i < p.optJSONArray("bills_code").length(); i++) {
            JSONObject b = s.find("bills", "bill_code", p.optJSONArray("bills_code").optString(i));
            if (b != null) {
                details.put(billRow(b));
            }
        }
        JSONObject out = Store.pick(p, "parent_bill_code", "created", "total_fee", "received_fee", "pay_flg");
        Store.put(out, "parent_bill_records", p.optJSONArray("records"));
        Store.put(out, "parent_bill_details", details);
        return out;
    }

    // ---------- payment ----------

    static double balance(Store s, JSONObject shop) {
        return shop.optDouble("balance", 0);
    }

    /** Seed balance history: running balances computed in time order; the shop's balance is the last. */
    static void loadSeedBalances(Store s) {
        for (JSONObject shop : Store.list(s.arr("shops"))) {
            List<JSONObject> items = s.shopItems("balance_histories", shop);
            items.sort((a, b) -> a.optString("created").compareTo(b.optString("created")));
            double bal = 0;
            for (JSONObject h : items) {
                if (!h.has("id")) {
                    Store.put(h, "id", s.nextId("balance_history"));
                }
                bal += (h.optInt("io_type") == 1 ? 1 : -1) * h.optDouble("price");
                Store.put(h, "balance", Store.round2(bal));
            }
            Store.put(shop, "balance", Store.round2(bal));
        }
    }

    private Object balanceDetails(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        int page = Math.max(1, r.data.optInt("page", 1));
        JSONArray out = new JSONArray();
        for (JSONObject h : Store.page(Store.sortDesc(s.shopItems("balance_histories", shop), "created"), (page - 1) * 30, 30)) {
            out.put(h);
        }
        return Store.json("shop_balance_histories", out, "page", page);
    }

    private Object bailInfo(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        double waitPay = 0;
        for (JSONObject b : s.shopItems("bills", shop)) {
            JSONObject o = s.find("orders", "order_code", b.optString("order_code"));
            if (payable(b) && (o == null || o.optInt("status") != 1)) {
                waitPay += b.optDouble("fee") - b.optDouble("received_fee");
            }
        }
        double open = 0;
        for (JSONObject o : s.shopItems("orders", shop)) {
            if (o.optInt("status") == 1 && o.optInt("cancel_flg") == 0) {
                open += o.optDouble("fee") - o.optDouble("received_fee");
            }
        }
        return Store.json("shop_bail", shop.optDouble("bail", 0), "wait_pay_price", Store.round2(waitPay),
                "order_price_total", Store.round2(open));
    }

    private Object payResult(Req r) throws ApiException {
        s.requireShop(r);
        JSONObject a = s.find("payments", "app_pay_id", r.data.optString("app_pay_id", ""));
        if (a == null) {
            throw new ApiException("ERR177", "支付记录不存在");
        }
        if ("OK".equals(a.optString("status"))) {
            return Store.json("pay_status", "OK", "voucher_code", a.optString("voucher_code"),
                    "bill_balance_pay_record_code", a.optString("balance_record_code"), "price", a.optDouble("price"));
        }
        String msg = "NG".equals(a.optString("status")) ? a.optString("error") : "支付尚未完成";
        return Store.json("pay_status", "NG", "pay_error", Store.json("msg", msg));
    }

    // ---------- cashier pages ----------

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title><style>body{font-family:sans-serif;margin:16px}h2{color:#e4393c}"
                + "table{border-collapse:collapse;width:100%}td,th{border:1px solid #ddd;padding:6px}"
                + ".btn{display:inline-block;padding:8px 20px;background:#e4393c;color:#fff;border:0}</style></head><body>"
                + "<h2>" + title + "</h2>" + body + "</body></html>";
    }

    private static String goBack() {
        return "<p><a id=\"go-back\" href=\"javascript:history.go(-1)\">返回</a></p>";
    }

    private StubServer.Resp payPage(Req r, boolean parent) {
        JSONObject user = s.find("users", "id", r.param("user_id"));
        String code = r.param(parent ? "parent_bill_code" : "bill_code");
        JSONObject target = parent ? s.find("parent_bills", "parent_bill_code", code)
                : s.find("bills", "bill_code", code.length() > 15 ? code.substring(0, 15) : code);
        if (target == null || user == null || user.optInt("shop_id") != target.optInt("shop_id")
                || !s.account().optString("account_id").equals(r.param("account_id"))
                || (parent && target.optInt("cancelled") == 1)) {
            return StubServer.Resp.html(page("收银台", "<p>账单不存在或无权支付。</p>" + goBack()));
        }
        JSONObject shop = s.shop(target.optInt("shop_id"));
        double total = parent ? target.optDouble("total_fee") : target.optDouble("fee");
        double due = Store.round2(total - target.optDouble("received_fee"));
        StringBuilder body = new StringBuilder();
        body.append("<p>门店：").append(shop.optString("shop_name")).append("</p>");
        body.append("<p>").append(parent ? "合并账单号：" : "账单号：").append(target.optString(parent ? "parent_bill_code" : "bill_code")).append("</p>");
        if (target.optInt("pay_flg") == 3 || due <= 0) {
            body.append("<p>该账单已支付。</p>").append(goBack());
            return StubServer.Resp.html(page("收银台", body.toString()));
        }
        if (!parent && target.optInt("disable_pay") == 1) {
            body.append("<p>该账单已合并，请支付合并账单。</p>").append(goBack());
            return StubServer.Resp.html(page("收银台", body.toString()));
        }
        String payId = s.nextCode("P");
        s.arr("payments").put(Store.json("app_pay_id", payId, "target", parent ? "parent" : "bill",
                "code", target.optString(parent ? "parent_bill_code" : "bill_code"), "shop_id", shop.optInt("id"),
                "user_id", user.optInt("id"), "price", due, "status", "WAIT", "created", Store.now(),
                "payment_link_type", r.param("payment_link_type")));
        body.append("<p>应付金额：<b>¥").append(String.format("%.2f", due)).append("</b></p>");
        body.append("<form method=\"get\" action=\"/payment/do-pay\">");
        body.append("<input type=\"hidden\" name=\"app_pay_id\" value=\"").append(payId).append("\">");
        body.append("<p><label><input type=\"radio\" name=\"method\" value=\"online\" checked> 网银支付（模拟）</label></p>");
        body.append("<p><label><input type=\"radio\" name=\"method\" value=\"balance\"> 余额支付（当前余额 ¥")
                .append(String.format("%.2f", balance(s, shop))).append("）</label></p>");
        body.append("<p><button class=\"btn\" type=\"submit\">确认支付</button></p></form>").append(goBack());
        return StubServer.Resp.html(page("收银台", body.toString()));
    }

    /** Carries out a payment started on a cashier page, then shows the pay-result page. */
    private StubServer.Resp doPay(Req r) {
        String payId = r.param("app_pay_id");
        JSONObject a = s.find("payments", "app_pay_id", payId);
        if (a != null && "WAIT".equals(a.optString("status"))) {
            boolean byBalance = "balance".equals(r.param("method"));
            String payType = byBalance ? "余额支付" : "网银支付";
            JSONObject shop = s.shop(a.optInt("shop_id"));
            List<JSONObject> bills = new ArrayList<>();
            JSONObject parent = null;
            if ("parent".equals(a.optString("target"))) {
                parent = s.find("parent_bills", "parent_bill_code", a.optString("code"));
                for (int i = 0; parent != null && i < parent.optJSONArray("bills_code").length(); i++) {
                    bills.add(s.find("bills", "bill_code", parent.optJSONArray("bills_code").optString(i)));
                }
            } else {
                bills.add(s.find("bills", "bill_code", a.optString("code")));
            }
            double due = 0;
            for (JSONObject b : bills) {
                due += b.optDouble("fee") - b.optDouble("received_fee");
            }
            due = Store.round2(due);
            if (parent != null && parent.optInt("cancelled") == 1) {
                fail(a, "合并账单已取消");
            } else if (due <= 0) {
                fail(a, "账单已支付，无需重复支付");
            } else if (byBalance && balance(s, shop) + 0.001 < due) {
                fail(a, "余额不足，当前余额 " + Store.num(balance(s, shop)) + " 元");
            } else {
                String now = Store.now();
                String recordCode = "";
                for (JSONObject b : bills) {
                    double paid = settle(s, b, payType, now);
                    if (byBalance && paid > 0) {
                        Store.put(shop, "balance", Store.round2(balance(s, shop) - paid));
                        recordCode = s.nextCode("BR");
                        s.arr("balance_histories").put(Store.json("id", s.nextId("balance_history"),
                                "shop_id", shop.optInt("id"), "operation_type_name", "账单支付",
                                "comment", "余额支付账单 " + b.optString("bill_code"), "io_type", 2, "price", paid,
                                "balance", balance(s, shop), "created", now, "record_code", recordCode,
                                "bill", Store.json("bill_code", b.optString("bill_code"))));
                    }
                }
                if (parent != null) {
                    Store.arr(parent, "records").put(Store.json("pay_type", payType, "io_type", 1, "price", due,
                            "payment_time", now, "opt_time", now));
                    Store.put(parent, "received_fee", parent.optDouble("total_fee"));
                    Store.put(parent, "pay_flg", 3);
                }
                Store.put(a, "status", "OK");
                Store.put(a, "method", payType);
                Store.put(a, "paid", now);
                Store.put(a, "voucher_code", s.nextCode("V"));
                Store.put(a, "balance_record_code", recordCode);
            }
        }
        return StubServer.Resp.redirect("/payment/pay-result?app_pay_id=" + payId);
    }

    private static void fail(JSONObject attempt, String msg) {
        Store.put(attempt, "status", "NG");
        Store.put(attempt, "error", msg);
    }

    private StubServer.Resp payResultPage(Req r) {
        JSONObject a = s.find("payments", "app_pay_id", r.param("app_pay_id"));
        String body;
        if (a == null) {
            body = "<p>支付记录不存在。</p>";
        } else if ("OK".equals(a.optString("status"))) {
            body = "<p>支付成功，金额 ¥" + String.format("%.2f", a.optDouble("price")) + "（" + a.optString("method")
                    + "）。</p><p>凭证号：" + a.optString("voucher_code") + "</p>";
        } else if ("NG".equals(a.optString("status"))) {
            body = "<p>支付失败：" + a.optString("error") + "</p>";
        } else {
            body = "<p>支付尚未完成。</p>";
        }
        return StubServer.Resp.html(page("支付结果", body + goBack()));
    }
}
