package jp.garrator.couples.ui.album;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.service.upload.ImageIntentService;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.SplashActivity;
import jp.garrator.couples.util.QueueManager;

/**
 * The album tests' phone: a paired user with a saved session, started from the launcher, its image store, and the
 * partner (a second client of the stand-in) sending photos and albums.
 */
final class AlbumTestPhone {

    final Application app = RuntimeEnvironment.getApplication();
    final String me;
    final String partner;
    final AlbumTestMediaStore media;

    /** A paired user whose session is saved, as after a login, with storage and camera allowed. */
    AlbumTestPhone() {
        CoreTaskStack.install(app);
        while (QueueManager.getInstance().hasQueue()) {
            QueueManager.getInstance().remove();
        }
        QueueManager.getInstance().clearRemover();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        media = AlbumTestMediaStore.install();
        me = StubServerRule.newUser("Taro");
        partner = StubServerRule.newUser("Hanako");
        StubServerRule.pair(partner, me);
        WelcomeFlow.loggedIn(me);
    }

    /** The launcher's start, through to the main screen. */
    MainActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        StubServerRule.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        StubServerRule.waitFor(splash::isFinishing);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The album home, as the HOME tab's album switch shows it. */
    AlbumFragment albums(MainActivity main) {
        main.findViewById(R.id.fragment_home_tab_album).performClick();
        return WelcomeFlow.shown(main, AlbumFragment.class);
    }

    /** The album list of the main screen, once it shows that many tiles (albums, sample, "+" and padding). */
    GridView albumGrid(MainActivity main, int tiles) {
        GridView grid = (GridView) albums(main).getView();
        StubServerRule.waitFor(() -> grid.getAdapter().getCount() == 2 + tiles);
        return grid;
    }

    /** The partner's album of these photos, opened from the album list as the user would. */
    DetailAlbumActivity openAlbum(String title, long... photoIds) {
        partnerAlbum(title, photoIds);
        MainActivity main = start();
        albumGrid(main, 4).performItemClick(null, 2, 0);
        return open(DetailAlbumActivity.class);
    }

    /** The album's state on the server, as the partner's device sees it. */
    JsonObject serverAlbum(long albumId) {
        for (com.google.gson.JsonElement album : StubServerRule.post("/albums/list", "session_id", partner).getAsJsonArray("data")) {
            if (album.getAsJsonObject().get("album_id").getAsLong() == albumId) {
                return album.getAsJsonObject();
            }
        }
        return null;
    }

    /** The activity the app started last, of that class, created and resumed as Android would. */
    <T extends Activity> T open(Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        throw new AssertionError("No start of " + type.getSimpleName());
    }

    /** Taps the view of an action bar item's action view (the "next" and "done" labels). */
    static void tapAction(Activity activity, int itemId, int viewId) {
        shadowOf(activity).getOptionsMenu().findItem(itemId).getActionView().findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a finished activity's result back to the activity that started it, as Android does. */
    static void result(Activity finished, Activity caller) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " is still open");
        }
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on (the app's delayed refreshes). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** A second after the last tap: the app takes taps within a second (of real time) as one. */
    static void aSecondLater() throws InterruptedException {
        Thread.sleep(1000);
    }

    /** Waits for the condition while the main thread's clock runs on (the app's short delays). */
    static void until(java.util.function.BooleanSupplier condition) {
        StubServerRule.waitFor(() -> {
            later(20);
            return condition.getAsBoolean();
        });
    }

    /** Runs the upload service the app started last, as Android would. */
    void runUploadService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(ImageIntentService.class.getName())) {
            throw new AssertionError("No start of the upload service: " + intent);
        }
        Robolectric.buildService(ImageIntentService.class, intent).create().startCommand(0, 1);
    }

    /** The text of the app's last notification. */
    String notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : shadowOf(all.get(all.size() - 1)).getContentTitle() + ": "
                + shadowOf(all.get(all.size() - 1)).getContentText();
    }

    /** The partner uploads a small one-colour photo; returns its photo_id. */
    long partnerPhoto(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String boundary = "album-test";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"session_id\"\r\n\r\n" + partner
                    + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"image_data\"; filename=\"p.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(png.toByteArray());
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) new URL(StubServerRule.url() + "api/photos/create").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toByteArray());
            }
            try (InputStream in = c.getInputStream()) {
                JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                return reply.getAsJsonArray("data").get(0).getAsJsonObject().get("photo_id").getAsLong();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The partner makes an album of those photos, the first its cover; returns its album_id. */
    long partnerAlbum(String title, long... photoIds) {
        StringBuilder ids = new StringBuilder();
        for (long id : photoIds) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        JsonObject reply = StubServerRule.post("/albums/create", "session_id", partner, "album_title", title,
                "photo_id", ids.toString(), "is_cover", "1", "album_date", String.valueOf(System.currentTimeMillis() / 1000));
        return reply.getAsJsonArray("data").get(0).getAsJsonObject().get("album_id").getAsLong();
    }
}
