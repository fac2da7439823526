/*
 * Stand-in for the distributor's backend, for development and tests; not the real server.
 *
 * StubServer: a JDK HttpServer on 127.0.0.1 that answers every endpoint the app calls with the
 * envelope {"status":"OK"|"NG","error":{"code","msg"},"data":...} (always HTTP 200), and serves
 * the pages and images the app loads. All answers are computed from the Store (seed.json plus
 * what the app sent while the server runs).
 *
 * One port speaks both plain HTTP and HTTPS (the app loads material images from https://<server>/):
 * a connection that opens with a TLS handshake is decrypted with the key store named by the system
 * property stubs.server.keystore (PKCS12, password "stubpass"; the build makes one with keytool),
 * then every connection is piped to the HTTP server. Without a key store, TLS connections are closed.
 *
 * Start: java -cp <classes>:<resources>:<android-all jar> stubs.server.StubServer [port]
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

    /** An envelope endpoint: returns the value of "data" or throws Store.ApiException. */
    interface Api {
        Object handle(Req r) throws Exception;
    }

    /** A page, image or file: the full HTTP reply. */
    static final class Resp {
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] body = new byte[0];
        String location;

        static Resp html(String html) {
            Resp r = new Resp();
            r.body = html.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp bytes(String type, byte[] body) {
            Resp r = new Resp();
            r.type = type;
            r.body = body;
            return r;
        }

        static Resp redirect(String location) {
            Resp r = new Resp();
            r.status = 302;
            r.location = location;
            return r;
        }

        static Resp notFound() {
            Resp r = html("<html><body><p>页面不存在</p></body></html>");
            r.status = 404;
            return r;
        }
    }

    interface Page {
        Resp handle(Req r) throws Exception;
    }

    private final Store store;
    private final Map<String, Api> apis = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;
    private ServerSocket front;
    private SSLSocketFactory tls;
    private ExecutorService pipes;

    private StubServer(Store store) {
        this.store = store;
        new AccountApi(store).register(apis);
        new OrderApi(store).register(apis);
        BillApi bills = new BillApi(store);
        bills.register(apis);
        bills.registerPages(pages);
        ReturnApi returns = new ReturnApi(store);
        returns.register(apis);
        returns.registerPages(pages);
        new Pages(store).register(pages);
    }

    /** Starts on 127.0.0.1:port (0 = a free port) and returns once listening. */
    public static StubServer start(int port) throws Exception {
        StubServer s = new StubServer(new Store(Store.loadSeed()));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.pool = Executors.newFixedThreadPool(8, task -> {
            Thread t = new Thread(task, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::exchange);
        s.http.start();
        s.tls = tlsFactory();
        s.front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        s.pipes = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stub-server-front");
            t.setDaemon(true);
            return t;
        });
        s.pipes.execute(s::accept);
        synchronized (s) {
            Store.put(s.store.data, "server_address", "127.0.0.1:" + s.port());
            new OrderApi(s.store).loadSeedOrders();
            BillApi.loadSeedBalances(s.store);
        }
        return s;
    }

    public int port() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        pipes.shutdownNow();
        http.stop(0);
        pool.shutdownNow();
    }

    private static SSLSocketFactory tlsFactory() throws Exception {
        String path = System.getProperty("stubs.server.keystore");
        if (path == null || !new java.io.File(path).isFile()) {
            return null;
        }
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pipes.execute(() -> connect(client));
            } catch (Exception e) {
                // closed by stop()
            }
        }
    }

    /** Pipes one client connection (decrypted if it opens with a TLS handshake, 0x16) to the HTTP server. */
    private void connect(Socket client) {
        try (Socket raw = client; Socket backend = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort())) {
            int first = raw.getInputStream().read();
            if (first < 0 || (first == 0x16 && tls == null)) {
                return;
            }
            InputStream consumed = new ByteArrayInputStream(new byte[] {(byte) first});
            Socket outer = first == 0x16 ? tls.createSocket(raw, consumed, true) : raw;
            InputStream in = first == 0x16 ? outer.getInputStream() : new SequenceInputStream(consumed, raw.getInputStream());
            pipes.execute(() -> pipe(in, backend));
            pipe(backend.getInputStream(), outer);
        } catch (IOException e) {
            // the client or the server closed the connection
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.getOutputStream().flush();
            to.shutdownOutput();
        } catch (Exception e) {
            try {
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The live store; tests may read and change it (hold the lock on this server while doing so). */
    public synchronized JSONObject data() {
        return store.data;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StubServer s = start(port);
        System.out.println("Stub server listening on http://127.0.0.1:" + s.port() + "/");
        Thread.currentThread().join();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
            Req req = Req.parse(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
            Resp resp;
            synchronized (this) {
                resp = dispatch(req);
            }
            if (resp.location != null) {
                ex.getResponseHeaders().set("Location", resp.location);
            }
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            if (resp.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(resp.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] b = "server error".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } finally {
            ex.close();
        }
    }

    private Resp dispatch(Req req) throws Exception {
        Page page = pages.get(req.path);
        if (page == null) {
            page = pages.get(pagePrefix(req.path));
        }
        if (page != null) {
            return page.handle(req);
        }
        Api api = apis.get(req.path);
        if (api == null) {
            return Resp.notFound();
        }
        JSONObject envelope = new JSONObject();
        try {
            Object data = api.handle(req);
            envelope.put("status", "OK");
            envelope.put("error", Store.json("code", "", "msg", ""));
            envelope.put("data", data == null ? new JSONObject() : data);
        } catch (Store.ApiException e) {
            envelope.put("status", "NG");
            envelope.put("error", Store.json("code", e.code, "msg", e.getMessage()));
            envelope.put("data", e.data == null ? new JSONObject() : e.data);
        } catch (Exception e) {
            e.printStackTrace();
            envelope.put("status", "NG");
            envelope.put("error", Store.json("code", "ERR500", "msg", "服务器内部错误：" + e));
            envelope.put("data", new JSONObject());
        }
        return Resp.bytes("application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Page groups registered by their first path segment(s) with a trailing "*". */
    private static String pagePrefix(String path) {
        if (path.startsWith("upload/images/")) {
            return "upload/images/*";
        }
        if (path.startsWith("upload/materials/")) {
            return "upload/materials/*";
        }
        if (path.startsWith("help/")) {
            return "help/*";
        }
        return "";
    }
}
