/*
 * Runs each settings job from the settings list through its screens and checks both what the
 * screens show and what the server stores. Every test begins with paired() and then uses helpers
 * from SettingsTestSupport to find lists, read row text and tap rows. Screens started for a result
 * are built with child() and handed back with finished(), so the parent screen gets the result.
 * Other screens are opened with WelcomeFlow.open, or only their start intent is checked with
 * started(). Server writes are checked inside waitFor, so the value may land after the tap
 * returns.
 */
package jp.garrator.couples.ui.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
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
import jp.garrator.couples.helper.SoundHelper;
import jp.garrator.couples.ui.welcome.WelcomeActivity;
import com.google.gson.JsonObject;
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

    /**
     * Server rule for each test; the tests read its stored settings through serverSettings() and
     * StubServerRule.post.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();
    /**
     * Rule that gives the static helpers imported from SettingsTestSupport their per-test setup.
     */
    @Rule
    public SettingsTestSupport mSupport = new SettingsTestSupport();

    @Test
    public void settingsListShowsItsRowsAndSavesTheWeatherSwitch() {
        paired();
        ListView list = settingsList();
        Activity settings = (Activity) list.getContext();
        assertEquals("Account|Unregistered", rowText(list, Settings.ACCOUNT.getPosition(settings)));
        assertEquals("Passcode lock", rowText(list, Settings.PASS_CODE.getPosition(settings)));
        assertEquals("Weather area|", rowText(list, Settings.WEATHER_AREA.getPosition(settings)));
        int weather = Settings.WEATHER.getPosition(settings);
        // The weather switch starts checked, so the one tap below turns it off and the server's
        // show_weather must become 0.
        assertTrue(list.isItemChecked(weather));
        // The last adapter index, count minus one, is the version row.
        assertEquals("Version 1.0", rowText(list, list.getAdapter().getCount() - 1));

        tap(list, weather);
        // The save can finish after the tap returns, so the test waits for the server field
        // instead of asserting at once.
        waitFor(() -> serverSettings().get("show_weather").getAsInt() == 0);

        tap(list, Settings.ACCOUNT.getPosition(settings));
        // getNextStartedActivityForResult removes the account row's start from the record, so the
        // partner row's start is the one that started() finds next.
        assertEquals(WebActivity.Urls.SETTINGS.getUrl(), shadowOf(settings).getNextStartedActivityForResult().intent.getStringExtra("url"));
        tap(list, Settings.PARTNER.getPosition(settings));
        // The partner screen is told which settings row opened it through its "position" extra.
        assertTrue(started(SettingItemActivity.class).getIntExtra("position", -1) == Settings.PARTNER.getPosition(settings));
    }

    /** Types the code on the passcode screen and taps OK. */
    private static void enter(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.passcode_input)).setText(code);
        // The text is set before the click because the OK handler reads the field when it runs.
        screen.findViewById(R.id.passcode_ok).performClick();
        // The condition is always true, so this call only gives pending work one pass before the
        // caller reads the prompt or a toast.
        waitFor(() -> true);
    }

    private static String prompt(Activity screen) {
        return ((TextView) screen.findViewById(R.id.passcode_prompt)).getText().toString();
    }

    @Test
    public void passcodeLockIsTurnedOnAsksOnReturnAndIsChangedAndTurnedOff() {
        paired();
        // Index 3 of the settings list opens the passcode settings screen.
        tap(settingsList(), 3);
        // The controller is kept so the screen can be paused and resumed later, which is how the
        // lock is brought up.
        ActivityController<SettingItemActivity> controller = WelcomeFlow.openController(SettingItemActivity.class);
        SettingItemActivity item = controller.get();
        ListView list = list(item);
        // Row 1's text follows the lock state: "Turn passcode on" while there is no passcode, and
        // "Turn passcode off" once one is set.
        assertEquals("Turn passcode on", rowText(list, 1));

        // on: the new code twice, then the talk-text question
        tap(list, 1);
        // Turning the lock on starts the manage screen for a result; child() builds that screen
        // from the recorded intent.
        PasscodeManagePasswordActivity on = child(item, PasscodeManagePasswordActivity.class);
        assertEquals("Enter a new passcode", prompt(on));
        // A new code must be typed twice; the prompt changes after the first entry.
        enter(on, "1234");
        assertEquals("Enter the new passcode again", prompt(on));
        enter(on, "1234");
        // Handing the OK result back to the item screen makes it ask the hide-message question in
        // a dialog.
        finished(item, on);
        DialogFragment hide = dialog(item, "");
        // Confirming hides message text in pushes, so the server's hide_chat_message becomes 1.
        hide.getDialog().findViewById(R.id.dialog_fragment_passcode_confirm_positive).performClick();
        waitFor(() -> serverSettings().get("hide_chat_message").getAsInt() == 1);
        assertEquals("The passcode is set", ShadowToast.getTextOfLatestToast());
        assertEquals("Turn passcode off", rowText(list, 1));

        // leave the app (home key) and come back: the unlock screen
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        // The close-system-dialogs broadcast stands for pressing the home key before the pause and
        // resume.
        waitFor(() -> true);
        // Pausing and resuming after that broadcast brings up the unlock screen.
        controller.pause().resume();
        PasscodeUnlockActivity unlock = WelcomeFlow.open(PasscodeUnlockActivity.class);
        // A wrong code shows a toast and leaves the unlock screen open.
        enter(unlock, "9999");
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        enter(unlock, "1234");
        assertTrue(unlock.isFinishing());
        // Only after the right code does the unlock screen broadcast ACTION_UNLOCK, and it carries
        // the default category.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> PasscodeUnlockActivity.ACTION_UNLOCK.equals(i.getAction())).findFirst().get();
        assertTrue(sent.hasCategory(Intent.CATEGORY_DEFAULT));

        // change: the current code, then the new one twice
        tap(list, 2);
        // Changing asks for the current code first, then the new code twice: three entries in all.
        PasscodeManagePasswordActivity change = child(item, PasscodeManagePasswordActivity.class);
        assertEquals("Enter your current passcode", prompt(change));
        enter(change, "1234");
        enter(change, "5678");
        enter(change, "5678");
        finished(item, change);
        assertEquals("The passcode is set", ShadowToast.getTextOfLatestToast());

        // off: the current (new) code
        tap(list, 1);
        // Turning the lock off asks only for the current code, which is now 5678 after the change.
        PasscodeManagePasswordActivity off = child(item, PasscodeManagePasswordActivity.class);
        enter(off, "5678");
        finished(item, off);
        assertEquals("Turn passcode on", rowText(list, 1));
        // The lock state is read from the shared AppLockManager as well as from the row text.
        assertFalse(AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());
    }

    private static int statusBar(Activity activity) {
        return activity.getWindow().getStatusBarColor();
    }

    @Test
    public void themeColourTakesTheTalkScreensOnlyOrTheWholeApp() {
        paired();
        ListView list = settingsList();
        Activity settings = (Activity) list.getContext();
        tap(list, Settings.THEME_COLOR.getPosition(settings));
        ThemeColorSettingActivity theme = child(settings, ThemeColorSettingActivity.class);
        ListView rows = (ListView) theme.findViewById(R.id.activity_theme_color_setting_list_view);
        // At the start the red colour is checked and row 2 is on, so only the talk screens take
        // the chosen colour.
        assertTrue(rows.isItemChecked(2));
        assertEquals(View.VISIBLE, theme.findViewById(R.id.item_setting_theme_color_red_check).getVisibility());

        theme.findViewById(R.id.item_setting_theme_color_blue).performClick();
        assertEquals(View.VISIBLE, theme.findViewById(R.id.item_setting_theme_color_blue_check).getVisibility());
        assertEquals(View.GONE, theme.findViewById(R.id.item_setting_theme_color_red_check).getVisibility());
        // Status bar colours are read from resources so they can be compared with the window's
        // colour.
        int blue = settings.getColor(R.color.status_bar_blue);
        int red = settings.getColor(R.color.status_bar_red);
        // talk only: the theme screen (a talk screen) is blue, the other screens stay red
        assertEquals(blue, statusBar(Robolectric.buildActivity(ThemeColorSettingActivity.class).setup().get()));
        // A settings item screen (position 7) is not a talk screen, so it keeps the red status bar
        // while row 2 is on.
        assertEquals(red, statusBar(Robolectric.buildActivity(SettingItemActivity.class, SettingItemActivity.createIntent(settings, 7)).setup().get()));

        // Unchecking row 2 applies the colour to the whole app, so the same settings item screen
        // is now blue.
        tap(rows, 2);
        assertFalse(rows.isItemChecked(2));
        assertEquals(blue, statusBar(Robolectric.buildActivity(SettingItemActivity.class, SettingItemActivity.createIntent(settings, 7)).setup().get()));
        theme.onBackPressed();
        finished(settings, theme);
    }

    @Test
    public void pushSettingsAndPerFeaturePushAreSavedOnTheServer() {
        paired();
        ListView top = settingsList();
        tap(top, Settings.PUSH.getPosition(top.getContext()));
        SettingItemActivity push = WelcomeFlow.open(SettingItemActivity.class);
        ListView list = list(push);
        // Count minus one is 18 here, meaning 19 adapter items while pushes are on; after the
        // master switch is turned off below it drops to 2.
        assertEquals(18, list.getAdapter().getCount() - 1);
        // Each tap flips a checkmark, so the test first waits for the stored values to be shown.
        waitFor(() -> list.isItemChecked(5) && list.isItemChecked(16));

        // Row 5 is checked when the message is shown, so unchecking it stores hide_chat_message as
        // 1, the inverse of the checkmark.
        tap(list, 5); // show the message
        waitFor(() -> serverSettings().get("hide_chat_message").getAsInt() == 1);
        tap(list, 16); // vibrate
        waitFor(() -> serverSettings().get("vibrate_on_push").getAsInt() == 0);
        // The light setting stays 1, so a tap writes only its own key.
        assertEquals(1, serverSettings().get("show_light_on_push").getAsInt());

        // Row 2 of the push screen opens the per-feature push screen.
        tap(list, 2);
        FunctionalPushSettingActivity features = WelcomeFlow.open(FunctionalPushSettingActivity.class);
        ListView rows = list(features);
        assertEquals("New message", rowText(rows, 1));
        waitFor(() -> rows.isItemChecked(1) && rows.isItemChecked(28));
        tap(rows, 1);
        tap(rows, 28);
        // Rows 1 and 28 map to push_chat_create and push_notice; both become 0 while
        // push_event_create is untouched.
        waitFor(() -> serverSettings().get("push_chat_create").getAsInt() == 0 && serverSettings().get("push_notice").getAsInt() == 0);
        assertEquals(1, serverSettings().get("push_event_create").getAsInt());

        // the master switch off leaves only itself
        tap(list, 1);
        assertEquals(2, list.getAdapter().getCount() - 1);
    }

    @Test
    public void notificationSoundIsPreviewedAndKept() {
        paired();
        ListView top = settingsList();
        tap(top, Settings.PUSH.getPosition(top.getContext()));
        ListView push = list(WelcomeFlow.open(SettingItemActivity.class));
        tap(push, 15);
        SettingSoundActivity sound = WelcomeFlow.open(SettingSoundActivity.class);
        ListView list = list(sound);
        assertTrue(list.isItemChecked(3)); // Couples 2 until one is chosen
        assertEquals("Glitter 1", rowText(list, 4));
        tap(list, 4);
        assertTrue(list.isItemChecked(4));
        assertFalse(list.isItemChecked(3));
        // Choosing a row plays that sound through the screen's SoundPool.
        assertTrue(shadowOf(SettingsTestSupport.soundPool(sound)).wasResourcePlayed(R.raw.glitter1));
        // The chosen sound is stored as a URI that ends in the raw resource id.
        assertTrue(SoundHelper.getSelectedSoundUri(sound).toString().endsWith("/" + R.raw.glitter1));

        // Row 1 clears the choice, so no URI is stored.
        tap(list, 1);
        assertEquals(null, SoundHelper.getSelectedSoundUri(sound));
    }

    @Test
    public void pushHelpAboutPagesAndTheBeginnerGuide() {
        paired();
        ListView top = settingsList();
        Activity settings = (Activity) top.getContext();
        tap(top, Settings.PUSH.getPosition(settings));
        ListView push = list(WelcomeFlow.open(SettingItemActivity.class));
        // Row 11 is the help row in the push list.
        assertEquals("About notifications", rowText(push, 11));
        tap(push, 11);
        SettingPushInfoActivity help = WelcomeFlow.open(SettingPushInfoActivity.class);
        // All visible texts under the decor view are joined so a line can be found whichever view
        // holds it.
        assertTrue(String.join("\n", texts(help.getWindow().getDecorView()))
                .contains("4.「Settings > Apps > Couples > Notifications」must be on."));

        // The settings list is still attached, so its about row can be tapped after the push
        // screens.
        tap(top, Settings.COUPLES.getPosition(settings));
        SettingItemActivity about = WelcomeFlow.open(SettingItemActivity.class);
        ListView list = list(about);
        assertEquals("Version|1.0", rowText(list, 1));
        // Rows 3, 4 and 5 open these pages in this order; the loop taps 3 + i for page i.
        String[] pages = {WebActivity.Urls.TERMS.getUrl(), WebActivity.Urls.PRIVACY.getUrl(), WebActivity.Urls.ASCT.getUrl()};
        for (int i = 0; i < pages.length; i++) {
            tap(list, 3 + i);
            Intent page = started(WebActivity.class);
            assertEquals(pages[i], page.getStringExtra("url"));
        }
        tap(list, 6);
        SettingWelcomeWalkThroughActivity guide = WelcomeFlow.open(SettingWelcomeWalkThroughActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.setting_walk_through_pager);
        ViewPager welcome = (ViewPager) Robolectric.buildActivity(WelcomeActivity.class).setup().get().findViewById(R.id.pager);
        // The guide has one page fewer than the welcome screen's pager.
        assertEquals(welcome.getAdapter().getCount() - 1, pager.getAdapter().getCount());
    }

    @Test
    public void partnerSettingsChangeTheNumberInviteAgainAndOpenTheUnpairPage() {
        String partner = paired();
        ListView top = settingsList();
        tap(top, Settings.PARTNER.getPosition(top.getContext()));
        SettingItemActivity item = WelcomeFlow.open(SettingItemActivity.class);
        // The test waits until the partner's profile texts are shown before working with the phone
        // number.
        waitFor(() -> texts(item.getWindow().getDecorView()).contains("Ben"));
        TextView number = (TextView) item.findViewById(R.id.partner_setting_partner_call_number);
        assertEquals("", number.getText().toString());

        // an empty number is not sent
        item.findViewById(R.id.partner_setting_partner_change_call_number).performClick();
        // With an empty number field, the positive button closes the dialog without saving.
        DialogFragment change = dialog(item, "change_tel_number_dialog");
        WelcomeFlow.tap(change, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> item.getSupportFragmentManager().findFragmentByTag("change_tel_number_dialog") == null);
        // partnerTel returns "" when the profile has no tel, so nothing was stored.
        assertEquals("", partnerTel(partner));

        item.findViewById(R.id.partner_setting_partner_change_call_number).performClick();
        change = dialog(item, "change_tel_number_dialog");
        ((EditText) change.getDialog().findViewById(R.id.dialog_register_tel_number_edit_text)).setText("090-1234-5678");
        WelcomeFlow.tap(change, DialogInterface.BUTTON_POSITIVE);
        // Hyphens are dropped: "090-1234-5678" is shown and stored as "09012345678".
        waitFor(() -> "09012345678".equals(number.getText().toString()));
        assertEquals("09012345678", partnerTel(partner));

        item.findViewById(R.id.partner_setting_partner_reinvitation).performClick();
        assertEquals(WebActivity.Urls.REINVITATION.getUrl(), started(WebActivity.class).getStringExtra("url"));
        item.findViewById(R.id.partner_setting_destory_pair).performClick();
        // Unpairing asks for confirmation first; only the positive button opens the DESTROY page.
        WelcomeFlow.tap(dialog(item, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(WebActivity.Urls.DESTROY.getUrl(), started(WebActivity.class).getStringExtra("url"));
    }

    /** The partner's own phone number, as the partner's device reads it. */
    private static String partnerTel(String partner) {
        // Posting with the partner's session id makes "me" the partner's own profile.
        JsonObject me = StubServerRule.post("/profile/list", "session_id", partner).getAsJsonObject("me");
        // A missing tel field is read as an empty number.
        return me.has("tel") ? me.get("tel").getAsString() : "";
    }
}
