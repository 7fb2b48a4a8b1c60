/*
 * Drives the screens a user meets after the welcome flow: profile display and editing, the in-app
 * invitation, the OTHER tab, editing a chat comment, the error dialog, the data wipe after a pair
 * is released, and the home profile cards. Each test starts from a fresh install, most first pair
 * two users by link, then act through views and dialogs and check the result by posting to the
 * server as one of the pair. Shared helpers flatten a view tree's texts, open the profile menu
 * screen and the OTHER tab, find a grid entry's position and wait for a fragment's child dialog.
 * Dialogs are found by fragment tag, so those strings must match the app's tags.
 */
package jp.garrator.couples.ui.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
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

import java.io.File;
import java.io.FileOutputStream;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.DataClearProgressActivity;
import jp.garrator.couples.ui.EditCommentActivity;
import jp.garrator.couples.ui.ErrorDialogActivity;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.PartnerInvitationActivity;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.ui.other.MenuItemActivity;
import jp.garrator.couples.ui.other.OtherFragment;
import jp.garrator.couples.ui.profile.EditProfileActivity;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.testing.WelcomeFlow.click;
import static jp.garrator.couples.testing.WelcomeFlow.dialog;
import static jp.garrator.couples.testing.WelcomeFlow.open;
import static jp.garrator.couples.testing.WelcomeFlow.started;
import static jp.garrator.couples.testing.WelcomeFlow.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invitation, profile, OTHER-tab, comment, error-dialog and data-wipe jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreensTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        CoreTaskStack.install(RuntimeEnvironment.getApplication());
        WelcomeFlow.freshInstall();
    }

    /** All texts under the view, joined. */
    private static String texts(View view) {
        // A TextView, EditText included, ends the walk: its text plus a newline, so a contains()
        // check cannot match across the texts of two views.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        // Views that are neither TextView nor ViewGroup add nothing; groups recurse over their
        // children in order, so a layout holding "Aki" and a nested group holding "Ben" gives
        // "Aki\nBen\n".
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /**
     * Opens the profile menu screen and waits until "Ben" shows in its list, so callers must have
     * paired with a partner named Ben first.
     */
    private static MenuItemActivity profileScreen() {
        MenuItemActivity menu = Robolectric.buildActivity(MenuItemActivity.class,
                MenuItemActivity.createIntent(RuntimeEnvironment.getApplication(), OtherFragment.GridMenuType.PROFILE)).setup().get();
        View list = menu.findViewById(R.id.fragment_profile_linear_list_view);
        waitFor(() -> texts(list).contains("Ben"));
        return menu;
    }

    @Test
    public void profileShowsBothAndEditSavesFieldsAndPickedPhoto() throws Exception {
        // The returned partner session is used to read how the partner sees my profile after the
        // edit.
        String partner = WelcomeFlow.pairFromLink("Aki", "Ben");
        MenuItemActivity menu = profileScreen();
        assertTrue(texts(menu.findViewById(R.id.fragment_profile_linear_list_view)).contains("Aki"));

        shadowOf(menu).clickMenuItem(R.id.action_prof_setting);
        // The edit screen is started by the menu click; the controller is kept for the started
        // activity.
        ActivityController<EditProfileActivity> controller = WelcomeFlow.openController(EditProfileActivity.class);
        EditProfileActivity edit = controller.get();
        ViewGroup rows = edit.findViewById(R.id.fragment_edit_profile_linear_list_view);
        // The rows are filled in later, so the test waits until at least one is there.
        waitFor(() -> rows.getChildCount() > 0);
        // The first row is taken to be the nickname field.
        EditText nickname = rows.getChildAt(0).findViewById(R.id.item_edit_profile_edit_text);
        // The save button lives inside the action view of the badge menu item, not in the menu
        // item itself.
        View save = shadowOf(edit).getOptionsMenu().findItem(R.id.badge).getActionView().findViewById(R.id.item_save);

        // A nickname left empty is refused before anything is sent.
        nickname.setText("");
        click(save);
        DialogFragment alert = dialog(edit, "text_ok_alert_dialog");
        // The alert's title must be the nickname warning; dismissing it leaves the edit screen
        // open.
        assertEquals(edit.getString(R.string.activity_welcome_profile_alert_nickname),
                ((TextView) alert.getDialog().findViewById(R.id.text_title_text)).getText().toString());
        tap(alert, DialogInterface.BUTTON_POSITIVE);

        // A photo from the picker becomes the profile image.
        File photo = new File(edit.getCacheDir(), "picked.png");
        // A 40x40 PNG is written into the cache folder so the picker result can point to a real
        // file.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(edit.findViewById(R.id.fragment_edit_profile_image_view));
        // The media list is a ListDialog, which shows under one tag so that it never stands twice.
        DialogFragment media = dialog(edit, "UNDUPLICATE_DIALOG_FRAGMENT_TAG");
        // The second item of the media list is expected to start the picker for a result.
        shadowOf((AlertDialog) media.getDialog()).clickOnItem(1);
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The picker's result is faked: RESULT_OK with the file path in the LOCAL_PATH extra,
        // which leads to the crop dialog.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("jp.garrator.couples.LOCAL_PATH", photo.getAbsolutePath()));
        DialogFragment crop = dialog(edit, "ImageCropDialog");
        // Submitting the crop makes the picked image the one that will be saved.
        click(crop.getDialog().findViewById(R.id.dialog_image_crop_submit_button));

        // The partner's view of the image URL is read before saving so that a change can be seen
        // afterwards.
        String before = post("/profile/list", "session_id", partner).getAsJsonObject("partner").get("profile_image_url").getAsString();
        nickname.setText("Akira");
        click(save);
        waitFor(edit::isFinishing);
        // A successful save finishes the screen and toasts the saved message.
        assertEquals(edit.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        JsonObject seen = post("/profile/list", "session_id", partner).getAsJsonObject("partner");
        assertEquals("Akira", seen.get("nickname").getAsString());
        // A different URL after saving shows a new image was uploaded, without depending on how
        // URLs are made.
        assertNotEquals(before, seen.get("profile_image_url").getAsString());
    }

    @Test
    public void inAppInvitationSharesTheLinkAndThenShowsTheSentInvitation() {
        // Sign-up alone leaves no partner, which is what makes the partner row open the
        // invitation.
        WelcomeFlow.signUp("Aki");
        // Without a partner, the partner row of the settings (OTHER tab) opens the invitation.
        GridView grid = otherTab().findViewById(R.id.fragment_menu_grid_view);
        // Positions are looked up by menu type rather than fixed, so the grid's order may change.
        int setting = position(grid, OtherFragment.GridMenuType.SETTING);
        grid.performItemClick(null, setting, setting);
        MenuItemActivity settings = open(MenuItemActivity.class);
        android.widget.ListView list = settings.findViewById(android.R.id.list);
        int partnerRow = jp.garrator.couples.ui.settings.Settings.PARTNER.getPosition(settings);
        // The row view is built from the adapter so the list's click handler gets a real view for
        // the partner row.
        list.performItemClick(list.getAdapter().getView(partnerRow, null, list), partnerRow, partnerRow);
        Activity invitation = open(PartnerInvitationActivity.class);
        DialogFragment sheet = dialog((PartnerInvitationActivity) invitation, "PARTNER_INVITATION_DIALOG_TAG");
        View ok = sheet.getView().findViewById(R.id.dialog_fragment_location_info_ok_button);
        // The OK button is waited on because it is expected to be disabled until the invitation is
        // ready.
        waitFor(ok::isEnabled);
        // By the time the sheet is ready, an invitation expiry has been stored.
        assertTrue(PartnerInvitationHelper.hasPartnerExpirationDate(invitation));

        click(sheet.getView().findViewById(R.id.welcome_invite_partner_copy_url));
        waitFor(() -> true);
        click(ok);
        // Confirming opens a dialog whose OK starts a chooser for a result.
        DialogFragment confirm = dialog((PartnerInvitationActivity) invitation, "PARTNER_INVITATION_CONFIRMATION_DIALOG_TAG");
        click(confirm.getView().findViewById(R.id.partner_invite_ok));
        Intent share = shadowOf(invitation).getNextStartedActivityForResult().intent;
        // The chooser wraps the actual share intent in EXTRA_INTENT; its text must begin with the
        // invite URL.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(StubServerRule.url() + "invite?code="));

        // A RESULT_OK from the chooser, with no data, shows the completion dialog; confirming it
        // finishes the screen.
        shadowOf(invitation).receiveResult(share, Activity.RESULT_OK, null);
        tap(dialog((PartnerInvitationActivity) invitation, "message_conp_dialog"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(invitation.isFinishing());

        // Opened again while the invitation is valid: the "sent" sheet with its time limit.
        PartnerInvitationActivity again = Robolectric.buildActivity(PartnerInvitationActivity.class).setup().get();
        // With the stored expiry still ahead, a new invitation screen opens straight on the sent
        // sheet, whose time limit is filled in.
        DialogFragment complete = dialog(again, "PARTNER_INVITATION_COMPLETE_DIALOG_TAG");
        assertFalse(((TextView) complete.getView().findViewById(R.id.limit_time)).getText().toString().isEmpty());
    }

    @Test
    public void otherTabShowsBannerAndBadgeAndOpensItsEntries() {
        WelcomeFlow.pairFromLink("Aki", "Ben");
        View other = otherTab();
        TextView bannerTitle = other.findViewById(R.id.fragment_banner_title);
        // The banner's title arrives after loading, so the test waits for it.
        waitFor(() -> "Date ideas".contentEquals(bannerTitle.getText()));
        // The favourite badge keeps its count as the view's tag, 0 for a new pair.
        assertEquals(0, other.findViewById(R.id.menu_favorite_num).getTag());

        GridView grid = other.findViewById(R.id.fragment_menu_grid_view);
        int note = position(grid, OtherFragment.GridMenuType.NOTE);
        // This click passes a real row view; the help click below passes null, so the grid's
        // handler is expected not to need the view.
        grid.performItemClick(grid.getAdapter().getView(note, null, grid), note, note);
        Intent noteMenu = started(MenuItemActivity.class);
        // The note entry starts the menu screen with the note menu id in the "MENU" extra, -1 when
        // it is missing.
        assertEquals(OtherFragment.GridMenuType.NOTE.menuId, noteMenu.getIntExtra("MENU", -1));
        MenuItemActivity notes = Robolectric.buildActivity(MenuItemActivity.class, noteMenu).setup().get();
        // Replaying that intent shows the note list in the menu screen's fragment container.
        assertTrue(notes.getSupportFragmentManager().findFragmentById(R.id.activity_menu_item_fragment_container)
                instanceof jp.garrator.couples.ui.note.NoteListFragment);

        int help = position(grid, OtherFragment.GridMenuType.HELP);
        grid.performItemClick(null, help, help);
        // Help opens the web screen on the help URL.
        assertEquals(WebActivity.Urls.HELP.getUrl(), started(WebActivity.class).getStringExtra("url"));

        click(other.findViewById(R.id.menu_profile));
        // The profile button outside the grid opens the menu screen with the profile menu id.
        assertEquals(OtherFragment.GridMenuType.PROFILE.menuId, started(MenuItemActivity.class).getIntExtra("MENU", -1));
    }

    /** The main screen's OTHER tab. */
    private static View otherTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // pageChange switches to the OTHER tab by its id; the fragment and its view come later, so
        // the helper waits for both.
        main.pageChange(ActionBarTabItem.OTHER.getId());
        waitFor(() -> findOther(main) != null && findOther(main).getView() != null);
        return findOther(main).getView();
    }

    /**
     * First OtherFragment held by the main screen's fragment manager, or null while there is none.
     */
    private static OtherFragment findOther(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof OtherFragment) {
                return (OtherFragment) f;
            }
        }
        return null;
    }

    /**
     * Index of the grid item that is the given menu type, compared by identity as enum constants
     * are; throws AssertionError naming the type when it is missing.
     */
    private static int position(GridView grid, OtherFragment.GridMenuType type) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) == type) {
                return i;
            }
        }
        throw new AssertionError(type + " is not in the grid");
    }

    @Test
    public void editCommentSavesTheNewBody() {
        WelcomeFlow.pairFromLink("Aki", "Ben");
        String me = Myself.find().getSessionId();
        // A chat is made first because a comment hangs on a chat's display_at; the first element
        // of each answer's data array is the new row.
        JsonObject chat = post("/chats/create", "session_id", me, "message_text", "hello").getAsJsonArray("data").get(0).getAsJsonObject();
        String displayAt = chat.get("display_at").getAsString();
        JsonObject comments = post("/chat_comments/create", "session_id", me, "display_at", displayAt, "chat_comment_body", "nice");
        long commentId = comments.getAsJsonArray("data").get(0).getAsJsonObject().get("chat_comment_id").getAsLong();
        // A local comment with the server's id and body is saved so the edit screen, opened by id,
        // can find it and show "nice".
        Comment comment = new Comment();
        comment.setIdentity(commentId);
        comment.setBody("nice");
        comment.save();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditCommentActivity.class)
                .putExtra("jp.garrator.couples.COMMENT_ID", commentId)
                .putExtra("jp.garrator.couples.COMMENT_TYPE", EditCommentActivity.EditCommentItem.CHAT);
        // The chat comment type tells the edit screen which kind of comment the id belongs to.
        EditCommentActivity edit = Robolectric.buildActivity(EditCommentActivity.class, intent).setup().get();
        EditText body = edit.findViewById(R.id.edit_text_url_thumbnail);
        assertEquals("nice", body.getText().toString());
        body.setText("very nice");
        // The save button again sits inside the badge menu item's action view.
        click(shadowOf(edit).getOptionsMenu().findItem(R.id.badge).getActionView().findViewById(R.id.item_save));
        waitFor(edit::isFinishing);
        // Saving finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The new body is read back from the server's comment list for the same chat.
        JsonObject listed = post("/chat_comments/list", "session_id", me, "display_at", displayAt);
        assertEquals("very nice", listed.getAsJsonArray("data").get(0).getAsJsonObject().get("chat_comment_body").getAsString());
    }

    @Test
    public void serverErrorDialogShowsTheMessageAndClosesOntoItsPage() {
        // A request's server error (a wrong login) opens the dialog with the server's message.
        WelcomeLoginActivity login = Robolectric.buildActivity(WelcomeLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.welcome_login_mail_edit)).setText("nobody@example.com");
        ((EditText) login.findViewById(R.id.welcome_login_password_edit)).setText("x");
        // Mail and password match no account, so the login request fails with a server error.
        click(login.findViewById(R.id.welcome_login_login_btn));
        // The login button is enabled again once the request is done.
        waitFor(() -> login.findViewById(R.id.welcome_login_login_btn).isEnabled());
        // The started intent is replayed so the error dialog appears as Robolectric's latest
        // dialog.
        ErrorDialogActivity loginError = Robolectric.buildActivity(ErrorDialogActivity.class, started(ErrorDialogActivity.class)).setup().get();
        AlertDialog loginDialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The message only has to start with the wrong-login text; more may follow.
        assertTrue(((TextView) loginDialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith(login.getString(R.string.wrong_email_or_password)));
        click(loginDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(loginError::isFinishing);
        // Closing an error with no jump URL starts nothing: no activity is queued.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // An error with a jump URL opens that page when closed.
        jp.garrator.couples.model.Error serverError = jp.garrator.couples.parser.ErrorParser.parse(new org.json.JSONObject(java.util.Map.of(
                "is_error", 1, "error_code", 4, "error_message", "Not found", "jump_url", StubServerRule.url() + "help")));
        // The parsed error, with a jump URL, is passed to the dialog through its intent.
        ErrorDialogActivity dialogActivity = Robolectric.buildActivity(ErrorDialogActivity.class,
                ErrorDialogActivity.createIntent(RuntimeEnvironment.getApplication(), serverError)).setup().get();
        AlertDialog shown = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Not found", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        click(shown.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(dialogActivity::isFinishing);
        // Closing it opens the web screen on the jump URL.
        assertEquals(StubServerRule.url() + "help", started(WebActivity.class).getStringExtra("url"));
    }

    @Test
    public void releasedPairWipesTheDataAndTheUserStartsOver() {
        String partner = WelcomeFlow.pairFromLink("Aki", "Ben");
        String before = Myself.find().getSessionId();
        // Pending requests finish and earlier started activities are cleared before the pair is
        // released, so only what the relaunch starts is inspected.
        StubServerRule.waitUntilIdle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The partner ends the pair on the server.
        post("/couples/destroy", "session_id", partner);
        // The app opened again: each call of the main screen meets error 16, which starts the wipe.
        Robolectric.buildActivity(jp.garrator.couples.ui.SplashActivity.class).setup();
        ActivityController<MainActivity> main = WelcomeFlow.openController(MainActivity.class);
        StubServerRule.waitUntilIdle();
        Intent drop = null;
        // Drains every started intent: each error dialog must carry code 16, and only the first
        // data-wipe intent is kept.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(ErrorDialogActivity.class.getName())) {
                assertEquals(16, ((jp.garrator.couples.model.Error) i.getSerializableExtra("KEY_EXTRA_ERROR")).getErrorCode());
            } else if (drop == null && i.getComponent().getClassName().equals(DataClearProgressActivity.class.getName())) {
                drop = i;
            }
        }
        // The wipe screen is built from the kept intent.
        DataClearProgressActivity wipe = Robolectric.buildActivity(DataClearProgressActivity.class, drop).setup().get();
        // While the wipe waits, a screen reads the user again (as the question list does when the main screen starts).
        Myself.find();
        // An explicit limit of 20000 is given for the wipe to finish.
        waitFor(wipe::isFinishing, 20000);
        // The main screen is torn down before checking where the app goes next.
        main.pause().stop().destroy();
        started(WelcomeActivity.class);
        // The user lands on the welcome screen with the toast about the released partner.
        assertEquals(wipe.getString(R.string.destroy_partner), ShadowToast.getTextOfLatestToast());
        // Then the app is as newly installed: the welcome screen signs a new user up.
        WelcomeFlow.signUp("Aki");
        // A new sign-up gets a new session, unlike the one before the wipe.
        assertNotEquals(before, Myself.find().getSessionId());
    }

    @Test
    public void profileCardsSetMyMoodAndCallThePartner() {
        String partner = WelcomeFlow.pairFromLink("Aki", "Ben");
        String me = Myself.find().getSessionId();
        // A card needs gender and birthday; without them the card asks to fill the profile in.
        // the sign as the profile editor stores it (its list's word), which the card shows as an icon
        post("/profile/update", "session_id", me, "gender", "female", "dob", "631152000", "constellation", "Capricornus");
        // The partner gets gender and birthday but no sign, so the partner's card has to show one
        // taken from the birthday.
        post("/profile/update", "session_id", partner, "gender", "male", "dob", "631152000");
        // Robolectric's framework clock starts in 1970; a phone's shows today, so the main screen's once-a-day
        // fetch of the master data (the moods) runs.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        User.getProfileList(RuntimeEnvironment.getApplication(), r -> { }, e -> { });
        // The profile list fetch refreshes the local users; the test waits until both mine and the
        // partner's report a profile card.
        waitFor(() -> Myself.find().isProfileCard() && User.findByIdentity(Myself.find().getPartnerId()).isProfileCard());
        // findFirst().get() throws if the main screen holds no home fragment.
        Fragment home = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof jp.garrator.couples.ui.home.HomeFragment).findFirst().get();

        // My card picks a mood (the moods of the day's master data), which the partner then sees.
        click(home.getView().findViewById(R.id.fragment_home_my_image));
        // The profile card is a child dialog of the home fragment, not of the activity.
        DialogFragment card = childDialog(home, "profile_card_dialog");
        // A card of a visible size, with a word on each button.
        View shown = card.getDialog().getWindow().getDecorView();
        // The window's width is 0 until it is laid out, so the test waits before checking the
        // size.
        waitFor(() -> shown.getWidth() > 0);
        // The card must be wider than half the screen; the message shows the actual width on
        // failure.
        assertTrue(shown.getWidth() + " px wide", shown.getWidth() > shown.getResources().getDisplayMetrics().widthPixels / 2);
        assertFalse(texts(card.getDialog().findViewById(R.id.dialog_fragment_profile_submit)).trim().isEmpty());
        assertFalse(texts(card.getDialog().findViewById(R.id.dialog_fragment_other_submit)).trim().isEmpty());
        assertEquals(View.VISIBLE, card.getDialog().findViewById(R.id.dialog_fragment_profile_constellation_icon).getVisibility());
        click(card.getDialog().findViewById(R.id.dialog_fragment_other_submit));
        // The mood list opens as a child dialog of the card.
        GridView moods = childDialog(card, "mood_select_dialog").getView().findViewById(R.id.mood_listview);
        // More than one mood is needed because index 1 is picked.
        waitFor(() -> moods.getAdapter().getCount() > 1);
        moods.performItemClick(null, 1, 1);
        long mood = ((jp.garrator.couples.model.Mood) moods.getAdapter().getItem(1)).getIdentity();
        // String.valueOf of the JSON element gives its JSON text, so a numeric mood_id of 12
        // matches "12"; a JSON string would keep its quotes and not match.
        waitFor(() -> String.valueOf(mood).equals(String.valueOf(post("/profile/list", "session_id", partner).getAsJsonObject("partner").get("mood_id"))));
        // The card is closed so the partner's card can open under the same tag.
        card.dismiss();

        // The partner's card without a number asks for it, stores it and dials it.
        click(home.getView().findViewById(R.id.fragment_home_partner_image));
        DialogFragment partnerCard = childDialog(home, "profile_card_dialog");
        // the partner stored no sign: the card shows the one of the birthday
        assertEquals(View.VISIBLE, partnerCard.getDialog().findViewById(R.id.dialog_fragment_profile_constellation_icon).getVisibility());
        // With no number stored for the partner, the call button opens the number dialog.
        click(partnerCard.getDialog().findViewById(R.id.dialog_fragment_other_submit));
        DialogFragment tel = childDialog(home, "RegisterTelNumberDialog");
        ((EditText) tel.getDialog().findViewById(R.id.dialog_register_tel_number_edit_text)).setText("090-1234-5678");
        // Confirming stores the number and dials it without dashes: "090-1234-5678" becomes
        // "tel:09012345678".
        tap(tel, DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09012345678", dial.getDataString());
        // The stored number reaches the server under "tel" on my view of the partner.
        waitFor(() -> post("/profile/list", "session_id", me).getAsJsonObject("partner").has("tel"));
    }

    /**
     * Waits for a fragment under the tag in the host's child manager and returns it as a
     * DialogFragment; a fragment of another type there throws ClassCastException.
     */
    private static DialogFragment childDialog(Fragment host, String tag) {
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
    }
}
