/*
 * Checks how the app handles GCM pushes that the server sends when the partner acts. setUp takes a
 * fresh install through the welcome walkthrough until a GCM registration id is saved. It then
 * pairs the install with a partner through an invitation link and finishes the beginner tutorial;
 * most tests afterwards act as that partner through post. lastPush reads the newest push sent to
 * this install's token. deliver replays that push as the GCM host would, runs GcmIntentService on
 * a worker thread and returns the notification it posted. The tests assert on notification text,
 * the intent a tap opens, the lock-screen pop-up, the refreshed talk list and reminder alarms.
 */
package jp.garrator.couples.service;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

    /**
     * Both fields are set in setUp; partner is the partner's session id, passed as session_id
     * whenever a test acts as the partner.
     */
    private Application app;
    private String partner;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installs the core task stack and resets to a fresh install, so the welcome activity
        // below runs as on a first launch.
        CoreTaskStack.install(app);
        WelcomeFlow.freshInstall();
        // the first start: the walkthrough signs this install up and registers its device for pushes
        Robolectric.buildActivity(jp.garrator.couples.ui.welcome.WelcomeActivity.class).setup();
        // getString defaults to an empty string, so the wait continues while the key is missing
        // and ends once a non-empty registration_id is saved.
        waitFor(() -> !app.getSharedPreferences("GCMUtil", Context.MODE_PRIVATE).getString("registration_id", "").isEmpty());
        TalkLike.settle(1000);
        // then the partner's invitation link
        partner = WelcomeFlow.pairFromLink("Me", "Partner");
        // Clears the activities started during pairing, so a test that checks started activities
        // sees only what its push caused.
        shadowOf(app).clearNextStartedActivities();
        // a paired user gets pushes once through the beginner tutorial that sign-up turned on
        jp.garrator.couples.helper.TutorialHelper.finishBeginnerTutorial(app);
    }

    /** Lets the main looper run for a while of wall-clock time (requests on the way). */
    static final class TalkLike {
        /**
         * The condition only turns true after ms of wall-clock time has passed; for example,
         * settle(1000) returns about one second after the call.
         */
        static void settle(long ms) {
            long end = System.currentTimeMillis() + ms;
            waitFor(() -> System.currentTimeMillis() > end);
        }
    }

    /** The registration token this install sent to /devices/register. */
    static String deviceToken() {
        try {
            // This is the token the server's pushes are looked up by; an IOException from GCM
            // becomes a test failure.
            return GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register("YOUR_GCM_SENDER_ID");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The newest push the server sent to this install. */
    static Map<String, String> lastPush() {
        List<Map<String, String>> pushes = StubServerRule.server().pushesTo(deviceToken());
        // Fails with a message when nothing was pushed; otherwise the last entry in the list is
        // the newest push.
        assertFalse("the server sent no push to this device", pushes.isEmpty());
        return pushes.get(pushes.size() - 1);
    }

    /**
     * Delivers the push as the GCM host does: a RECEIVE broadcast with the push's data as extras, to the receiver the
     * manifest names; the service it starts runs on its own worker thread. Returns the notification shown, or null.
     */
    static Notification deliver(Map<String, String> data) {
        Application app = RuntimeEnvironment.getApplication();
        // The category is the app's package name, which aims the broadcast at this app, as GCM
        // does.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Each entry of the push becomes a string extra under the same key.
        for (Map.Entry<String, String> e : data.entrySet()) {
            push.putExtra(e.getKey(), e.getValue());
        }
        // GCM, the sender, holds the permission that the receiver asks of its senders
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendOrderedBroadcast(push, null);
        // The always-true condition makes waitFor return on its first check.
        waitFor(() -> true);
        Intent started;
        // Skips any other services started along the way until GcmIntentService's start intent
        // turns up; null means the queue ran out.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !GcmIntentService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("the receiver started no GcmIntentService", started);
        // Built from the very intent the receiver started and only created; onHandleIntent is then
        // called directly, not through a start command.
        IntentServiceController<GcmIntentService> service = Robolectric.buildIntentService(GcmIntentService.class, started).create();
        Intent work = started;
        // The work runs on its own thread so the main thread stays free to poll in waitFor until
        // that thread ends.
        Thread worker = new Thread(() -> service.get().onHandleIntent(work));
        worker.start();
        waitFor(() -> !worker.isAlive());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when the service posted nothing under NOTIFICATION_ID.
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    static String text(Notification n) {
        // String.valueOf turns a missing EXTRA_TEXT into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void chatPushShowsTheMessageAndOpensTheTalk() {
        // Acting as the partner, so the server pushes the message to this install.
        post("/chats/create", "session_id", partner, "message_text", "See you at eight");
        Map<String, String> data = lastPush();
        // The push's t value names its kind; "chats" for a message.
        assertEquals("chats", data.get("t"));
        Notification n = deliver(data);
        assertEquals("Partner: See you at eight", text(n));
        // getSavedIntent exposes the intent behind the content PendingIntent, which is what a tap
        // opens.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(jp.garrator.couples.ui.MainActivity.class.getName(), tap.getComponent().getClassName());
        // The default of -1 keeps a missing extra from matching the TALK tab id.
        assertEquals(jp.garrator.couples.item.ActionBarTabItem.TALK.getId(), tap.getIntExtra("main_tab_position", -1));
        // screen on: no pop-up over the screen
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A push about the couple opens the main screen of a paired user. */
    @Test
    public void couplesPushOpensTheMainScreen() {
        Notification n = deliver(Map.of("message", "Partner joined you as your partner.", "t", "couples"));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(jp.garrator.couples.ui.MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void hiddenChatTextInTheNotificationAndTheLockScreenPopUp() {
        // the push settings as the app keeps them: saved here and sent to the server
        jp.garrator.couples.model.Push push = jp.garrator.couples.model.Push.find();
        // The settings are saved locally first; updateSettings then sends them to the server.
        push.setHideChatMessage(true);
        push.setPopUpNotificationEnabled(true);
        push.save();
        push.updateSettings(app);
        String me = SessionIdHolder.getInstance().getSessionId();
        // Polls the server until hide_chat_message reads 1, so the chat below is pushed under the
        // new setting.
        waitFor(() -> post("/settings/list", "session_id", me).get("hide_chat_message").getAsInt() == 1);
        post("/chats/create", "session_id", partner, "message_text", "A secret");

        // the screen is off: the message pops up over the lock screen, its text hidden too
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        Notification n = deliver(lastPush());
        assertEquals("Partner sent a message.", text(n));
        // Picks out the intent that started TalkNotificationActivity and builds the activity from
        // it.
        Intent popUp = WelcomeFlow.started(jp.garrator.couples.ui.talk.TalkNotificationActivity.class);
        jp.garrator.couples.ui.talk.TalkNotificationActivity shown =
                Robolectric.buildActivity(jp.garrator.couples.ui.talk.TalkNotificationActivity.class, popUp).setup().get();
        android.support.v4.app.DialogFragment dialog = WelcomeFlow.dialog(shown, "");
        android.widget.TextView message = (android.widget.TextView) dialog.getDialog().findViewById(jp.garrator.couples.R.id.dialog_fragment_chat_notification_message);
        // Lets three seconds of main-looper time pass before the message text is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("You have a new message", message.getText().toString());
        // "open" goes to the talk
        dialog.getDialog().findViewById(jp.garrator.couples.R.id.dialog_fragment_chat_notification_positive_button).performClick();
        // Clicking the positive button must start MainActivity on the talk tab.
        Intent talk = WelcomeFlow.started(jp.garrator.couples.ui.MainActivity.class);
        assertEquals(jp.garrator.couples.item.ActionBarTabItem.TALK.getId(), talk.getIntExtra("main_tab_position", -1));
    }

    @Test
    public void chatPushRefreshesTheOpenTalk() {
        // The talk screen is open before the push arrives.
        jp.garrator.couples.ui.talk.TalkActivity talk = Robolectric.buildActivity(jp.garrator.couples.ui.talk.TalkActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) talk.findViewById(jp.garrator.couples.R.id.fragment_talk_list_view);
        // The list has no adapter until the talk has loaded.
        waitFor(() -> list.getAdapter() != null);
        post("/chats/create", "session_id", partner, "message_text", "Are you there?");
        // over the open talk the notification carries no text, but the small icon a phone needs to post it
        assertNotEquals(0, deliver(lastPush()).icon);
        // Polls the open list until a TalkMessage with the new text appears, showing that the push
        // made the talk reload.
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object row = list.getAdapter().getItem(i);
                if (row instanceof jp.garrator.couples.model.TalkMessage
                        && "Are you there?".equals(((jp.garrator.couples.model.TalkMessage) row).getText())) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The screen a push of the partner's change opens when tapped, through GcmIntentUtil. */
    private String opens(String path, String... keyValues) {
        // Puts session_id and the partner's session first, then the caller's pairs; for example,
        // opens("/albums/create", "album_title", "Trip") posts session_id, partner, album_title,
        // Trip.
        String[] args = new String[keyValues.length + 2];
        args[0] = "session_id";
        args[1] = partner;
        System.arraycopy(keyValues, 0, args, 2, keyValues.length);
        post(path, args);
        Map<String, String> data = lastPush();
        // Resolves the push's t value to the intent a tap would open.
        Intent tap = jp.garrator.couples.util.GcmIntentUtil.getTargetIntent(app, data.get("t"), null);
        // getShortClassName drops the package prefix, so results start with .ui.; the data string
        // is null when the intent has no URI.
        return tap.getComponent().getShortClassName() + " " + tap.getDataString();
    }

    @Test
    public void pushesOpenTheirScreens() {
        // Only prefixes are compared, since the id after the equals sign is whatever the server
        // assigned.
        assertTrue(opens("/events/create", "event_title", "Dinner", "start_at_text", "2030-01-01").startsWith(".ui.history.EventDetailActivity jp.garrator.couples://events?event_id="));
        assertTrue(opens("/albums/create", "album_title", "Trip").startsWith(".ui.album.DetailAlbumActivity jp.garrator.couples://albums?album_id="));
        assertTrue(opens("/notes/create", "note_title", "Ideas", "note_body", "x").startsWith(".ui.note.NoteDetailActivity jp.garrator.couples://notes?note_id="));
        assertTrue(opens("/profile/update", "nickname", "Partner2").startsWith(".ui.other.MenuItemActivity"));
        // These targets are given directly instead of being pushed, and are checked by the
        // activity they start.
        Intent settings = jp.garrator.couples.util.GcmIntentUtil.getTargetIntent(app, "settings", null);
        assertEquals(jp.garrator.couples.ui.settings.SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Intent question = jp.garrator.couples.util.GcmIntentUtil.getTargetIntent(app, "questions?question_id=3", null);
        assertEquals(jp.garrator.couples.ui.question.QuestionDetailActivity.class.getName(), question.getComponent().getClassName());
        Intent photo = jp.garrator.couples.util.GcmIntentUtil.getTargetIntent(app, "photos?photo_id=5", null);
        assertEquals(jp.garrator.couples.ui.album.PhotoDetailActivity.class.getName(), photo.getComponent().getClassName());
        Intent article = jp.garrator.couples.util.GcmIntentUtil.getTargetIntent(app, "articles?article_category_id=2", null);
        // An articles target carries its category as a long extra; the default of 0 cannot match
        // 2.
        assertEquals(2L, article.getLongExtra("article_category_id", 0));
    }

    @Test
    public void eventPushReArmsTheReminderAlarm() {
        // Starts two days ahead, in whole seconds, written in ISO offset form, which is the form
        // parsed back below.
        String start = java.time.OffsetDateTime.now().plusDays(2).withNano(0).toString();
        post("/events/create", "session_id", partner, "event_title", "Dinner", "start_at_text", start,
                "event_reminder_to_me", "1", "event_reminder_to_partner", "1", "event_reminder_minutes", "30");
        Map<String, String> data = lastPush();
        assertTrue(data.get("t"), data.get("t").startsWith("events?event_id="));
        Notification n = deliver(data);
        assertEquals("Partner added the plan Dinner.", text(n));
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Waits until handling the push has scheduled an alarm.
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(jp.garrator.couples.receiver.AlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        // The trigger is the start minus the 30 reminder minutes; for example, a start at 20:00
        // gives 19:30, compared in epoch milliseconds.
        assertEquals(java.time.OffsetDateTime.parse(start).minusMinutes(30).toInstant().toEpochMilli(), alarm.getTriggerAtMs());

        // when it goes off, the alarm receiver hands it to the alarm service, which shows the reminder
        try {
            // Fires the alarm's PendingIntent by hand rather than advancing the clock.
            alarm.operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        waitFor(() -> true);
        Intent service;
        // Skips unrelated started services until the AlarmIntentService intent is found.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !AlarmIntentService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull("the alarm receiver started no AlarmIntentService", service);
        // handleIntent runs the service's work right here on the test thread.
        Robolectric.buildIntentService(AlarmIntentService.class, service).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is read from notification id 1 and must name the plan while differing from
        // the push's own notification text.
        String reminder = text(shadowOf(manager).getNotification(1));
        assertTrue(reminder, reminder.contains("Dinner") && !reminder.equals(text(n)));
    }
}
