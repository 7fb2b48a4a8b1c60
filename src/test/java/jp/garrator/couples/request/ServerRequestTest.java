/*
 * Drives the app's request classes against the server that StubServerRule brings up for each test,
 * under Robolectric. Every test first signs a user up through createUser, and later requests carry
 * the session that sign-up stored. The tests set up or read the server's own state directly
 * through StubServerRule.post, newUser and pair. Results arrive on listener callbacks, so each
 * test parks them in an atomic holder and blocks in waitFor until the holder is filled, then
 * asserts on it. Failure listeners that throw turn an unexpected error into a test failure.
 */
package jp.garrator.couples.request;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.TemporaryMovie;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.DataClearProgressActivity;
import jp.garrator.couples.ui.ErrorDialogActivity;
import jp.garrator.couples.util.CouplesError;

/**
 * The request layer against the stand-in server: sessions, pairing, the error envelope, paged
 * diff-sync, multipart and movie uploads, through the app's own request classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // Runs before each test, ahead of any request, so every test starts with the core task
        // stack installed for this application.
        CoreTaskStack.install(app);
    }

    /**
     * Signs a user up through UserRequest.create and blocks until the success listener hands back
     * the Myself. The failure listener throws, so a rejected sign-up fails the calling test.
     */
    private Myself createUser(String nickname) {
        AtomicReference<Myself> me = new AtomicReference<>();
        UserRequest.create(app, nickname, me::set, e -> { throw new AssertionError(e); });
        // The listener may fire on another thread, so the result goes through an AtomicReference
        // and is polled until it is set.
        waitFor(() -> me.get() != null);
        return me.get();
    }

    /** The session made by v4/users/create goes with the next call, which the server accepts. */
    @Test
    public void createdSessionIsAcceptedByTheNextCall() throws Exception {
        Myself me = createUser("Aki");
        assertNotNull(me.getSessionId());

        AtomicReference<JSONObject> profile = new AtomicReference<>();
        // No session is passed here: getProfile works from what sign-up stored, so getting the
        // nickname back shows the session was accepted.
        ProfileRequest.getInstance(app).getProfile(profile::set, e -> { throw new AssertionError(e); });
        waitFor(() -> profile.get() != null);
        assertEquals("Aki", profile.get().getJSONObject("me").getString("nickname"));
    }

    /** Joining with another user's invite code pairs the two; the app learns its partner. */
    @Test
    public void inviteCodePairsTwoUsers() throws Exception {
        // Ben exists only on the server, made directly rather than through the app, so Aki stays
        // the app's own user.
        String inviter = StubServerRule.newUser("Ben");
        String url = StubServerRule.post("/invites/create", "session_id", inviter).get("invite_url").getAsString();
        createUser("Aki");

        AtomicReference<Myself> paired = new AtomicReference<>();
        // The regex keeps only the digits after code=; for example, a URL ending in ?code=123456
        // gives 123456, which is what create takes.
        new CouplesRequest(app).create(url.replaceAll(".*code=(\\d+).*", "$1"), paired::set, e -> { throw new AssertionError(e); });
        waitFor(() -> paired.get() != null);

        // Pairing is checked from Ben's side: his partner's user_id must be the app user's
        // identity, and his own user_id the app's partner id.
        JsonObject benProfile = StubServerRule.post("/profile/list", "session_id", inviter);
        assertEquals(paired.get().getIdentity(), benProfile.getAsJsonObject("partner").get("user_id").getAsLong());
        assertEquals(benProfile.getAsJsonObject("me").get("user_id").getAsLong(), paired.get().getPartnerId());
    }

    /**
     * An is_error reply reaches the failure listener with the server's message and opens the error
     * dialog; a released pair (code 16) also starts the wipe of local data.
     */
    @Test
    public void errorRepliesOpenTheDialogAndCode16DropsLocalData() {
        createUser("Aki");
        AtomicReference<CouplesError> error = new AtomicReference<>();
        // The server rejects this code; the success listener throws, so a pairing that goes
        // through fails the test.
        new CouplesRequest(app).create("000000", m -> { throw new AssertionError("paired"); }, error::set);
        waitFor(() -> error.get() != null);
        assertEquals("The invitation code is not valid.", error.get().getMessage());

        // Pairs a fresh server-side user with the app's session, then has that partner dissolve
        // the couple, so the app's next call is refused.
        String partner = StubServerRule.newUser("Ben");
        StubServerRule.pair(partner, Myself.find().getSessionId());
        StubServerRule.post("/couples/destroy", "session_id", partner);
        AtomicBoolean failed = new AtomicBoolean();
        // Any authenticated call works as the probe; only its failure listener may run.
        ProfileRequest.getInstance(app).getProfile(r -> { throw new AssertionError("accepted"); }, e -> failed.set(true));
        waitFor(failed::get);

        List<String> started = new ArrayList<>();
        // Drains Robolectric's queue of started activities; the asserts below check membership,
        // not order.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(ErrorDialogActivity.class.getName()));
        assertTrue(started.toString(), started.contains(DataClearProgressActivity.class.getName()));
    }

    /** Paged diff-sync fetches every row when there are more than one page (300) of them. */
    @Test
    public void pagedSyncFetchesAllRowsPastOnePage() {
        String sid = createUser("Aki").getSessionId();
        // 301 events, one more than a page of 300, so a complete sync has to fetch a second page.
        for (int i = 0; i < 301; i++) {
            StubServerRule.post("/events/create", "session_id", sid, "event_title", "Plan " + i,
                    "base_type", "default", "is_all_day", "1", "start_at_text", "2030-01-01", "end_at_text", "2030-01-02");
        }
        List<Object> rows = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        // Each page arrives through onFinishPart and is gathered into rows; onFinish ends the
        // wait.
        Event.getEvents(new RequestHelper.OnFinishListener<List<Object>>() {
            @Override
            public void onFinishPart(List<Object> data) {
                rows.addAll(data);
            }

            @Override
            public void onFinish() {
                done.set(true);
            }

            @Override
            public void error(CouplesError couplesError) {
                throw new AssertionError(couplesError);
            }
        });
        // A 60000 ms limit for a sync that spans several requests.
        waitFor(done::get, 60000);
        // Counting distinct identities rather than rows means a row delivered twice cannot hide
        // one that is missing.
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (Object o : rows) {
            ids.add(((Event) o).getIdentity());
        }
        assertEquals(301, ids.size());
    }

    /** The links in an article's text are resolved by the server. */
    @Test
    public void linksInAnArticlesTextAreResolved() throws Exception {
        createUser("Aki");
        Article article = new Article();
        // The description is the only field the test gives the article.
        article.setResponse(new JSONObject().put("description", "The menu: https://example.com/menu"));
        AtomicReference<JSONObject> links = new AtomicReference<>();
        LinkRequest.getInstance(app).getLinksFromText(article, links::set, e -> { throw new AssertionError(e); });
        waitFor(() -> links.get() != null);
        // The first entry of the data array must carry the URL that appears in the text.
        assertEquals("https://example.com/menu", links.get().getJSONArray("data").getJSONObject(0).getString("link_url"));
    }

    /** A photo sent by multipart is stored by the server and served back by its URL. */
    @Test
    public void uploadedPhotoIsServedBackByItsUrl() throws Exception {
        createUser("Aki");
        // The image is checked after the round trip by its 64x48 size.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        AtomicReference<List<Photo>> photos = new AtomicReference<>();
        PhotoRequest.getInstance(app).create(bitmap, 1, 0, 0, 0, photos::set, e -> { throw new AssertionError(e); });
        waitFor(() -> photos.get() != null);

        // Fetches the first returned Photo's image URL and decodes the bytes back into a bitmap.
        try (InputStream in = new URL(photos.get().get(0).getImageUrl()).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertEquals(64, served.getWidth());
            assertEquals(48, served.getHeight());
        }
    }

    /** A movie goes up by the storage SDK's PUT to the set server and is served back from there. */
    @Test
    public void movieUploadReachesTheServer() throws Exception {
        createUser("Aki");
        AtomicReference<TemporaryMovie> movie = new AtomicReference<>();
        // The server provides the temporary movie record first; its bucket name and movie path are
        // where the object is read back below.
        TemporaryMovie.createTemporaryMovie(app, movie::set, e -> { throw new AssertionError(e); });
        waitFor(() -> movie.get() != null);
        // The file holds known text, so the bytes served back can be compared exactly.
        File file = File.createTempFile("movie", ".mp4");
        Files.write(file.toPath(), "a movie's bytes".getBytes(StandardCharsets.UTF_8));
        AtomicReference<Object> uploaded = new AtomicReference<>();
        // Failure stores the string "failed", so the wait ends either way and the equality below
        // then fails the test.
        TemporaryMovie.uploadToS3(movie.get(), file, new ProgressBar(app), uploaded::set, e -> uploaded.set("failed"));
        waitFor(() -> uploaded.get() != null);

        // On success, the listener receives the same TemporaryMovie that was uploaded.
        assertEquals(movie.get(), uploaded.get());
        // Reads the object back from the server's base URL followed by the bucket name, a slash
        // and the movie path.
        try (InputStream in = new URL(StubServerRule.url() + movie.get().getBucketName() + "/" + movie.get().getMoviePath()).openStream()) {
            assertEquals("a movie's bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
