/*
 * Checks the rules the settings jobs rest on: how a passcode is checked and stored, which screens
 * the lock is shown over, and which rows the lists show for a time zone outside Japan, for a plus
 * member and for a user with no partner. The passcode test builds the manage screen directly with
 * a mode extra, not from the settings list, and works on the lock held by AppLockManager. That
 * test clears the lock's password at its start and again at its end. The other tests begin with
 * paired() or signUp and check the server's stored settings or the intents the screens start.
 */
package jp.garrator.couples.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.PartnerInvitationActivity;
import jp.garrator.couples.ui.SplashActivity;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.ui.settings.passcode.AppLockManager;
import jp.garrator.couples.ui.settings.passcode.DefaultAppLock;
import jp.garrator.couples.ui.settings.passcode.PasscodeManagePasswordActivity;
import jp.garrator.couples.ui.settings.passcode.PasscodeUnlockActivity;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.testing.WelcomeFlow.started;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.list;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.paired;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.rowText;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.serverSettings;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.settingsList;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the settings jobs rest on: the passcode's checks, the lists' rows by region and membership. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();
    @Rule
    public SettingsTestSupport mSupport = new SettingsTestSupport();

    /**
     * Opens the manage screen in the given PassCodeSettingFragment mode, with the prompt message
     * passed as an extra.
     */
    private static PasscodeManagePasswordActivity manage(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasscodeManagePasswordActivity.class)
                .putExtra("type", type).putExtra("message", "Enter your current passcode");
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
    }

    private static void enter(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.passcode_input)).setText(code);
        // Unlike the jobs test's helper, this one does not wait after the click; the checks that
        // follow are read right away.
        screen.findViewById(R.id.passcode_ok).performClick();
    }

    private static String prompt(Activity screen) {
        return ((TextView) screen.findViewById(R.id.passcode_prompt)).getText().toString();
    }

    @Test
    public void passcodeRules() {
        PasscodeManagePasswordActivity on = manage(PassCodeSettingFragment.ENABLE_PASSLOCK);
        DefaultAppLock lock = AppLockManager.getInstance().getCurrentAppLock();
        // Clearing the password starts the test with no lock set.
        lock.setPassword(null);
        // too short, then two codes that differ: nothing is set
        enter(on, "123");
        assertEquals("Use at least 4 digits", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter a new passcode", prompt(on));
        enter(on, "1234");
        // Two entries that differ send the screen back to asking for a new code.
        enter(on, "4321");
        assertEquals("The passcodes did not match", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter a new passcode", prompt(on));
        assertFalse(lock.isPasswordLocked());
        enter(on, "1234");
        enter(on, "1234");
        assertTrue(on.isFinishing());
        // Two matching entries finish the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(on).getResultCode());

        // only a hash is kept
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(on);
        // Every stored preference value is searched for the plain code, so the code must be kept
        // only in a changed form.
        assertFalse(prefs.getAll().values().stream().anyMatch(v -> String.valueOf(v).contains("1234")));

        // turning off and changing need the current code
        PasscodeManagePasswordActivity off = manage(PassCodeSettingFragment.DISABLE_PASSLOCK);
        enter(off, "0000");
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());
        // A wrong current code keeps the screen open when turning the lock off.
        assertFalse(off.isFinishing());
        PasscodeManagePasswordActivity change = manage(PassCodeSettingFragment.CHANGE_PASSWORD);
        enter(change, "0000");
        // A wrong current code also keeps the change screen on its first step.
        assertEquals("Enter your current passcode", prompt(change));
        // The code set earlier still verifies after both failed attempts.
        assertTrue(lock.verifyPassword("1234"));

        // the lock is not shown over the splash or over itself; its back key sends the app home
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens opened so far
        }
        // The splash screen is built without setup, only so it can be passed to the lock's resume
        // callback.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).get();
        // The resume callback is called directly; over the splash screen it starts nothing.
        lock.onActivityResumed(splash);
        assertNull(shadowOf(splash).getNextStartedActivity());
        PasscodeUnlockActivity unlock = Robolectric.buildActivity(PasscodeUnlockActivity.class).setup().get();
        lock.onActivityResumed(unlock);
        assertNull(shadowOf(unlock).getNextStartedActivity());
        unlock.onBackPressed();
        // Back on the unlock screen starts the home screen instead of finishing, so the lock stays
        // up.
        assertTrue(shadowOf(unlock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(unlock.isFinishing());
        // The password is cleared again so later code finds no lock.
        lock.setPassword(null);
    }

    @Test
    public void perFeaturePushFollowsTheListWithoutDatesOutsideJapan() {
        paired();
        // A time zone outside Japan changes which rows the per-feature list shows.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        FunctionalPushSettingActivity features = Robolectric.buildActivity(FunctionalPushSettingActivity.class).setup().get();
        ListView rows = list(features);
        assertEquals("New event", rowText(rows, 5));
        // Notices is row 26 here, against row 28 in the jobs test, so two rows fewer are shown.
        assertEquals("Notices", rowText(rows, 26));
        waitFor(() -> rows.isItemChecked(5) && rows.isItemChecked(26));
        tap(rows, 5);
        waitFor(() -> serverSettings().get("push_event_create").getAsInt() == 0);
        // Event create and event update are separate keys; turning one off leaves the other at 1.
        assertEquals(1, serverSettings().get("push_event_update").getAsInt());
        assertEquals(1, serverSettings().get("push_notice").getAsInt());
        assertTrue(rows.isItemChecked(26));
    }

    @Test
    public void settingsListOfAMemberHasTheCancelRow() {
        paired();
        // Membership is set on the server for this install's session before the settings list is
        // built.
        StubServerRule.server().setPlusMember(jp.garrator.couples.model.Myself.find().getSessionId(), true);
        ListView list = settingsList();
        // With membership, the cancel row is at 24 and the about row at 26.
        assertEquals("Cancel Plus membership", rowText(list, 24));
        assertEquals("About Couples", rowText(list, 26));
        tap(list, 24);
        assertEquals(WebActivity.Urls.PLUS_MEMBER_UNSUBSCRIBE.getUrl(), started(WebActivity.class).getStringExtra("url"));
        tap(list, 26);
        assertEquals(Settings.COUPLES.getPosition(list.getContext()), started(SettingItemActivity.class).getIntExtra("position", -1));
    }

    @Test
    public void partnerRowInvitesWhenThereIsNoPartner() {
        // Signing up without pairing leaves no partner, so the partner row opens the invitation
        // screen.
        WelcomeFlow.signUp("Aki");
        ListView list = settingsList();
        tap(list, Settings.PARTNER.getPosition(list.getContext()));
        started(PartnerInvitationActivity.class);
    }
}
