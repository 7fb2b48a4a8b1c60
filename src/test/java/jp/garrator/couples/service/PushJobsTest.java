package jp.garrator.couples.service;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.List;
import java.util.Map;

import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;

/** Pushes as the GCM host delivers them: the stand-in's pushes to this install's registered device. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;
    private String partner;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreTaskStack.install(app);
        WelcomeFlow.freshInstall();
        // the first start: the walkthrough signs this install up and registers its device for pushes
        Robolectric.buildActivity(jp.garrator.couples.ui.welcome.WelcomeActivity.class).setup();
        waitFor(() -> !app.getSharedPreferences("GCMUtil", Context.MODE_PRIVATE).getString("registration_id", "").isEmpty());
        TalkLike.settle(1000);
        // then the partner's invitation link
        partner = WelcomeFlow.pairFromLink("Me", "Partner");
        shadowOf(app).clearNextStartedActivities();
    }

    /** Lets the main looper run for a while of wall-clock time (requests on the way). */
    static final class TalkLike {
        static void settle(long ms) {
            long end = System.currentTimeMillis() + ms;
            waitFor(() -> System.currentTimeMillis() > end);
        }
    }

    /** The registration token this install sent to /devices/register. */
    static String deviceToken() {
        try {
            return GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register("YOUR_GCM_SENDER_ID");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The newest push the server sent to this install. */
    static Map<String, String> lastPush() {
        List<Map<String, String>> pushes = StubServerRule.server().pushesTo(deviceToken());
        assertFalse("the server sent no push to this device", pushes.isEmpty());
        return pushes.get(pushes.size() - 1);
    }

    /**
     * Delivers the push as the GCM host does: a RECEIVE broadcast with the push's data as extras, to the receiver the
     * manifest names; the service it starts runs on its own worker thread. Returns the notification shown, or null.
     */
    static Notification deliver(Map<String, String> data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) {
            push.putExtra(e.getKey(), e.getValue());
        }
        // GCM, the sender, holds the permission that the receiver asks of its senders
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendOrderedBroadcast(push, null);
        waitFor(() -> true);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !GcmIntentService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("the receiver started no GcmIntentService", started);
        IntentServiceController<GcmIntentService> service = Robolectric.buildIntentService(GcmIntentService.class, started).create();
        Intent work = started;
        Thread worker = new Thread(() -> service.get().onHandleIntent(work));
        worker.start();
        waitFor(() -> !worker.isAlive());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void chatPushShowsTheMessageAndOpensTheTalk() {
        post("/chats/create", "session_id", partner, "message_text", "See you at eight");
        Map<String, String> data = lastPush();
        assertEquals("chats", data.get("t"));
        Notification n = deliver(data);
        assertEquals("Partner: See you at eight", text(n));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(jp.garrator.couples.ui.MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(jp.garrator.couples.item.ActionBarTabItem.TALK.getId(), tap.getIntExtra("main_tab_position", -1));
        // screen on: no pop-up over the screen
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
