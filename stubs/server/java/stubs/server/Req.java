/*
 * Stand-in for the distributor's backend, for development and tests; not the real server.
 *
 * Req: one parsed request. The app posts multipart/form-data with a text part "data" (the JSON
 * request) and file parts; pages post application/x-www-form-urlencoded "data=<json>"; pages and
 * images come by GET with a query string. All of these end up here.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class Req {

    static final class Part {
        String filename;
        String contentType;
        byte[] bytes;
    }

    String method;
    String path;
    final Map<String, String> query = new HashMap<>();
    final Map<String, String> form = new HashMap<>();
    final Map<String, Part> files = new HashMap<>();
    JSONObject data = new JSONObject();

    static Req parse(String method, String rawPath, String rawQuery, String contentType, byte[] body) {
        Req r = new Req();
        r.method = method;
        String p = rawPath == null ? "" : rawPath;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        r.path = p;
        parseUrlEncoded(rawQuery, r.query);
        String ct = contentType == null ? "" : contentType;
        if (ct.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(ct, body, r);
        } else if (body != null && body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (ct.toLowerCase().contains("json")) {
                r.form.put("data", text);
            } else {
                parseUrlEncoded(text, r.form);
            }
        }
        String data = r.form.containsKey("data") ? r.form.get("data") : r.query.get("data");
        if (data != null) {
            r.data = parseJson(data);
        }
        return r;
    }

    /** The JSON text of "data"; pages send it form-encoded, which was already decoded. */
    private static JSONObject parseJson(String text) {
        try {
            JSONObject o = new JSONObject(text.trim());
            // Pages send pin_code URL-encoded inside the JSON.
            String pin = o.optString("pin_code", "");
            if (pin.contains("%")) {
                o.put("pin_code", URLDecoder.decode(pin, StandardCharsets.UTF_8));
            }
            return o;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static void parseUrlEncoded(String text, Map<String, String> out) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // A stray "%" in a raw JSON value: keep the text as it came.
                out.put(k, v);
            }
        }
    }

    private static void parseMultipart(String contentType, byte[] body, Req r) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            String s = piece.trim();
            if (s.toLowerCase().startsWith("boundary=")) {
                boundary = s.substring(9).replace("\"", "");
            }
        }
        if (boundary == null || body == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // skip the CRLF after the boundary line
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            readPart(body, start, end, r);
            pos = next;
        }
    }

    private static void readPart(byte[] body, int start, int end, Req r) {
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headEnd = indexOf(body, sep, start);
        if (headEnd < 0 || headEnd > end) {
            return;
        }
        String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String filename = null;
        String type = null;
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = attr(line, "name");
                filename = attr(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring(13).trim();
            }
        }
        if (name == null) {
            return;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(body, headEnd + 4, end - (headEnd + 4));
        if (filename != null) {
            Part p = new Part();
            p.filename = filename;
            p.contentType = type;
            p.bytes = content.toByteArray();
            r.files.put(name, p);
        } else {
            r.form.put(name, content.toString(StandardCharsets.UTF_8));
        }
    }

    private static String attr(String header, String key) {
        for (String piece : header.split(";")) {
            String s = piece.trim();
            if (s.startsWith(key + "=")) {
                return s.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A page parameter: query first, then the form, then the JSON "data". */
    String param(String key) {
        if (query.containsKey(key)) {
            return query.get(key);
        }
        if (form.containsKey(key)) {
            return form.get(key);
        }
        return data.optString(key, "");
    }
}
