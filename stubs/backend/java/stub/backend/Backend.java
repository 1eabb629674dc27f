/*
 * Stand-in for the app's web backend, which cannot be had here (its PHP scripts live on twelve
 * *.example hosts). An HTTPS server on port 443 of the address stubs/backend/hosts gives the app's
 * hosts (127.0.0.1) that answers every script by its name,
 * whatever the host (/sample/<script>.php, form-encoded POST), from an in-memory H2 database made
 * from stubs/backend/schema.sql and seed.sql, and serves the media files whose URLs its replies
 * carry (/media/<file>, from stubs/backend/media/). The test JVM reaches it through
 * stubs/backend/hosts and the trust store make-cert.sh writes (pom.xml); BackendListener starts it
 * once per test run. Paths are relative to the project root, the tests' working directory.
 */
package stub.backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import org.h2.tools.RunScript;

public final class Backend {
    private Backend() {
    }

    private static final Path DIR = Paths.get("stubs", "backend");
    private static final Path KEYSTORE = Paths.get("target", "backend-keystore.p12"); // made by make-cert.sh
    private static final char[] PASSWORD = "belvira".toCharArray();
    /** Media URLs are absolute, on one of the app's hosts. */
    private static final String MEDIA_BASE = "https://app.example/media/";
    /** Scripts run one at a time: each sees and leaves the data whole. */
    private static final Object LOCK = new Object();

    private static HttpsServer server;
    private static Connection db;

    /** Loads the data and starts serving; a second call in the same JVM does nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:backend;DB_CLOSE_DELAY=-1");
        for (String file : new String[] {"schema.sql", "seed.sql"}) {
            try (Reader in = Files.newBufferedReader(DIR.resolve(file), UTF_8)) {
                RunScript.execute(connection, in);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        // where the hosts file points the app's hosts
        InetAddress address = InetAddress.getByName("app.example");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", Backend::handle);
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        db = connection;
        https.start();
        server = https;
        warmUp(keys, address);
    }

    /**
     * One handshake with itself before the tests run: the JDK's TLS classes set themselves up once,
     * from the security providers of that moment. Robolectric later puts Conscrypt first, which
     * that setup cannot use (every later handshake of the server would fail).
     */
    private static void warmUp(KeyStore keys, InetAddress address) throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(address, 443)) {
            socket.startHandshake();
        }
    }

    /**
     * For a test to set up a case: runs one SQL statement, its values bound as parameters, on the
     * running stand-in's database. Returns the update count, or for a query its number of rows.
     */
    public static int execute(String sql, Object... params) throws Exception {
        Connection connection = db;
        if (connection == null) {
            // Robolectric's sandbox loads a copy of this class of its own: hand over to the one running.
            Class<?> running = Class.forName(Backend.class.getName(), true, ClassLoader.getSystemClassLoader());
            if (running == Backend.class) throw new IllegalStateException("the backend stand-in is not started");
            try {
                return (Integer) running.getMethod("execute", String.class, Object[].class).invoke(null, sql, params);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                throw (Error) e.getCause();
            }
        }
        synchronized (LOCK) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
                if (!statement.execute()) return statement.getUpdateCount();
                int rows = 0;
                try (ResultSet result = statement.getResultSet()) {
                    while (result.next()) rows++;
                }
                return rows;
            }
        }
    }

    static Connection db() {
        return db;
    }

    /** The absolute URL of a media file, or "" for none. */
    static String mediaUrl(String file) {
        return file == null || file.isEmpty() ? "" : MEDIA_BASE + file;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                media(exchange, path.substring("/media/".length()));
            } else if (path.startsWith("/sample/") && path.endsWith(".php")) {
                String script = path.substring("/sample/".length(), path.length() - ".php".length());
                Object reply;
                try {
                    Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                    synchronized (LOCK) {
                        reply = route(script, form);
                    }
                } catch (SQLException | RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
                    return;
                }
                if (reply == null) send(exchange, 404, "text/plain; charset=utf-8", "no such script".getBytes(UTF_8));
                else send(exchange, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(UTF_8));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The router: one script, one method. Null for a script the app does not call. */
    private static Object route(String script, Map<String, String> f) throws SQLException {
        switch (script) {
            case "sms": return Scripts.sms(f);
            case "sms_demo": return Scripts.smsDemo(f);
            case "verification": return Scripts.verification(f);
            case "addStoreGuest": return Scripts.addStoreGuest(f);
            case "setSingleShop": return Scripts.setSingleShop(f);
            case "getShopId": return Scripts.getShopId(f);
            case "getUserInfo": return Scripts.getUserInfo(f);
            case "getmessage": return Scripts.getmessage(f);
            case "checkUpdate": return Scripts.checkUpdate(f);
            case "getCountrysLng": return Scripts.getCountrysLng(f);
            case "getUserCountryLng": return Scripts.getUserCountryLng(f);
            case "getProductMenuHeaderConfirm": return Scripts.getProductMenuHeaderConfirm(f);
            case "getProductMenuMainConfirm": return Scripts.getProductMenuMainConfirm(f);
            case "getProductMenuSubConfirm": return Scripts.getProductMenuSubConfirm(f);
            case "getSubMenuFilterForProducts": return Scripts.getSubMenuFilterForProducts(f);
            case "getFilterStoreProductList": return Scripts.getFilterStoreProductList(f);
            case "getAds": return Scripts.getAds(f);
            case "getProductDetail": return Scripts.getProductDetail(f);
            case "getPriceListOneProduct": return Scripts.getPriceListOneProduct(f);
            case "getVideoStatus": return Scripts.getVideoStatus(f);
            case "getPhone": return Scripts.getPhone(f);
            case "getStoreInfo": return Scripts.getStoreInfo(f);
            case "getSupportInfo": return Scripts.getSupportInfo(f);
            case "getCatalogList": return Scripts.getCatalogList(f);
            case "getCatalogImageList": return Scripts.getCatalogImageList(f);
            case "getPdfCatalogImageList": return Scripts.getPdfCatalogImageList(f);
            case "getGalleryList": return Scripts.getGalleryList(f);
            case "getGalleryImageList": return Scripts.getGalleryImageList(f);
            case "AddShoppingCart": return Scripts.addShoppingCart(f);
            case "getYourOrderList": return Scripts.getYourOrderList(f);
            case "getYourOrderDetailList": return Scripts.getYourOrderDetailList(f);
            case "getPdfOrderDetailList": return Scripts.getPdfOrderDetailList(f);
            case "orderAgain": return Scripts.orderAgain(f);
            case "getYourOrder": return Scripts.getYourOrder(f);
            case "getYourInvoiceList": return Scripts.getYourInvoiceList(f);
            case "getYourInvoiceDetailList": return Scripts.getYourInvoiceDetailList(f);
            case "getYourInvoice": return Scripts.getYourInvoice(f);
            case "getPdfInvoiceDetailList": return Scripts.getPdfInvoiceDetailList(f);
            case "sendNotification": return Scripts.sendNotification(f);
            default: return null;
        }
    }

    /** The fields of a form-encoded (UTF-8) body; a repeated name keeps its last value. */
    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return form;
    }

    /** A file of stubs/backend/media/ (placeholder images and videos). */
    private static void media(HttpExchange exchange, String name) throws IOException {
        Path file = DIR.resolve("media").resolve(name);
        if (!name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
