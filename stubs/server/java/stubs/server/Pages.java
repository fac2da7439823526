/*
 * Stand-in for the distributor's backend, for development and tests; not the real server.
 *
 * Pages: help pages (order rules computed from the server's rules, campaigns and settings),
 * privacy policy, bank account page, news page, uploaded and generated images (small PNGs made
 * here for materials, the loading page and the logo) and the update package.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

final class Pages {

    private final Store s;

    Pages(Store store) {
        this.s = store;
    }

    void register(Map<String, StubServer.Page> m) {
        m.put("help/*", r -> helpPage(last(r.path)));
        m.put("help/get-help-html", this::helpByName);
        m.put("privacypolicy.html", r -> StubServer.Resp.html(privacy()));
        m.put("shop/bank-account-info", this::bankInfo);
        m.put("StaticNews/index", r -> StubServer.Resp.html(news()));
        m.put("upload/images/*", this::image);
        m.put("upload/materials/*", this::materialImage);
        m.put("download/shopkeeper.apk", r -> StubServer.Resp.bytes("application/vnd.android.package-archive", apk()));
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title><style>body{font-family:sans-serif;margin:12px;line-height:1.6}"
                + "table{border-collapse:collapse}td,th{border:1px solid #ddd;padding:4px 8px}</style></head><body>"
                + "<h3>" + title + "</h3>" + body + "</body></html>";
    }

    // ---------- help ----------

    private StubServer.Resp helpByName(Req r) {
        if (!s.account().optString("account_id").equals(r.param("account_id"))) {
            return StubServer.Resp.html(page("帮助", "<p>企业账号不存在。</p>"));
        }
        return helpPage(r.param("page_name") + ".html");
    }

    private StubServer.Resp helpPage(String name) {
        JSONObject acc = s.account();
        switch (name) {
            case "user_guide.html":
                return StubServer.Resp.html(page("使用说明", s.data.optJSONObject("help").optString("user_guide")));
            case "contact.html":
                return StubServer.Resp.html(page("联系我们", "<p>" + acc.optString("enterprise_name") + "</p><p>订货热线："
                        + acc.optString("hotline") + "</p><p>地址：" + acc.optString("address") + "</p><p>服务时间："
                        + acc.optString("service_hours") + "</p>"));
            case "order_rule.html":
                return StubServer.Resp.html(page("订货规则", orderRules()));
            default:
                return StubServer.Resp.notFound();
        }
    }

    /** The order rules page, written from the settings, freight, order rules and campaigns held. */
    private String orderRules() {
        JSONObject set = Store.obj(s.data, "app_setting");
        JSONObject freight = Store.obj(s.data, "freight");
        StringBuilder sb = new StringBuilder("<ol>");
        sb.append("<li>订货方式：").append(set.optInt("order_method") == 2 ? "每天可多次下单" : "每天一单，当天可修改")
                .append("；订货时间 ").append(set.optString("order_start")).append(" - ").append(set.optString("order_end")).append("。</li>");
        sb.append("<li>订单金额满 ").append(Store.num(freight.optDouble("free_over"))).append(" 元免运费，否则收取运费 ")
                .append(Store.num(freight.optDouble("price"))).append(" 元；加单每单收取加单费 ")
                .append(Store.num(freight.optDouble("add_order_price"))).append(" 元。</li>");
        for (JSONObject rule : Store.list(s.arr("order_rules"))) {
            sb.append("<li>").append(rule.optString("name")).append("（加单适用）</li>");
        }
        sb.append("</ol><h4>当前活动</h4><ul>");
        String today = Store.today();
        for (JSONObject c : Store.list(s.arr("campaigns"))) {
            if (c.optString("date_from").compareTo(today) <= 0 && c.optString("date_to").compareTo(today) >= 0) {
                sb.append("<li>").append(c.optString("name")).append("：").append(c.optString("description"))
                        .append("（").append(c.optString("date_from")).append(" 至 ").append(c.optString("date_to")).append("）</li>");
            }
        }
        return sb.append("</ul>").toString();
    }

    private String privacy() {
        return page("隐私政策", "<p>" + s.account().optString("enterprise_name") + "（以下简称“我们”）</p>"
                + s.data.optJSONObject("help").optString("privacy_policy"));
    }

    private StubServer.Resp bankInfo(Req r) {
        JSONObject shop;
        try {
            shop = s.requireShop(r);
        } catch (Store.ApiException e) {
            return StubServer.Resp.html(page("银行账户信息", "<p>" + e.getMessage() + "</p>"));
        }
        JSONObject bank = s.account().optJSONObject("bank_account");
        return StubServer.Resp.html(page("银行账户信息", "<table><tr><th>开户银行</th><td>" + bank.optString("bank")
                + "</td></tr><tr><th>户名</th><td>" + bank.optString("name") + "</td></tr><tr><th>账号</th><td>"
                + bank.optString("number") + "</td></tr><tr><th>转账备注</th><td>" + shop.optString("shop_code") + " "
                + shop.optString("shop_name") + "</td></tr></table><p>转账后余额到账可能有延迟。</p>"));
    }

    private String news() {
        StringBuilder sb = new StringBuilder();
        List<JSONObject> items = Store.sortDesc(Store.list(s.arr("bulletins")), "published");
        for (JSONObject b : items) {
            sb.append("<h4>").append(b.optString("title")).append("</h4><p><small>").append(b.optString("published"))
                    .append("</small></p>").append(b.optString("content")).append("<hr>");
        }
        return page("资讯", sb.length() == 0 ? "<p>暂无资讯。</p>" : sb.toString());
    }

    // ---------- images ----------

    private StubServer.Resp image(Req r) {
        String name = last(r.path);
        if (!("/" + r.path).startsWith(s.imageDir())) {
            return StubServer.Resp.notFound();
        }
        byte[] uploaded = s.uploads.get(name);
        if (uploaded != null) {
            return StubServer.Resp.bytes(name.endsWith(".png") ? "image/png" : "image/jpeg", uploaded);
        }
        JSONArray generated = s.data.optJSONArray("images");
        for (int i = 0; generated != null && i < generated.length(); i++) {
            JSONObject img = generated.optJSONObject(i);
            if (name.equals(img.optString("name"))) {
                return StubServer.Resp.bytes("image/png", png(img.optInt("width", 64), img.optInt("height", 64),
                        Integer.parseInt(img.optString("color", "E4393C"), 16)));
            }
        }
        return StubServer.Resp.notFound();
    }

    private StubServer.Resp materialImage(Req r) {
        String name = last(r.path);
        if (!("/" + r.path).startsWith(s.materialDir())) {
            return StubServer.Resp.notFound();
        }
        for (JSONObject m : Store.list(s.arr("materials"))) {
            boolean full = name.equals(m.optString("material_img"));
            if (full || name.equals(m.optString("thumbnail"))) {
                int size = full ? 160 : 80;
                int color = (m.optString("material_code").hashCode() & 0x7F7F7F) | 0x404040;
                return StubServer.Resp.bytes("image/png", png(size, size, color));
            }
        }
        return StubServer.Resp.notFound();
    }

    /** A small RGB PNG: a solid colour with a white square in the middle. */
    static byte[] png(int w, int h, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean inner = x > w / 3 && x < 2 * w / 3 && y > h / 3 && y < 2 * h / 3;
                int c = inner ? 0xFFFFFF : rgb;
                raw.write((c >> 16) & 0xFF);
                raw.write((c >> 8) & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The update package: an empty zip archive (there is no real build to hand out here). */
    private static byte[] apk() {
        byte[] eocd = new byte[22];
        eocd[0] = 'P';
        eocd[1] = 'K';
        eocd[2] = 5;
        eocd[3] = 6;
        return eocd;
    }
}
