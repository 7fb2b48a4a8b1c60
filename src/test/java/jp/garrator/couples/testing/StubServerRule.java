package jp.garrator.couples.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import jp.garrator.couples.stubserver.StubServer;
import jp.garrator.couples.util.VolleyManager;

/**
 * Runs the stand-in server (stubs/server) in-process for a test class: started once on a free port, the app pointed
 * at it through the system property couples.server.url, and its state (and the app's Volley queue) reset before
 * each test.
 * {@link #post} calls its API as a second client would (the partner); {@link #waitFor} lets Volley's answers,
 * which come back through the main looper, arrive.
 */
public class StubServerRule extends ExternalResource {

    private static StubServer sServer;

    @Override
    protected void before() throws IOException {
        if (sServer == null) {
            sServer = StubServer.start(0);
        }
        System.setProperty(StubServer.URL_PROPERTY, sServer.getUrl());
        sServer.reset();
        newRequestQueue();
    }

    /**
     * A request or background task still running would post its answer into the next test (the main looper and the
     * database's entity cache outlive a test): they end here, with this test's.
     */
    @Override
    protected void after() {
        long end = System.currentTimeMillis() + 15000;
        int calm = 0;
        while (calm < 5 && System.currentTimeMillis() < end) {
            calm = idle() ? calm + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** No task of ThreadHelper's pool or of the AsyncTasks' pool is running or queued. */
    private static boolean tasksDone() {
        try {
            Field executor = jp.garrator.couples.helper.ThreadHelper.class.getDeclaredField("sExecutor");
            executor.setAccessible(true);
            for (Object pool : new Object[]{executor.get(null), android.os.AsyncTask.THREAD_POOL_EXECUTOR}) {
                java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) pool;
                if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The app keeps one Volley queue per process, and Robolectric one process for all tests. A request of an earlier
     * test whose answer was never delivered would hold back later ones to the same URL (Volley waits for it), so
     * each test gets a fresh queue, as a new process would.
     */
    private static void newRequestQueue() {
        try {
            Field queue = VolleyManager.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            queue.set(VolleyManager.getInstance(), null);
            VolleyManager.getInstance().init(RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static StubServer server() {
        return sServer;
    }

    /** The server's base URL, "http://127.0.0.1:PORT/". */
    public static String url() {
        return sServer.getUrl();
    }

    /**
     * POSTs a JSON body of the key/value pairs to an API path ("/v4/users/create", ...; pass "session_id" as a pair)
     * and returns the reply.
     */
    public static JsonObject post(String apiPath, String... keyValues) {
        JsonObject body = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            body.addProperty(keyValues[i], keyValues[i + 1]);
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(sServer.getUrl() + "api" + apiPath).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new account on the server; returns its session_id. */
    public static String newUser(String nickname) {
        return post("/v4/users/create", "nickname", nickname).get("session_id").getAsString();
    }

    /** Pairs the joiner with the inviter by an invite code, as the app's invite link does. */
    public static void pair(String inviterSessionId, String joinerSessionId) {
        String url = post("/invites/create", "session_id", inviterSessionId).get("invite_url").getAsString();
        String code = url.replaceAll(".*[?&]code=([^&]*).*", "$1");
        JsonObject reply = post("/v4/couples/create", "session_id", joinerSessionId, "invite_code", code);
        if (reply.get("is_error").getAsInt() != 0) {
            throw new IllegalStateException(reply.toString());
        }
    }

    /**
     * Waits until the app is idle: no Volley request in flight, no ThreadHelper or AsyncTask task running or queued,
     * the main looper drained (a screen's second load, still running, would otherwise replace what the test does
     * next). A pool's task is counted neither queued nor running in the moment a worker takes it, so the app must be
     * idle on five polls in a row.
     */
    public static void waitUntilIdle() {
        int[] calm = {0};
        waitFor(() -> (calm[0] = idle() ? calm[0] + 1 : 0) >= 5);
    }

    private static boolean idle() {
        try {
            Field current = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            java.util.Set<?> requests = (java.util.Set<?>) current.get(VolleyManager.getInstance().getRequestQueue());
            boolean waiting;
            synchronized (requests) {
                waiting = !requests.isEmpty();
            }
            shadowOf(Looper.getMainLooper()).idle();
            return !waiting && tasksDone() && shadowOf(Looper.getMainLooper()).isIdle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
