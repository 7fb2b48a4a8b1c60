/*
 * Runs the app's data code against the stub server that StubServerRule starts, with CoreTaskStack
 * installed on the application before each test. Tests create users and content through post, then
 * either feed the replies to the response parsers or call the model methods that fetch them.
 * waitFor is used for results that arrive on other threads. Four tests instead point the app at a
 * local HttpServer that returns one fixed reply, and stopBroken shuts that server down after each
 * test.
 */
package jp.garrator.couples.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrator.activeandroid.ActiveAndroid;
import com.garrator.activeandroid.Cache;
import com.garrator.activeandroid.Model;
import com.garrator.activeandroid.TableInfo;
import com.garrator.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.application.ActiveAndroidConfiguration;
import jp.garrator.couples.data.repository.NotificationRepository;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.model.response.ArticleAreaResponseDataList;
import jp.garrator.couples.model.response.EventResponseDataList;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.stubserver.StubServer;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.DataClearProgressActivity;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.SplashActivity;

/**
 * The data jobs: the saved session across a restart, server replies kept by the parsers, the
 * notices (stored, then fetched), the wipe and the partial refresh of the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        CoreTaskStack.install(app);
    }

    /** Signed up and paired: the session saved, then the pair's profiles fetched, as after a login. */
    private String signUpPaired() {
        // newUser returns the new user's session id, as the restart test confirms by comparing it
        // with the saved Myself's session.
        String me = StubServerRule.newUser("Aki");
        StubServerRule.pair(StubServerRule.newUser("Ben"), me);
        WelcomeFlow.loggedIn(me);
        return me;
    }

    @Test
    public void savedSessionIsFoundAgainWhenTheAppStartsAnew() {
        String session = signUpPaired();
        long partnerId = Myself.find().getPartnerId();

        // A new process: no cached user, and the database opened again as Couples.onCreate does.
        CoreTaskStack.install(app);
        // Reopens the database, so Myself.find below reads what signUpPaired stored.
        ActiveAndroidConfiguration.initialize(app);
        Myself me = Myself.find();
        assertEquals(session, me.getSessionId());
        assertEquals(partnerId, me.getPartnerId());
        assertEquals("Ben", User.findByIdentity(partnerId).getNickname());

        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash starts its next screen asynchronously, so the test waits until an activity
        // start is recorded.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static JSONObject json(JsonObject reply) throws Exception {
        // The parsers take an org.json object while post returns a Gson one, so the reply is
        // converted through its text.
        return new JSONObject(reply.toString());
    }

    private static long eventId(JsonObject reply) {
        // The create reply holds the new event as the first element of its data array.
        return reply.getAsJsonArray("data").get(0).getAsJsonObject().get("event_id").getAsLong();
    }

    @Test
    public void serverRepliesAreKeptReadAgainWhenUpdatedAndDroppedWhenDeleted() throws Exception {
        String me = StubServerRule.newUser("Aki");
        String partner = StubServerRule.newUser("Ben");
        StubServerRule.pair(partner, me);
        long trip = eventId(post("/events/create", "session_id", partner, "event_title", "Trip", "start_at_text", "2030-02-01"));
        // Dinner is created after Trip but dated a month earlier, so the stored order Dinner, Trip
        // differs from the creation order.
        long dinner = eventId(post("/events/create", "session_id", partner, "event_title", "Dinner", "start_at_text", "2030-01-01"));

        new EventResponseDataList(json(post("/events/list", "session_id", me))).save();
        List<Event> events = Event.findByCalendarId(0);
        assertEquals("Dinner", events.get(0).getEventTitle());
        assertEquals("Trip", events.get(1).getEventTitle());
        // Kept so the test can check later that the update rewrites this same row.
        Long tripRow = events.get(1).getId();

        // Read back from the database, an unchanged reply has nothing to update.
        ActiveAndroid.clearCache();
        assertEquals(0, new EventResponseDataList(json(post("/events/list", "session_id", me))).getUpdatedData().size());

        post("/events/update", "session_id", partner, "event_id", String.valueOf(trip), "event_title", "Trip to Kyoto");
        post("/events/destroy", "session_id", partner, "event_id", String.valueOf(dinner));
        // This reply brings the renamed Trip and no longer lists Dinner.
        new EventResponseDataList(json(post("/events/list", "session_id", me))).save();
        events = Event.findByCalendarId(0);
        assertEquals(1, events.size());
        assertEquals("Trip to Kyoto", events.get(0).getEventTitle());
        // The same row id shows the event was updated in place, not deleted and inserted again.
        assertEquals(tripRow, events.get(0).getId());
    }

    @Test
    public void noticesComeFromTheDeviceFirstThenFromTheServer() {
        String partner = StubServerRule.newUser("Ben");
        String me = StubServerRule.newUser("Aki");
        StubServerRule.pair(partner, me);
        Myself.save(Myself.insert(me));
        // Refreshed after Myself is saved, so the holder has me's session for the requests below.
        SessionIdHolder.getInstance().refreshSessionId();
        post("/events/create", "session_id", partner, "event_title", "Trip", "start_at_text", "2030-02-01");

        List<List<Notification>> lists = new ArrayList<>();
        // Two lists are expected: first the device's, which is empty on the first run, then the
        // server's, which holds the partner's new plan.
        NotificationRepository.getLatestNotifications(app).subscribe(lists::add);
        waitFor(() -> lists.size() == 2);
        assertEquals(0, lists.get(0).size());
        assertEquals("Ben added the plan Trip.", lists.get(1).get(0).getBody());

        lists.clear();
        NotificationRepository.getLatestNotifications(app).subscribe(lists::add);
        waitFor(() -> lists.size() == 2);
        // On the second run the device list equals the server list, so the notices fetched the
        // first time were stored on the device.
        assertEquals(lists.get(1), lists.get(0));
    }

    /** Saves one row in every table, each reference pointing at a saved row of its type. */
    private static void fillEveryTable() throws Exception {
        Map<Class<?>, Model> rows = new HashMap<>();
        // First pass: one blank row per table, each saved so it has an id before any row refers to
        // it.
        for (TableInfo table : Cache.getTableInfos()) {
            Model row = table.getType().newInstance();
            row.save();
            rows.put(table.getType(), row);
        }
        for (Model row : rows.values()) {
            for (Field field : Cache.getTableInfo(row.getClass()).getFields()) {
                // A field whose type is a table's model gets that table's saved row; the second
                // save writes these references.
                if (rows.containsKey(field.getType())) {
                    field.set(row, rows.get(field.getType()));
                }
            }
            row.save();
        }
    }

    private static String tablesWithRows() {
        List<String> tables = new ArrayList<>();
        for (TableInfo table : Cache.getTableInfos()) {
            if (new Select().from(table.getType()).count() != 0) {
                tables.add(table.getTableName());
            }
        }
        // The list prints as [A, B], and as [] when every table is empty.
        return tables.toString();
    }

    @Test
    public void theWipeEmptiesEveryTable() throws Exception {
        Myself.save(Myself.insert(StubServerRule.newUser("Aki")));
        fillEveryTable();

        // Starts DataClearProgressActivity instead of wiping in place; the test then runs that
        // activity itself.
        Myself.drop(app, 23);
        Intent wipe = shadowOf(app).getNextStartedActivity();
        assertEquals(DataClearProgressActivity.class.getName(), wipe.getComponent().getClassName());
        DataClearProgressActivity activity = Robolectric.buildActivity(DataClearProgressActivity.class, wipe).setup().get();
        // The activity finishes once the wipe is done; 20000 is passed as the wait limit to give
        // the wipe of every table time.
        waitFor(activity::isFinishing, 20000);
        assertEquals("[]", tablesWithRows());
        assertNull(Myself.find());
    }

    @Test
    public void refreshKeepsTheAccountTablesAndEmptiesTheOthers() throws Exception {
        signUpPaired();
        fillEveryTable();

        AtomicBoolean done = new AtomicBoolean();
        Myself.find().refresh(app, () -> done.set(true));
        waitFor(done::get);
        // The names follow the order of Cache.getTableInfos. Only these tables keep rows; every
        // other table is emptied.
        assertEquals("[Apps, Myselfs, Packs, Pushes, Stickers, Users, Modals]", tablesWithRows());
        // Then the profile and the features are fetched again.
        waitFor(() -> SharedPreferencesHelper.isKeyExist(app, FeatureRequest.UPDATE_CHAT_BACKGROUND_IMAGE));
    }

    private HttpServer broken;

    /** Points the app at a server that answers every call with the reply; the rule points it back for the next test. */
    private void everyReplyIs(String reply) throws IOException {
        // Port 0 takes any free port, and the port actually bound is read back for the URL below.
        broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The body length is sent as a fixed content length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        System.setProperty(StubServer.URL_PROPERTY, "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
    }

    @After
    public void stopBroken() {
        // Only tests that call everyReplyIs start this server.
        if (broken != null) {
            broken.stop(0);
        }
    }

    @Test
    public void aTimelineReplyWithoutItsDataLeavesTheRangeToAskForAgain() throws Exception {
        // The reply has responded_at but no data.
        everyReplyIs("{\"responded_at\":1700000000}");
        AtomicBoolean done = new AtomicBoolean();
        // Both listeners set done, since the test checks only the stored time, not which listener
        // was called.
        Stream.getList(app, streams -> done.set(true), e -> done.set(true));
        waitFor(done::get);
        // The reply's responded_at is not stored; the value stays 0, which leaves the next fetch
        // to ask for the whole range again.
        assertEquals(0, SharedPreferencesHelper.getLong(app, Stream.STREAM_LIST_RESPONDED_AT));
    }

    @Test
    public void articleAreasThatComeAgainUnchangedAreKept() throws Exception {
        String me = StubServerRule.newUser("Aki");
        new ArticleAreaResponseDataList(json(post("/article_areas/list", "session_id", me))).save();
        // Lists the same areas a second time.
        new ArticleAreaResponseDataList(json(post("/article_areas/list", "session_id", me))).save();
        List<ArticleArea> areas = ArticleArea.findAll();
        // Two areas rather than four, so the second save keeps the unchanged rows instead of
        // adding copies.
        assertEquals(2, areas.size());
        assertEquals("Osaka", areas.get(1).getArticleAreaTitle());
    }

    @Test
    public void aThemesReplyWithoutItsDataReachesTheFailureListener() throws Exception {
        everyReplyIs("{}");
        AtomicBoolean failed = new AtomicBoolean();
        DecorationTheme.get(app, themes -> { }, e -> failed.set(true));
        waitFor(failed::get);
    }

    @Test
    public void aProfileReplyWithoutTheUserReachesTheFailureListener() throws Exception {
        everyReplyIs("{}");
        AtomicBoolean failed = new AtomicBoolean();
        Myself.getRegisteredUser(app, me -> { }, e -> failed.set(true));
        waitFor(failed::get);
    }

    @Test
    public void aWeatherReplyWithoutItsAreaReachesTheFailureListener() throws Exception {
        // The weather area is saved before the broken server is set, so the request has an area to
        // ask for.
        Push push = Push.find();
        push.setWeatherAreaId("130010");
        push.save();
        everyReplyIs("{}");
        AtomicBoolean failed = new AtomicBoolean();
        Weather.get(app, weathers -> { }, e -> failed.set(true));
        waitFor(failed::get);
    }
}
