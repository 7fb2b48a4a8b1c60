/*
 * Runs the welcome jobs end to end: each test installs the task stack and a fresh-install state,
 * drives the welcome screens through WelcomeFlow helpers and reads the results back from the
 * server rule. Sign-up checks the copied invite URL, the "have you invited?" prompt on resume and
 * the wait screen, then pairs a second user with the code parsed out of that URL. A second test
 * pairs from the link and reads both profiles; the third logs in by mail after three wrong
 * passwords.
 */
package jp.garrator.couples.ui.welcome;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.ErrorDialogActivity;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.WebActivity;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.testing.WelcomeFlow.click;
import static jp.garrator.couples.testing.WelcomeFlow.dialog;
import static jp.garrator.couples.testing.WelcomeFlow.open;
import static jp.garrator.couples.testing.WelcomeFlow.started;
import static jp.garrator.couples.testing.WelcomeFlow.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The welcome jobs from the app's start against the stand-in server: sign-up, pairing by link, login. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeJobsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        CoreTaskStack.install(RuntimeEnvironment.getApplication());
        WelcomeFlow.freshInstall();
    }

    /**
     * Text of the TextView with the given id; fails with a ClassCastException if that view is not
     * a TextView and a NullPointerException if the id is not in the layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signUpInvitesThePartnerAndWaitsUntilThePartnerJoins() {
        ActivityController<WelcomeInvitePartnerActivity> controller = WelcomeFlow.signUp("Aki");
        WelcomeInvitePartnerActivity invite = controller.get();
        // The nickname given at sign-up is read back from the server under the "me" object of
        // /profile/list.
        assertEquals("Aki", post("/profile/list", "session_id", Myself.find().getSessionId())
                .getAsJsonObject("me").get("nickname").getAsString());

        // The copy button is expected to start disabled, so the test waits for it before clicking.
        waitFor(() -> invite.findViewById(R.id.welcome_invite_partner_copy_url).isEnabled());
        click(invite.findViewById(R.id.welcome_invite_partner_copy_url));
        String copied = ((ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // The copied text is the assertion message, so a failure shows what was actually copied.
        assertTrue(copied, copied.contains(StubServerRule.url() + "invite?code="));
        DialogFragment copyDialog = dialog(invite, "welcome_about_copy_dialog");
        tap(copyDialog, DialogInterface.BUTTON_POSITIVE);

        // Back from pasting the link elsewhere: "have you invited?" -> yes -> the waiting screen.
        controller.pause().resume();
        // The pause and resume above stand for returning from another app; the prompt that follows
        // is confirmed to reach the wait screen.
        tap(dialog(invite, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        Intent wait = started(WelcomeWaitPartnerActivity.class);
        // The started intent is replayed into a real activity so the wait screen gets the same
        // extras, including "expired".
        WelcomeWaitPartnerActivity waiting = Robolectric.buildActivity(WelcomeWaitPartnerActivity.class, wait).setup().get();
        assertTrue(text(waiting, R.id.welcome_wait_partner_expired).contains(wait.getStringExtra("expired")));

        // The partner opens the link on their phone and joins; checking again leads to the main screen.
        String code = copied.replaceAll("(?s).*[?&]code=(\\d+).*", "$1");
        // (?s) lets .* cross line breaks and the group keeps the digits after code=, so
        // "...invite?code=123456" gives "123456"; a text without a code comes back unchanged.
        post("/v4/couples/create", "session_id", StubServerRule.newUser("Ben"), "invite_code", code);
        click(waiting.findViewById(R.id.welcome_wait_partner_check_btn));
        // Checking after the partner has joined is expected to finish the wait screen and start
        // the main screen.
        waitFor(waiting::isFinishing);
        started(MainActivity.class);
        assertTrue(Myself.find().hasPartner());
    }

    @Test
    public void thePartnerPairsFromTheInvitationLinkAndBothSeeTheOthersProfile() {
        // The returned string is the partner's session id, used to read the profiles as the
        // partner.
        String partner = WelcomeFlow.pairFromLink("Aki", "Ben");
        JsonObject seenByPartner = post("/profile/list", "session_id", partner);
        assertEquals("Aki", seenByPartner.getAsJsonObject("partner").get("nickname").getAsString());
        JsonObject seenByMe = post("/profile/list", "session_id", Myself.find().getSessionId());
        assertEquals("Ben", seenByMe.getAsJsonObject("partner").get("nickname").getAsString());
        // The install opened from the link registered for pushes too.
        waitFor(() -> !RuntimeEnvironment.getApplication().getSharedPreferences("GCMUtil", Context.MODE_PRIVATE)
                .getString("registration_id", "").isEmpty());
    }

    @Test
    public void logInWithMailAndPasswordAfterWrongPasswords() {
        // The account is made ready on the server before the app starts: a user with mail and
        // password, paired with a second user.
        String sid = StubServerRule.newUser("Aki");
        post("/profile/update", "session_id", sid, "mail", "aki@example.com", "password", "secret");
        StubServerRule.pair(sid, StubServerRule.newUser("Ben"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(welcome.findViewById(R.id.welcome_login_button));
        WelcomeLoginActivity login = open(WelcomeLoginActivity.class);
        ((EditText) login.findViewById(R.id.welcome_login_mail_edit)).setText("aki@example.com");
        EditText password = login.findViewById(R.id.welcome_login_password_edit);
        // Three rounds: each waits until the login button is enabled again, marking the request's
        // end, then expects an error dialog activity.
        for (int i = 0; i < 3; i++) {
            password.setText("wrong" + i);
            click(login.findViewById(R.id.welcome_login_login_btn));
            waitFor(() -> login.findViewById(R.id.welcome_login_login_btn).isEnabled());
            started(ErrorDialogActivity.class);
        }
        // The third wrong password offers to show it.
        tap(dialog(login, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        // Confirming the offer switches the password field to visible text.
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());

        click(login.findViewById(R.id.welcome_login_login_trouble));
        assertEquals(WebActivity.Urls.LOGIN_TROUBLE.getUrl(), started(WebActivity.class).getStringExtra("url"));

        password.setText("secret");
        click(login.findViewById(R.id.welcome_login_login_btn));
        waitFor(login::isFinishing);
        Intent main = started(MainActivity.class);
        // The default is true, so a missing extra fails the check rather than passing.
        assertFalse(main.getBooleanExtra("EXTRA_SHOW_SPLASH", true));
        assertEquals(Myself.State.LOGGED_IN, Myself.find().getState());
        assertEquals(login.getString(R.string.success_login), ShadowToast.getTextOfLatestToast());
    }
}
