/*
 * Stand-in for the distributor's backend, for development and tests; not the real server.
 *
 * OrderApi: catalogue, order rules, campaigns and orders. An order is priced here from the
 * catalogue (supply prices), the campaigns (regular orders) or the order rules (add-orders, as the
 * app applies them), freight and the add-order fee; submitted orders are stored with a bill and
 * listed back by date.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.Store.ApiException;

final class OrderApi {

    private final Store s;

    OrderApi(Store store) {
        this.s = store;
    }

    void register(Map<String, StubServer.Api> m) {
        m.put("material/get-material-list", this::materialList);
        m.put("order-ruler/get-order-ruler", this::orderRules);
        m.put("order/get-shop-campaigns", this::shopCampaigns);
        m.put("order/is-new-order-allowed", this::isNewOrderAllowed);
        m.put("order/get-order-by-date", this::ordersByDate);
        m.put("order/get-order-details", this::orderDetails);
        m.put("order/get-last-order-price", this::lastOrderPrice);
        m.put("order/comfirm-order", this::confirmOrder);
        m.put("order/submit-order", this::submitOrder);
        m.put("order/get-order-activities", this::orderActivities);
    }

    // ---------- catalogue ----------

    private Object materialList(Req r) throws ApiException {
        s.requireShop(r);
        JSONArray cats = new JSONArray();
        for (JSONObject c : Store.list(s.arr("categories"))) {
            JSONObject row = Store.copy(c);
            for (String k : new String[] {"guid", "lev1", "lev2", "lev3", "lev4", "lev5", "lev6"}) {
                if (!row.has(k)) {
                    Store.put(row, k, "");
                }
            }
            cats.put(row);
        }
        JSONArray mats = new JSONArray();
        for (JSONObject m : Store.list(s.arr("materials"))) {
            JSONObject row = Store.copy(m);
            JSONObject cat = s.category(m.optString("category_code"));
            Store.put(row, "category_name", cat == null ? "" : cat.optString("name"));
            // stock_limit_num is text in the app ("" = no limit)
            Store.put(row, "stock_limit_num", m.has("stock_limit_num") ? m.optString("stock_limit_num") : "");
            mats.put(row);
        }
        return Store.json("category", cats, "material", mats);
    }

    private Object orderRules(Req r) throws ApiException {
        s.requireShop(r);
        JSONArray one = new JSONArray();
        JSONArray two = new JSONArray();
        JSONArray five = new JSONArray();
        for (JSONObject rule : Store.list(s.arr("order_rules"))) {
            int type = rule.optInt("type");
            (type == 1 ? one : type == 2 ? two : five).put(rule);
        }
        return Store.json("ruler_one", one, "ruler_two", two, "ruler_five", five);
    }

    private List<JSONObject> activeCampaigns() {
        String today = Store.today();
        return s.list("campaigns", c -> c.optString("date_from", "0000").compareTo(today) <= 0
                && c.optString("date_to", "9999").compareTo(today) >= 0);
    }

    private Object shopCampaigns(Req r) throws ApiException {
        s.requireShop(r);
        return Store.json("campaigns", Store.toArray(activeCampaigns()));
    }

    // ---------- order checks ----------

    private boolean isToday(JSONObject order) {
        return order.optString("created").startsWith(Store.today());
    }

    private JSONObject requireOrder(JSONObject shop, String code) throws ApiException {
        JSONObject o = s.find("orders", "order_code", code);
        if (o == null || o.optInt("shop_id") != shop.optInt("id")) {
            throw new ApiException("ERR132", "订单不存在");
        }
        return o;
    }

    /** Whether a new order, add-order or edit may go on; returns the order being edited. */
    JSONObject checkAllowed(JSONObject shop, boolean edit, boolean add, String orderCode) throws ApiException {
        if (edit) {
            JSONObject o = requireOrder(shop, orderCode);
            if (o.optInt("cancel_flg") == 1) {
                throw new ApiException("ERR124", "订单已作废，不能修改");
            }
            if (o.optInt("status") != 1) {
                throw new ApiException("ERR124", "订单已确认，不能修改");
            }
            return o;
        }
        List<JSONObject> today = s.list("orders", o -> o.optInt("shop_id") == shop.optInt("id")
                && o.optInt("cancel_flg") == 0 && isToday(o));
        boolean hasRegular = false;
        boolean hasAdd = false;
        for (JSONObject o : today) {
            if (o.optInt("add_order_flg") == 1) {
                hasAdd = true;
            } else {
                hasRegular = true;
            }
        }
        if (add) {
            if (shop.optInt("add_order_flg") != 1) {
                throw new ApiException("ERR125", "本门店未开通加单");
            }
            if (hasAdd) {
                throw new ApiException("ERR124", "今天已经加过单了");
            }
            if (!hasRegular) {
                throw new ApiException("ERR132", "今天还没有订单，不能加单");
            }
        } else if (Store.obj(s.data, "app_setting").optInt("order_method", 1) == 1 && hasRegular) {
            throw new ApiException("ERR124", "今天已经下过订单，请修改当天的订单");
        }
        return null;
    }

    private Object isNewOrderAllowed(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        checkAllowed(shop, Store.flag(r.data.opt("edit_order")), Store.flag(r.data.opt("add_order")),
                r.data.optString("order_code", ""));
        return new JSONObject();
    }

    // ---------- pricing ----------

    private static JSONObject errorMaterial(JSONObject m, String fallbackName) {
        return Store.json("material_name", m == null ? fallbackName : m.optString("material_name"),
                "material_code", m == null ? "" : m.optString("material_code"));
    }

    private static double qty(JSONObject line, String key) {
        Object v = line.opt(key);
        if (v == null) {
            return 0;
        }
        try {
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject detailRow(JSONObject m, double num, double price, double orgPrice, boolean auto, JSONObject line) {
        JSONObject cat = s.category(m.optString("category_code"));
        String name = m.optString("material_name") + (auto ? "（赠品）" : "");
        JSONObject d = Store.json("id", 0, "order_id", 0,
                "category_name", cat == null ? "" : cat.optString("name"),
                "category_code", m.optString("category_code"),
                "category_sort", String.valueOf(cat == null ? 0 : cat.optInt("sort")),
                "material_id", m.optInt("material_id"), "material_code", m.optString("material_code"),
                "material_name", name, "guid", UUID.randomUUID().toString(),
                "apply_num", num, "comfirm_num", 0, "add_num", 0, "add_num_comfirm", 0,
                "fix_num", line != null && line.has("fix_num") ? qty(line, "fix_num") : num,
                "price", Store.round2(price), "org_price", Store.round2(orgPrice), "auto_flg", auto ? 1 : 0,
                "delete_flg", 0, "unit", m.optString("unit"),
                "memo", line == null ? "" : line.optString("memo", ""),
                "max_num_split", m.optInt("max_num_split", 1),
                "num_split", line == null ? 1 : Math.max(1, line.optInt("num_split", 1)));
        JSONArray splits = line == null ? null : line.optJSONArray("order_splits");
        if ((splits == null || splits.length() == 0) && !auto && m.optInt("max_num_split", 1) > 1) {
            // delivery slots the shop may split into: the next days, all on the first one
            splits = new JSONArray();
            for (int i = 1; i <= m.optInt("max_num_split"); i++) {
                splits.put(Store.json("split_date", java.time.LocalDate.now().plusDays(i).toString(),
                        "fix_num", i == 1 ? Store.num(num) : "0"));
            }
        }
        Store.put(d, "order_splits", splits == null ? new JSONArray() : splits);
        return d;
    }

    private static List<String> codes(JSONArray a, String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            Object v = a.opt(i);
            out.add(v instanceof JSONObject ? ((JSONObject) v).optString(key) : String.valueOf(v));
        }
        return out;
    }

    /**
     * Prices the lines sent by the app ({material_id | material_code, apply_num, memo, num_split,
     * order_splits}). strict = check availability, stock and quantities (off for seed orders).
     */
    JSONObject quote(JSONArray lines, boolean addOrder, boolean strict) throws ApiException {
        JSONArray gone = new JSONArray();
        JSONArray noStock = new JSONArray();
        JSONArray badQty = new JSONArray();
        Map<String, JSONObject> manual = new LinkedHashMap<>();
        Map<String, Double> qtyByCode = new LinkedHashMap<>();
        Map<String, JSONObject> lineByCode = new LinkedHashMap<>();
        for (JSONObject line : Store.list(lines)) {
            double n = qty(line, "apply_num");
            if (n <= 0) {
                continue;
            }
            JSONObject m = line.has("material_id") ? s.material(line.optInt("material_id"))
                    : s.materialByCode(line.optString("material_code"));
            if (m == null) {
                gone.put(errorMaterial(null, "商品编号 " + line.optString("material_id")));
                continue;
            }
            if (strict) {
                if (m.optInt("public_flg") == 2 || m.optInt("hide_flg") != 0) {
                    gone.put(errorMaterial(m, null));
                    continue;
                }
                String stock = m.optString("stock_limit_num", "");
                if (!stock.isEmpty() && n > Double.parseDouble(stock)) {
                    noStock.put(errorMaterial(m, null));
                    continue;
                }
                double mult = m.optDouble("multiple", 0);
                boolean multOk = mult <= 0 || Math.round(n * 100) % Math.round(mult * 100) == 0;
                if (!multOk || (m.optDouble("min_num", 0) > 0 && n < m.optDouble("min_num"))
                        || (m.optDouble("max_num", 0) > 0 && n > m.optDouble("max_num"))) {
                    badQty.put(errorMaterial(m, null));
                    continue;
                }
            }
            String code = m.optString("material_code");
            manual.put(code, m);
            qtyByCode.put(code, n);
            lineByCode.put(code, line);
        }
        if (gone.length() > 0) {
            throw new ApiException("ERR126", "以下商品已下架或不存在，请删除后重新提交", Store.json("error_material", gone));
        }
        if (noStock.length() > 0) {
            throw new ApiException("ERR151", "以下商品库存不足，请减少数量", Store.json("error_material", noStock));
        }
        if (badQty.length() > 0) {
            throw new ApiException("ERR157", "以下商品订货数量不符合起订量、倍数或上限要求", Store.json("error_material", badQty));
        }
        if (manual.isEmpty()) {
            throw new ApiException("ERR140", "订单中没有商品");
        }

        Map<String, Double> price = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> e : manual.entrySet()) {
            price.put(e.getKey(), e.getValue().optDouble("supply_price"));
        }
        JSONArray applied = new JSONArray();
        List<JSONObject> gifts = new ArrayList<>();
        double orderDiscount = 0;
        List<JSONObject> campaigns = addOrder ? new ArrayList<>() : activeCampaigns();
        // line prices: quantity tiers (103) and special prices (102)
        for (JSONObject c : campaigns) {
            JSONObject cond = c.optJSONObject("conditions");
            JSONObject res = c.optJSONObject("result");
            boolean used = false;
            if ("103".equals(c.optString("type")) && cond != null) {
                JSONObject ruler = cond.optJSONObject("ruler");
                for (String code : codes(cond.optJSONArray("materialCodes"), "material_code")) {
                    if (!manual.containsKey(code) || ruler == null) {
                        continue;
                    }
                    JSONArray nums = ruler.optJSONArray("material_num");
                    JSONArray cuts = ruler.optJSONArray("material_cut");
                    int tier = -1;
                    for (int i = 0; nums != null && i < nums.length(); i++) {
                        if (qtyByCode.get(code) >= nums.optDouble(i)) {
                            tier = i;
                        }
                    }
                    if (tier >= 0 && cuts != null) {
                        price.put(code, manual.get(code).optDouble("supply_price") * cuts.optDouble(tier, 1));
                        used = true;
                    }
                }
            } else if ("102".equals(c.optString("type")) && cond != null && res != null) {
                for (String code : codes(cond.optJSONArray("materialCodes"), "material_code")) {
                    if (manual.containsKey(code) && res.optDouble("price") < price.get(code)) {
                        price.put(code, res.optDouble("price"));
                        used = true;
                    }
                }
            }
            if (used) {
                applied.put(c);
            }
        }
        double goods = 0;
        double org = 0;
        double barcodeQty = 0;
        JSONArray details = new JSONArray();
        for (Map.Entry<String, JSONObject> e : manual.entrySet()) {
            JSONObject m = e.getValue();
            double n = qtyByCode.get(e.getKey());
            double p = Store.round2(price.get(e.getKey()));
            goods += n * p;
            org += n * m.optDouble("supply_price");
            if (!m.optString("barcode").isEmpty()) {
                barcodeQty += n;
            }
            details.put(detailRow(m, n, p, m.optDouble("supply_price"), false, lineByCode.get(e.getKey())));
        }
        goods = Store.round2(goods);
        org = Store.round2(org);
        // gifts (101/104) and order-level reductions (105/106)
        for (JSONObject c : campaigns) {
            JSONObject cond = c.optJSONObject("conditions");
            JSONObject res = c.optJSONObject("result");
            String type = c.optString("type");
            if (cond == null || res == null) {
                continue;
            }
            if (("101".equals(type) || "104".equals(type)) && manual.containsKey(cond.optString("material_code"))) {
                double n = qtyByCode.get(cond.optString("material_code"));
                double times = Math.floor(n / Math.max(cond.optDouble("num", 1), 1e-9));
                JSONObject gift = s.materialByCode(res.optString("material_code"));
                if (times >= 1 && gift != null) {
                    gifts.add(detailRow(gift, times * res.optDouble("num", 1), 0, gift.optDouble("supply_price"), true, null));
                    applied.put(c);
                }
            } else if ("105".equals(type) && goods >= cond.optDouble("total")) {
                orderDiscount += res.optDouble("cut");
                applied.put(c);
            } else if ("106".equals(type) && goods >= cond.optDouble("total")) {
                orderDiscount += goods * (1 - res.optDouble("discount", 1));
                applied.put(c);
            }
        }
        if (addOrder) {
            checkRules(manual, qtyByCode, gifts);
        }
        for (JSONObject g : gifts) {
            details.put(g);
        }
        orderDiscount = Store.round2(orderDiscount);
        JSONObject freight = Store.obj(s.data, "freight");
        double net = goods - orderDiscount;
        double express = net < freight.optDouble("free_over", 0) ? freight.optDouble("price", 0) : 0;
        double addFee = addOrder ? freight.optDouble("add_order_price", 0) : 0;
        return Store.json("details", details, "campaigns", applied, "goods", goods, "discount", orderDiscount,
                "orderPriceOrg", Store.round2(org + express + addFee),
                "orderPriceFix", Store.round2(net + express + addFee),
                "express_price", express, "add_order_price", addFee, "ht_order_qty", Store.num(barcodeQty));
    }

    /** Order rules as the app applies them to add-orders: 1 minimum, 2 A not above B, 5 gifts. */
    private void checkRules(Map<String, JSONObject> manual, Map<String, Double> qtyByCode, List<JSONObject> gifts)
            throws ApiException {
        for (JSONObject rule : Store.list(s.arr("order_rules"))) {
            JSONObject cond = rule.optJSONObject("conditions");
            if (cond == null) {
                continue;
            }
            int type = rule.optInt("type");
            if (type == 1) {
                double sum = sum(cond.optJSONArray("materials"), qtyByCode);
                if (cond.optDouble("num", 0) > 0 && sum < cond.optDouble("num")) {
                    throw new ApiException("ERR157", "未满足订货规则：" + rule.optString("name"),
                            Store.json("error_material", ruleMaterials(cond.optJSONArray("materials"))));
                }
            } else if (type == 2) {
                if (sum(cond.optJSONArray("materialsA"), qtyByCode) > sum(cond.optJSONArray("materialsB"), qtyByCode)) {
                    throw new ApiException("ERR157", "未满足订货规则：" + rule.optString("name"),
                            Store.json("error_material", ruleMaterials(cond.optJSONArray("materialsA"))));
                }
            } else if (type == 5) {
                double n = sum(cond.optJSONArray("materialsA"), qtyByCode) * cond.optDouble("num", 0);
                int math = cond.optInt("math", 0);
                n = math == 1 ? Math.round(n) : math == 2 ? Math.ceil(n) : math == 3 ? Math.floor(n) : n;
                JSONArray b = cond.optJSONArray("materialsB");
                JSONObject gift = b == null || b.length() == 0 ? null
                        : s.materialByCode(b.optJSONObject(0).optString("material_code"));
                if (n > 0 && gift != null) {
                    gifts.add(detailRow(gift, n, 0, gift.optDouble("supply_price"), true, null));
                }
            }
        }
    }

    private double sum(JSONArray materials, Map<String, Double> qtyByCode) {
        double total = 0;
        for (String code : codes(materials, "material_code")) {
            total += qtyByCode.getOrDefault(code, 0d);
        }
        return total;
    }

    private JSONArray ruleMaterials(JSONArray materials) {
        JSONArray out = new JSONArray();
        for (JSONObject m : Store.list(materials)) {
            out.put(Store.json("material_name", m.optString("material_name"), "material_code", m.optString("material_code")));
        }
        return out;
    }

    // ---------- confirm and submit ----------

    private Object confirmOrder(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String code = r.data.optString("order_code", "");
        boolean add = Store.flag(r.data.opt("add_order"));
        JSONObject existing = null;
        if (!code.isEmpty()) {
            existing = requireOrder(shop, code);
            if (existing.optInt("cancel_flg") == 1 || existing.optInt("status") != 1) {
                throw new ApiException("ERR141", "订单已被确认或作废，不能再修改");
            }
            add = existing.optInt("add_order_flg") == 1;
        }
        JSONObject q = quote(r.data.optJSONArray("order_detail"), add, true);
        checkRefund(existing, q, r);
        return Store.json("campaigns", q.optJSONArray("campaigns"), "orderPriceFix", q.optDouble("orderPriceFix"),
                "orderPriceOrg", q.optDouble("orderPriceOrg"), "express_price", q.optDouble("express_price"),
                "ht_order_qty", q.optString("ht_order_qty"), "add_order_price", q.optDouble("add_order_price"),
                "memo", existing != null ? existing.optString("memo") : r.data.optString("memo", ""),
                "expect_date", existing != null ? existing.optString("expect_date") : r.data.optString("expect_date", ""),
                "orderDetails", q.optJSONArray("details"));
    }

    private static void checkRefund(JSONObject existing, JSONObject q, Req r) throws ApiException {
        if (existing != null && existing.optDouble("received_fee") > q.optDouble("orderPriceFix") + 0.001
                && r.data.optInt("confirm_refund", 0) != 1) {
            double diff = Store.round2(existing.optDouble("received_fee") - q.optDouble("orderPriceFix"));
            throw new ApiException("ERR159", "修改后订单金额低于已付款金额，差额 " + Store.num(diff) + " 元将退还到门店余额。");
        }
    }

    private Object submitOrder(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String code = r.data.optString("order_code", "");
        boolean edit = !code.isEmpty();
        boolean add = Store.flag(r.data.opt("add_order"));
        JSONObject existing = checkAllowed(shop, edit, add, code);
        if (existing != null) {
            add = existing.optInt("add_order_flg") == 1;
        }
        JSONObject q = quote(r.data.optJSONArray("order_detail"), add, true);
        checkRefund(existing, q, r);
        JSONObject user = s.find("users", "id", r.data.optInt("user_id", -1));
        int userId = user != null && user.optInt("shop_id") == shop.optInt("id") ? user.optInt("id") : s.shopUser(shop).optInt("id");
        JSONObject order = existing;
        if (order == null) {
            order = Store.json("id", s.nextId("order"), "order_code", s.nextCode("A"), "shop_id", shop.optInt("id"),
                    "shop_user_id", String.valueOf(userId), "status", 1, "add_flg", 0, "add_order_flg", add ? 1 : 0,
                    "delete_flg", 0, "cancel_flg", 0, "created_id", userId, "created", Store.now(),
                    "bill_status", 0, "received_fee", 0);
            s.arr("orders").put(order);
        }
        Store.put(order, "modified_id", userId);
        Store.put(order, "modified", Store.now());
        Store.put(order, "memo", r.data.optString("memo", ""));
        Store.put(order, "expect_date", r.data.optString("expect_date", ""));
        Store.put(order, "order_img", r.data.optString("order_img", ""));
        applyQuote(order, q);
        JSONObject bill = BillApi.syncOrderBill(s, order);
        BillApi.refundOverpaid(s, order, bill);
        addActivity(order, (existing == null ? "门店提交订单，金额 " : "门店修改订单，金额 ") + Store.num(order.optDouble("fee")) + " 元",
                s.shopUser(shop).optString("name"));
        return Store.json("order_code", order.optString("order_code"), "pay_flg", order.optInt("pay_flg"),
                "fee", order.optDouble("fee"), "bill_code", bill.optString("bill_code"));
    }

    /** Writes a quote's lines and money into the order. */
    void applyQuote(JSONObject order, JSONObject q) {
        JSONArray details = new JSONArray();
        for (JSONObject d : Store.list(q.optJSONArray("details"))) {
            Store.put(d, "id", s.nextId("order_detail"));
            Store.put(d, "order_id", order.optInt("id"));
            Store.put(d, "created", order.optString("created"));
            Store.put(d, "created_id", order.optInt("created_id"));
            Store.put(d, "modified", order.optString("modified"));
            Store.put(d, "modified_id", order.optInt("modified_id"));
            details.put(d);
        }
        Store.put(order, "details", details);
        Store.put(order, "campaigns", q.optJSONArray("campaigns"));
        Store.put(order, "discount", q.optDouble("discount"));
        Store.put(order, "fee", q.optDouble("orderPriceFix"));
        Store.put(order, "bill_fee", q.optDouble("orderPriceFix"));
        Store.put(order, "express_price", q.optDouble("express_price"));
        Store.put(order, "ht_order_qty", q.optString("ht_order_qty"));
        Store.put(order, "add_order_price", q.optDouble("add_order_price"));
        Store.put(order, "pay_flg", payFlag(order.optDouble("fee"), order.optDouble("received_fee")));
    }

    static int payFlag(double fee, double received) {
        if (fee <= 0.001 || received >= fee - 0.001) {
            return 3;
        }
        return received > 0.001 ? 2 : 1;
    }

    void addActivity(JSONObject order, String text, String operator) {
        JSONArray acts = Store.arr(order, "activities");
        acts.put(Store.json("created", Store.now(), "content", "<b>" + text + "</b>", "operator", operator));
    }

    // ---------- listing ----------

    /** The order as the app's DailyOrderInfo reads it, with its bills. */
    JSONObject orderRow(JSONObject o) {
        JSONObject row = Store.copy(o);
        row.remove("details");
        row.remove("campaigns");
        row.remove("activities");
        row.remove("key");
        JSONArray bills = new JSONArray();
        for (JSONObject b : s.list("bills", b -> o.optString("order_code").equals(b.optString("order_code")))) {
            bills.put(BillApi.billRow(b));
        }
        Store.put(row, "bills", bills);
        return row;
    }

    private Object ordersByDate(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        String before = r.data.optString("date", "");
        boolean cancelled = r.data.optInt("cancel_flg", 0) == 1;
        int filter = r.data.optInt("status_filter", 0);
        boolean listing = r.data.has("date") || r.data.has("status_filter") || r.data.has("cancel_flg");
        List<JSONObject> orders = s.list("orders", o -> {
            if (o.optInt("shop_id") != shop.optInt("id")) {
                return false;
            }
            if (!listing) {
                // today's orders, plus any order still waiting for confirmation
                return isToday(o) || (o.optInt("status") == 1 && o.optInt("cancel_flg") == 0);
            }
            if (!before.isEmpty() && o.optString("created").compareTo(before) >= 0
                    && !(before.endsWith("23:59:59") && o.optString("created").compareTo(before) == 0)) {
                return false;
            }
            boolean isCancelled = o.optInt("cancel_flg") == 1;
            if (cancelled) {
                return isCancelled;
            }
            if (filter == 1) {
                return !isCancelled && o.optInt("status") < 6;
            }
            if (filter == 3) {
                return !isCancelled && o.optInt("status") == 6;
            }
            return true;
        });
        JSONArray out = new JSONArray();
        for (JSONObject o : Store.page(Store.sortDesc(orders, "created"), 0, listing ? 30 : 1000)) {
            out.put(orderRow(o));
        }
        return out;
    }

    private Object orderDetails(Req r) throws Exception {
        JSONObject shop = s.requireShop(r);
        String code = r.data.optString("order_code", "");
        if (Store.flag(r.data.opt("for_return_order"))) {
            return new ReturnApi(s).returnOrderDetail(shop, code);
        }
        JSONObject o = requireOrder(shop, code);
        JSONObject row = orderRow(o);
        Store.put(row, "order_details", o.optJSONArray("details") == null ? new JSONArray() : o.optJSONArray("details"));
        Store.put(row, "cps_json", o.optJSONArray("campaigns") == null ? new JSONArray() : o.optJSONArray("campaigns"));
        return row;
    }

    private Object lastOrderPrice(Req r) throws ApiException {
        JSONObject shop = s.requireShop(r);
        boolean add = Store.flag(r.data.opt("add_order"));
        List<String> exclude = codes(r.data.optJSONArray("exclude_order_code"), "order_code");
        List<JSONObject> orders = Store.sortDesc(s.list("orders", o -> o.optInt("shop_id") == shop.optInt("id")
                && o.optInt("cancel_flg") == 0 && (o.optInt("add_order_flg") == 1) == add
                && !exclude.contains(o.optString("order_code"))), "created");
        return Store.json("total", orders.isEmpty() ? 0 : orders.get(0).optDouble("fee"),
                "order_code", orders.isEmpty() ? "" : orders.get(0).optString("order_code"));
    }

    private Object orderActivities(Req r) throws ApiException {
        JSONObject o = requireOrder(s.requireShop(r), r.data.optString("order_code", ""));
        List<JSONObject> acts = Store.list(o.optJSONArray("activities"));
        JSONArray out = new JSONArray();
        for (int i = acts.size() - 1; i >= 0; i--) {
            out.put(acts.get(i));
        }
        return out;
    }

    // ---------- seed ----------

    /**
     * Turns data.seed_orders into priced orders with their bills (and payments, deliveries to
     * inspect and returns) the same way submitted orders are made.
     */
    void loadSeedOrders() throws Exception {
        for (JSONObject spec : Store.list(s.data.optJSONArray("seed_orders"))) {
            JSONObject shop = s.shop(spec.optInt("shop_id"));
            JSONObject user = s.shopUser(shop);
            boolean add = spec.optInt("add_order_flg") == 1;
            JSONObject q = quote(spec.optJSONArray("lines"), add, false);
            String created = spec.optString("created");
            String code = s.nextCode("A", created.substring(0, 10).replace("-", ""));
            JSONObject order = Store.json("id", s.nextId("order"), "key", spec.optString("key"), "order_code", code,
                    "shop_id", shop.optInt("id"), "shop_user_id", String.valueOf(user.optInt("id")),
                    "status", spec.optInt("status", 1), "add_flg", 0, "add_order_flg", add ? 1 : 0, "delete_flg", 0,
                    "cancel_flg", spec.optInt("cancel_flg"), "created_id", user.optInt("id"), "created", created,
                    "modified_id", user.optInt("id"), "modified", created, "bill_status", 0, "received_fee", 0,
                    "memo", spec.optString("memo"), "expect_date", spec.optString("expect_date"),
                    "order_img", spec.optString("order_img"));
            applyQuote(order, q);
            Store.arr(order, "activities").put(Store.json("created", created,
                    "content", "<b>门店提交订单，金额 " + Store.num(order.optDouble("fee")) + " 元</b>", "operator", user.optString("name")));
            s.arr("orders").put(order);
            JSONObject bill = BillApi.syncOrderBill(s, order);
            JSONObject billSpec = spec.optJSONObject("bill");
            if (billSpec != null) {
                BillApi.applySeedBill(s, order, bill, billSpec);
            }
            if (order.optInt("status") >= 5 && order.optInt("cancel_flg") == 0) {
                new ReturnApi(s).makeExamineOrder(order);
            }
        }
        new ReturnApi(s).loadSeedReturns();
    }
}
