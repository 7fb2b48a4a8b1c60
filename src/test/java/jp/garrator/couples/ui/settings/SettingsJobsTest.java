package jp.garrator.couples.ui.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.ui.other.MenuItemActivity;
import jp.garrator.couples.ui.settings.passcode.AppLockManager;
import jp.garrator.couples.ui.settings.passcode.PasscodeManagePasswordActivity;
import jp.garrator.couples.ui.settings.passcode.PasscodeUnlockActivity;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.testing.WelcomeFlow.dialog;
import static jp.garrator.couples.testing.WelcomeFlow.started;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.child;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.finished;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.list;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.paired;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.rowText;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.serverSettings;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.settingsList;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.tap;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings part's jobs, each from the OTHER tab through its screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();
    @Rule
    public SettingsTestSupport mSupport = new SettingsTestSupport();

    @Test
    public void settingsListShowsItsRowsAndSavesTheWeatherSwitch() {
        paired();
        ListView list = settingsList();
        Activity settings = (Activity) list.getContext();
        assertEquals("Account|Unregistered", rowText(list, Settings.ACCOUNT.getPosition(settings)));
        assertEquals("Passcode lock", rowText(list, Settings.PASS_CODE.getPosition(settings)));
        waitFor(() -> rowText(list, Settings.WEATHER_AREA.getPosition(settings)).equals("Weather area|Tokyo"));
        int weather = Settings.WEATHER.getPosition(settings);
        assertTrue(list.isItemChecked(weather));
        assertEquals("Version 1.0", rowText(list, list.getAdapter().getCount() - 1));

        tap(list, weather);
        waitFor(() -> serverSettings().get("show_weather").getAsInt() == 0);

        tap(list, Settings.ACCOUNT.getPosition(settings));
        assertEquals(WebActivity.Urls.SETTINGS.getUrl(), shadowOf(settings).getNextStartedActivityForResult().intent.getStringExtra("url"));
        tap(list, Settings.PARTNER.getPosition(settings));
        assertTrue(started(SettingItemActivity.class).getIntExtra("position", -1) == Settings.PARTNER.getPosition(settings));
    }

    /** Types the code on the passcode screen and taps OK. */
    private static void enter(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.passcode_input)).setText(code);
        screen.findViewById(R.id.passcode_ok).performClick();
        waitFor(() -> true);
    }

    private static String prompt(Activity screen) {
        return ((TextView) screen.findViewById(R.id.passcode_prompt)).getText().toString();
    }

    @Test
    public void passcodeLockIsTurnedOnAsksOnReturnAndIsChangedAndTurnedOff() {
        paired();
        tap(settingsList(), 3);
        ActivityController<SettingItemActivity> controller = WelcomeFlow.openController(SettingItemActivity.class);
        SettingItemActivity item = controller.get();
        ListView list = list(item);
        assertEquals("Turn passcode on", rowText(list, 1));

        // on: the new code twice, then the talk-text question
        tap(list, 1);
        PasscodeManagePasswordActivity on = child(item, PasscodeManagePasswordActivity.class);
        assertEquals("Enter a new passcode", prompt(on));
        enter(on, "1234");
        assertEquals("Enter the new passcode again", prompt(on));
        enter(on, "1234");
        finished(item, on);
        DialogFragment hide = dialog(item, "");
        hide.getDialog().findViewById(R.id.dialog_fragment_passcode_confirm_positive).performClick();
        waitFor(() -> serverSettings().get("hide_chat_message").getAsInt() == 1);
        assertEquals("The passcode is set", ShadowToast.getTextOfLatestToast());
        assertEquals("Turn passcode off", rowText(list, 1));

        // leave the app (home key) and come back: the unlock screen
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        waitFor(() -> true);
        controller.pause().resume();
        PasscodeUnlockActivity unlock = WelcomeFlow.open(PasscodeUnlockActivity.class);
        enter(unlock, "9999");
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        enter(unlock, "1234");
        assertTrue(unlock.isFinishing());
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> PasscodeUnlockActivity.ACTION_UNLOCK.equals(i.getAction())).findFirst().get();
        assertTrue(sent.hasCategory(Intent.CATEGORY_DEFAULT));

        // change: the current code, then the new one twice
        tap(list, 2);
        PasscodeManagePasswordActivity change = child(item, PasscodeManagePasswordActivity.class);
        assertEquals("Enter your current passcode", prompt(change));
        enter(change, "1234");
        enter(change, "5678");
        enter(change, "5678");
        finished(item, change);
        assertEquals("The passcode is set", ShadowToast.getTextOfLatestToast());

        // off: the current (new) code
        tap(list, 1);
        PasscodeManagePasswordActivity off = child(item, PasscodeManagePasswordActivity.class);
        enter(off, "5678");
        finished(item, off);
        assertEquals("Turn passcode on", rowText(list, 1));
        assertFalse(AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());
    }
}
