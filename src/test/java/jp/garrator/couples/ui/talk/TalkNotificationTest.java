/*
 * Tests the popup for a talk message that arrives while the phone is locked, and the talk screen's
 * bottom bar. Each test first logs in a paired couple through TalkPair. It then opens the
 * notification activity, its dialog, or a TalkActivity, and uses TalkScreens.await to move the
 * main looper on until the dialog's message view shows the expected text. The checks cover these
 * cases: the positive button opens the talk tab of the main screen; the hide-message setting keeps
 * the text hidden; a closed popup leaves no scheduled task; a recreated host restores the dialog's
 * text; and the bar names the newest non-text message.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.R;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.MainActivity;

/** A message arriving while the phone is locked pops up over the lock screen and opens the talk. */
@RunWith(RobolectricTestRunner.class)
public class TalkNotificationTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;
    private TalkPair pair;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The core task stack is installed before TalkPair.loggedIn, so the login and profile
        // requests it sends run on it.
        CoreTaskStack.install(app);
        pair = TalkPair.loggedIn(app);
    }

    /**
     * Reads the message view of the newest shown dialog that has this id. While no such dialog is
     * up it returns null, so await can poll safely before the popup appears.
     */
    private static String popupMessage() {
        android.view.View message = TalkScreens.dialogView(R.id.dialog_fragment_chat_notification_message);
        return message == null ? null : ((TextView) message).getText().toString();
    }

    @Test
    public void thePopupOpensTheTalk() {
        // The message goes onto the server first, so the main screen built later can load it into
        // the talk list.
        pair.partnerSays("See you at 7");
        // setup() runs the popup through create, start and resume, so the dialog it shows gets a
        // chance to appear.
        TalkNotificationActivity popup = Robolectric.buildActivity(TalkNotificationActivity.class,
                TalkNotificationActivity.createIntent(app, "chats", "Hanako: See you at 7", null)).setup().get();
        // The dialog's text comes later than setup, so await keeps idling the main looper in 50 ms
        // steps until the full line is shown.
        await(() -> "Hanako: See you at 7".equals(popupMessage()));
        TalkScreens.dialogView(R.id.dialog_fragment_chat_notification_positive_button).performClick();
        assertTrue(popup.isFinishing());
        // The popup has finished itself and queued the main screen's intent; the shadow hands that
        // queued intent back without starting it.
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // A missing tab extra yields -1, which fails the comparison with the talk tab's id.
        assertEquals(ActionBarTabItem.TALK.getId(), open.getIntExtra(MainActivity.EXTRA_TAB_POSITION, -1));
        // The same intent is reused with the splash turned off, as TalkReadTest opens the main
        // screen. The test passes only when a laid-out child of the talk list holds the partner's
        // text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open.putExtra(MainActivity.EXTRA_SHOW_SPLASH, false)).setup().get();
        await(() -> TalkScreens.shownRow(main, "See you at 7") != null);
    }

    @Test
    public void aHiddenMessageStaysHidden() {
        // the user chose to hide message texts in notifications
        Push.updateSettings(app, true, true, true, true, true, true);
        // The settings update is not seen at once, so the test waits until the stored Push reports
        // that chat messages are hidden.
        await(() -> Push.find().isHideChatMessage());
        Robolectric.buildActivity(TalkNotificationActivity.class,
                TalkNotificationActivity.createIntent(app, "chats", "Hanako: a secret", null)).setup();
        // Once any text is up, three more seconds of looper time let delayed updates run, so a
        // later refresh that showed the real text would be caught by the check below.
        await(() -> popupMessage() != null);
        TalkScreens.idleFor(3);
        assertEquals(app.getString(R.string.chat_notification_lock_enable), popupMessage());
    }

    @Test
    public void aClosedPopupLeavesNothingRunning() {
        // The controller is kept so the popup's lifecycle can be driven all the way to destroy
        // after the dialog is closed.
        org.robolectric.android.controller.ActivityController<TalkNotificationActivity> popup = Robolectric.buildActivity(
                TalkNotificationActivity.class, TalkNotificationActivity.createIntent(app, "chats", "Hanako: bye", null)).setup();
        await(() -> "Hanako: bye".equals(popupMessage()));
        TalkScreens.dialogView(R.id.dialog_fragment_chat_notification_negative_button).performClick();
        // Pause, stop and destroy are run by hand so the activity ends as it would on a phone.
        popup.pause().stop().destroy();
        // After five idle seconds, Robolectric's paused looper reports Duration.ZERO as its next
        // task time only when nothing is left queued. A repeating refresh still posted would show
        // a later time and fail the assertion.
        TalkScreens.idleFor(5);
        // the popup's message refresh ended with it
        assertEquals(java.time.Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aRecreatedPopupKeepsItsMessage() {
        // A bare FragmentActivity hosts the dialog, so the dialog's own state handling is tested
        // apart from the notification activity.
        org.robolectric.android.controller.ActivityController<android.support.v4.app.FragmentActivity> host =
                Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup();
        jp.garrator.couples.dialog.ChatNotificationDialog.newInstance("Hanako: good night", null)
                .show(host.get().getSupportFragmentManager(), "chat");
        await(() -> "Hanako: good night".equals(popupMessage()));
        // the screen turns: the system restores the dialog
        host.recreate();
        // After recreate, host.get() is the new activity. The fragment manager must bring back the
        // dialog tagged "chat", and it must show the same text although newInstance is not called
        // again.
        await(() -> host.get().getSupportFragmentManager().findFragmentByTag("chat") != null);
        await(() -> "Hanako: good night".equals(popupMessage()));
    }

    @Test
    public void theTalksBarNamesAVideoOrAHeartThatArrivesAfterAText() {
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        // This is the bottom bar that showBottomNotification fills; each call below passes a no-op
        // click listener.
        TextView bar = (TextView) talk.findViewById(R.id.fragment_talk_notification);
        // while the user reads older messages, the partner sends a text, a video, then a heart
        TalkMessage text = new TalkMessage();
        text.setKind(TalkMessage.Kind.TEXT);
        text.setText("Look at this");
        TalkHelper.showBottomNotification(talk, talk.getWindow().getDecorView(), text, v -> { });
        TalkMessage video = new TalkMessage();
        video.setKind(TalkMessage.Kind.VIDEO);
        // The video arrives after the text and its line replaces the text's, naming the partner
        // whose profile was loaded at login.
        TalkHelper.showBottomNotification(talk, talk.getWindow().getDecorView(), video, v -> { });
        assertEquals("Hanako sent a video", bar.getText().toString());
        TalkMessage heart = new TalkMessage();
        heart.setKind(TalkMessage.Kind.THINKING_OF_YOU);
        TalkHelper.showBottomNotification(talk, talk.getWindow().getDecorView(), heart, v -> { });
        // The heart, which has the kind THINKING_OF_YOU, replaces the video line with the
        // partner's name and a fixed phrase.
        assertEquals("Hanako: Thinking of you", bar.getText().toString());
    }
}
