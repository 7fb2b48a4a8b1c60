package jp.garrator.couples.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend server, which can't be had. It is a small working replacement on the JDK's own
 * HTTP server, with all state in memory: accounts and sessions, couples paired by invite code, talk, photos and
 * albums with their uploaded bytes, events, questions, notes, favourites, settings and notices, each answer computed
 * from what the clients sent. Content that only the real service authors (articles, stamp packs, masters, ...) comes
 * from stubs/server/data.json. Beside the API (/api/...) it serves uploaded files (/files/...), generated placeholder
 * art (/gen/RRGGBB.png), the image resize path (/img/?width=..&url=..&height=..), stamp zips (/zip/...), the S3-style
 * PUT of movie uploads (/{bucket}/{key}), the chat import form (/web/chat_import) and plain pages for WebViews.
 * <p>
 * Standalone: {@code mvn -q compile && mvn -q exec:java -Dexec.mainClass=jp.garrator.couples.stubserver.StubServer -Dexec.args=8080};
 * in-process: {@link #start(int)} and {@link #stop()}. The app is pointed at it with the system property
 * {@code couples.server.url} ("http://127.0.0.1:PORT/").
 */
public class StubServer {

    /** The system property the app reads its server URL from. */
    public static final String URL_PROPERTY = "couples.server.url";

    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final String mUrl;
    private final File mDataFile;
    private Store mStore;
    private Api mApi;

    private StubServer(int port, File dataFile) throws IOException {
        // Replies go out at once: with Nagle's algorithm each small request waited for a delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
        mDataFile = dataFile;
        reset();
        mExecutor = Executors.newFixedThreadPool(8);
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    /** Starts a server on the port (0 picks a free one), with content from stubs/server/data.json. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File("stubs/server/data.json"));
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    /** Forgets every account, session and row, and reloads the content file. */
    public synchronized void reset() {
        try {
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(mDataFile.toPath()), StandardCharsets.UTF_8)
                    .replace("{base}", mUrl)).getAsJsonObject();
            mStore = new Store(mUrl, data);
            mApi = new Api(mStore);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + mDataFile, e);
        }
    }

    /**
     * Makes the session's user a Plus member or not. Membership is the server's alone (apps/get_status); the real
     * service grants it on a verified store receipt, which this stand-in never accepts, so it is set here.
     */
    public void setPlusMember(String sessionId, boolean member) {
        Store store;
        synchronized (this) {
            store = mStore;
        }
        synchronized (store) {
            store.sessions.get(sessionId).user.plusMember = member;
        }
    }

    /**
     * The pushes sent so far to the device token, oldest first, as GCM would deliver them: the data extras of each
     * (message, t, ...), which the GCM host puts on a com.google.android.c2dm.intent.RECEIVE intent.
     */
    public List<Map<String, String>> pushesTo(String deviceToken) {
        Store store;
        synchronized (this) {
            store = mStore;
        }
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (store) {
            for (JsonObject p : store.pushes) {
                if (deviceToken.equals(p.get("to").getAsString())) {
                    Map<String, String> extras = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : p.entrySet()) {
                        if (!"to".equals(e.getKey())) {
                            extras.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                    found.add(extras);
                }
            }
        }
        return found;
    }

    /** The base URL, e.g. "http://127.0.0.1:8080/" (with the trailing slash the app expects). */
    public String getUrl() {
        return mUrl;
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.getUrl() + "  (-D" + URL_PROPERTY + "=" + server.getUrl() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            Store store;
            Api api;
            synchronized (this) {
                store = mStore;
                api = mApi;
            }
            if (path.startsWith("/api/")) {
                Map<String, String> params = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                readParams(ex, query, body, params, files);
                String route = path.substring(4);
                while (route.endsWith("?")) {
                    route = route.substring(0, route.length() - 1);
                }
                if (route.equals("/question_share_images/get")) {
                    byte[] png;
                    synchronized (store) {
                        png = api.shareImage(params);
                    }
                    send(ex, 200, "image/png", png);
                    return;
                }
                JsonObject reply;
                synchronized (store) {
                    reply = api.call(route, params, files);
                }
                send(ex, 200, "application/json; charset=utf-8", json(reply));
            } else if ("PUT".equals(method)) {
                // S3-style object upload (TemporaryMovie.uploadToS3 with path-style access)
                String key = path.substring(1);
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                if (sha != null && sha.startsWith("STREAMING-")) {
                    body = unchunk(body);
                }
                synchronized (store) {
                    store.putFile(key, body, ex.getRequestHeaders().getFirst("Content-Type"));
                }
                putExactHeader(ex.getResponseHeaders(), "ETag", "\"" + md5(body) + "\"");
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/img/")) {
                serveResized(ex, query, store);
            } else if (path.startsWith("/gen/")) {
                send(ex, 200, "image/png", Art.png(path.substring(5)));
            } else if (path.startsWith("/zip/")) {
                byte[] zip;
                synchronized (store) {
                    zip = store.zip(path.substring(5));
                }
                if (zip == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/zip", zip);
                }
            } else {
                Store.Blob blob;
                synchronized (store) {
                    blob = store.getFile(path.substring(1));
                }
                if (blob != null) {
                    send(ex, 200, blob.type, blob.bytes);
                    return;
                }
                Map<String, String> params = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                readParams(ex, query, body, params, files);
                String html;
                synchronized (store) {
                    html = api.page(path, params, files);
                }
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The image resize path. The app joins width, height and url unencoded in hash order, so the url runs from
     * "url=" to the next "&width="/"&height=" after it, or to the end. Local images are served as they are (no
     * resizing); others are redirected to.
     */
    private void serveResized(HttpExchange ex, String query, Store store) throws IOException {
        String q = query == null ? "" : query;
        int start = q.startsWith("url=") ? 4 : q.indexOf("&url=") + 5;
        if (start < 5 && !q.startsWith("url=")) {
            // No picture to resize (e.g. a user without one): nothing is found.
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int end = q.length();
        for (String k : new String[]{"&width=", "&height="}) {
            int i = q.lastIndexOf(k);
            if (i > start && i < end) {
                end = i;
            }
        }
        String url = q.substring(start, end);
        if (url.startsWith("http%3A") || url.startsWith("https%3A")) {
            url = URLDecoder.decode(url, "UTF-8");
        }
        if (url.startsWith(mUrl)) {
            String local = url.substring(mUrl.length());
            if (local.startsWith("gen/")) {
                send(ex, 200, "image/png", Art.png(local.substring(4)));
                return;
            }
            Store.Blob blob;
            synchronized (store) {
                blob = store.getFile(local);
            }
            if (blob != null) {
                send(ex, 200, blob.type, blob.bytes);
                return;
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().add("Location", url);
        send(ex, 302, "text/plain", new byte[0]);
    }

    /** The payload of a signed streaming upload: chunks of "HEX-SIZE;chunk-signature=...\r\n", data and "\r\n". */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int eol = Multipart.indexOf(body, new byte[]{'\r', '\n'}, pos);
            String header = new String(body, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    /** Query, JSON body, form body or multipart body, all into one map; multipart file parts into files. */
    private static void readParams(HttpExchange ex, String query, byte[] body, Map<String, String> params,
                                   Map<String, byte[]> files) throws IOException {
        parseForm(query, params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.startsWith("multipart/form-data")) {
            Multipart.parse(type, body, params, files);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        } else if (body.length > 0 && body[0] == '{') {
            JsonObject o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
        }
    }

    private static void parseForm(String s, Map<String, String> params) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
    }

    /**
     * JSON text with every non-ASCII character escaped: multipart replies are decoded as ISO-8859-1 by the app,
     * and escapes survive that.
     */
    static byte[] json(JsonObject o) {
        String s = o.toString();
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Sets a response header under exactly this name. The JDK server writes every name as "Etag"-style
     * (Headers normalises the case), while S3 clients look the upload's "ETag" up case-sensitively.
     */
    private static void putExactHeader(com.sun.net.httpserver.Headers headers, String name, String value) {
        try {
            java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            long offset = unsafe.objectFieldOffset(com.sun.net.httpserver.Headers.class.getDeclaredField("map"));
            @SuppressWarnings("unchecked")
            java.util.Map<String, java.util.List<String>> map = (java.util.Map<String, java.util.List<String>>) unsafe.getObject(headers, offset);
            map.put(name, new java.util.ArrayList<>(java.util.List.of(value)));
        } catch (ReflectiveOperationException e) {
            headers.add(name, value);
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
