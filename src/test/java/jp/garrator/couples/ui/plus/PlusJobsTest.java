/*
 * Checks the Plus membership screens under Robolectric: the sign-up page and purchase for a
 * non-member, the member menu, the pairing prompt for a member with no partner, and the
 * member-only chat backgrounds. A last test checks that a purchase signed with a foreign key
 * grants nothing. Membership is set directly on the server through setPlusMember, and most steps
 * use waitFor because pages and dialogs appear only after server or billing replies. Navigation
 * and pairing helpers come from SettingsTestSupport by static import. Results are read from the
 * screen, from toasts, from started activities and from the server's status.
 */
package jp.garrator.couples.ui.plus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.garrator.couples.R;
import jp.garrator.couples.billing.IabHelper;
import com.android.vending.billing.InAppBillingService;
import java.security.KeyPairGenerator;
import jp.garrator.couples.dialog.AccountRegistrationDialog;
import jp.garrator.couples.dialog.ChatBackgroundPlusMemberPromotionDialog;
import jp.garrator.couples.dialog.PartnerPlusMemberPromotionDialog;
import jp.garrator.couples.dialog.PlusMemberPromotionDialog;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.ChatBackgroundImage;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.ErrorDialogActivity;
import jp.garrator.couples.ui.PartnerInvitationActivity;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.ui.other.OtherFragment;
import jp.garrator.couples.ui.settings.SettingsTestSupport;
import jp.garrator.couples.ui.talk.BackgroundImageActivity;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.testing.WelcomeFlow.started;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.child;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.finished;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.otherTab;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.paired;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.serverSettings;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.tapMenu;
import static jp.garrator.couples.ui.settings.SettingsTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Plus membership jobs: sign-up page against the unpaid billing stand-in, member menu, pairing prompt, upsells. */
@RunWith(RobolectricTestRunner.class)
public class PlusJobsTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();
    @Rule
    public SettingsTestSupport mSupport = new SettingsTestSupport();

    /** The plus menu from the OTHER tab, once its page (member menu or sign-up) is in. */
    private static PlusMenuActivity plusMenu() {
        // The plus menu opens as its own activity. waitFor holds until one of its fragments has a
        // view, because which page shows depends on membership.
        tapMenu(otherTab(), OtherFragment.GridMenuType.PLUSMEMBER);
        PlusMenuActivity plus = WelcomeFlow.open(PlusMenuActivity.class);
        waitFor(() -> shown(plus) != null);
        return plus;
    }

    /**
     * Returns the first fragment with a created view, or null when none has one yet; null entries
     * in getFragments are skipped.
     */
    private static Fragment shown(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        // Waits until a fragment of the type is attached, then returns the first one; the
        // unchecked cast holds because the filter keeps only instances of type.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return (T) activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    /** A tap after the app's double-tap guard (one second) has passed. */
    private static void tapLater(View view) {
        try {
            // 1100 ms is a little past the one-second guard, so the click is not dropped as a
            // repeat of an earlier tap.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of tapping early.
            throw new AssertionError(e);
        }
        view.performClick();
        waitFor(() -> true);
    }

    private static void setPlusMember(boolean member) {
        // Membership is set on the server for the current user's session, found through Myself.
        StubServerRule.server().setPlusMember(Myself.find().getSessionId(), member);
    }

    @Test
    public void nonMemberSeesThePriceAndThePurchaseEndsUnpaid() {
        paired();
        PlusMenuActivity plus = plusMenu();
        // Without membership, the landing page PlusMenuLPFragment is shown.
        assertTrue(shown(plus) instanceof PlusMenuLPFragment);
        TextView fee = (TextView) plus.findViewById(R.id.fragment_plus_menu_lp_monthly_fee);
        // The fee text fills in after the price arrives and must read "(monthly ...)" with any
        // price inside.
        waitFor(() -> fee.getText().length() > 0);
        assertTrue(fee.getText().toString().matches("\\(monthly .+\\)"));

        // not registered yet: mail and password first, then the store's purchase
        tapLater(plus.findViewById(R.id.fragment_plus_menu_lp_submit_container));
        // For a user without mail and password, the submit tap opens AccountRegistrationDialog
        // before any purchase.
        AccountRegistrationDialog register = find(plus, AccountRegistrationDialog.class);
        ((EditText) register.getView().findViewById(R.id.dialog_account_registration_mail_address)).setText("aki@example.com");
        ((EditText) register.getView().findViewById(R.id.dialog_account_registration_password)).setText("secret");
        tapLater(register.getView().findViewById(R.id.dialog_account_registration_register));
        // Registering moves on to the purchase, which ends unpaid here; the toast carries the
        // error code the billing helper reported.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Google Play reported an error (1)", ShadowToast.getTextOfLatestToast());

        // The failed purchase leaves the sign-up page open.
        assertFalse(plus.isFinishing());
        // App.getStatus reloads the status with no-op callbacks; the wait then requires the local
        // member flag to be off.
        App.getStatus(plus, status -> { }, error -> { });
        waitFor(() -> !App.find().isPlusMember());
        // The server also still reports is_plus_member as 0.
        assertEquals(0, StubServerRule.post("/apps/get_status", "session_id", Myself.find().getSessionId()).get("is_plus_member").getAsInt());
    }

    @Test
    public void memberSeesTheMemberMenuAndItsPages() {
        paired();
        setPlusMember(true);
        PlusMenuActivity plus = plusMenu();
        // A member gets PlusMenuFragment instead of the landing page.
        assertTrue(shown(plus) instanceof PlusMenuFragment);
        // The expected list holds the back label, the title and the six grid labels, in the order
        // texts reads them from the window.
        assertEquals(java.util.Arrays.asList("‹ Back", "Couples Plus", "Export memories", "Backup", "Remote wipe",
                "Premium contents", "Premium tickets", "Settings"), texts(plus.getWindow().getDecorView()));
        // Grid cells 3 and 1 each start WebActivity, and the url extra of the started intent is
        // compared with the matching WebActivity.Urls entry.
        plus.findViewById(R.id.fragment_plus_menu_grid_3).performClick();
        assertEquals(WebActivity.Urls.REMOTE_WIPE.getUrl(), started(WebActivity.class).getStringExtra("url"));
        plus.findViewById(R.id.fragment_plus_menu_grid_1).performClick();
        assertEquals(WebActivity.Urls.EXPORT_MEMORIES.getUrl(), started(WebActivity.class).getStringExtra("url"));
    }

    @Test
    public void memberWithoutPartnerIsAskedToPairFirst() {
        // signUp makes a user with no partner, unlike paired.
        WelcomeFlow.signUp("Aki");
        setPlusMember(true);
        PlusMenuActivity plus = plusMenu();
        // For a member without a partner, grid cell 1 opens PlusRecommendedActivity instead of the
        // export page.
        plus.findViewById(R.id.fragment_plus_menu_grid_1).performClick();
        PlusRecommendedActivity prompt = child(plus, PlusRecommendedActivity.class);
        PartnerPlusMemberPromotionDialog dialog = find(prompt, PartnerPlusMemberPromotionDialog.class);
        TextView title = (TextView) dialog.getView().findViewById(R.id.dialog_partner_plus_member_promotion_title);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Pair with your partner first to use this.", title.getText().toString());
        // The invite button closes the prompt and starts PartnerInvitationActivity.
        dialog.getView().findViewById(R.id.dialog_partner_plus_member_promotion_invite).performClick();
        finished(plus, prompt);
        started(PartnerInvitationActivity.class);
    }

    /** Taps the chat background that only Plus members may use. */
    private static BackgroundImageActivity tapPlusBackground() {
        // The background screen is built directly rather than reached through the menus.
        BackgroundImageActivity backgrounds = Robolectric.buildActivity(BackgroundImageActivity.class).setup().get();
        AdapterView<?> grid = (AdapterView<?>) backgrounds.findViewById(R.id.activity_chat_background_image_grid_view);
        // The grid fills from a reply, so the position is looked up again once an item is present.
        waitFor(() -> plusImage(grid) >= 0);
        int position = plusImage(grid);
        // performItemClick gets the row's view, with the position passed as both position and id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        waitFor(() -> true);
        return backgrounds;
    }

    /**
     * Returns the first ChatBackgroundImage whose incentive is "plus_member", or -1 while none is
     * loaded, which the waitFor above treats as not ready.
     */
    private static int plusImage(AdapterView<?> grid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof ChatBackgroundImage && "plus_member".equals(((ChatBackgroundImage) item).getIncentiveTo())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void gatedBackgroundOffersPlusToANonMember() {
        paired();
        // otherTab is called only for its effects, and its return value is unused.
        otherTab();
        BackgroundImageActivity backgrounds = tapPlusBackground();
        PlusMemberPromotionDialog offer = find(backgrounds, PlusMemberPromotionDialog.class);
        // The offer's monthly fee button starts PlusMenuActivity.
        offer.getView().findViewById(R.id.dialog_plus_member_promotion_monthly_fee).performClick();
        started(PlusMenuActivity.class);
    }

    @Test
    public void gatedPairBackgroundAsksAMemberAboutTheNonMemberPartner() {
        paired();
        setPlusMember(true);
        otherTab();
        BackgroundImageActivity backgrounds = tapPlusBackground();
        ChatBackgroundPlusMemberPromotionDialog partner = find(backgrounds, ChatBackgroundPlusMemberPromotionDialog.class);
        TextView title = (TextView) partner.getView().findViewById(R.id.dialog_chat_background_plus_member_promotion_title_container);
        waitFor(() -> title.getText().length() > 0);
        // The member picks a pair image while the partner is not a member, so the dialog names the
        // partner.
        assertEquals("Ben-san is not a Plus member yet. Pair images can be used when you both are members.", title.getText().toString());
        partner.getView().findViewById(R.id.dialog_chat_background_plus_member_promotion_yes).performClick();
        // Choosing yes still sets the background, checked by the server's setting ending with the
        // chosen image's file name.
        waitFor(() -> serverSettings().get("chat_background_image_url").getAsString().endsWith("F8BBD0_720x1280.png"));
    }

    @Test
    public void aPaidStoreAloneMakesNoMember() throws Exception {
        // Set paid by a test: the purchase is signed with a key that isn't the app's.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit RSA key pair is made, and its private key signs the test purchase, so
        // the signature does not match the app's public key.
        generator.initialize(1024);
        // setPaidForTest makes the billing service report an owned monthly subscription signed
        // with that key.
        InAppBillingService.setPaidForTest(generator.generateKeyPair().getPrivate(), IabHelper.ITEM_TYPE_SUBS,
                "jp.garrator.couples.v2.plus_member.1month");
        paired();
        PlusMenuActivity plus = plusMenu();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Loading the page queries the store, the signature check fails, and the toast shows
        // IABHELPER_VERIFICATION_FAILED.
        assertEquals("Google Play reported an error (" + IabHelper.IABHELPER_VERIFICATION_FAILED + ")", ShadowToast.getTextOfLatestToast());
        // After the failed query no price is shown.
        assertEquals("", ((TextView) plus.findViewById(R.id.fragment_plus_menu_lp_monthly_fee)).getText().toString());

        // the store says "already owned"; the server takes no unverified receipt
        tapLater(plus.findViewById(R.id.fragment_plus_menu_lp_submit_container));
        AccountRegistrationDialog register = find(plus, AccountRegistrationDialog.class);
        ((EditText) register.getView().findViewById(R.id.dialog_account_registration_mail_address)).setText("aki@example.com");
        ((EditText) register.getView().findViewById(R.id.dialog_account_registration_password)).setText("secret");
        tapLater(register.getView().findViewById(R.id.dialog_account_registration_register));
        // getNextStartedActivity consumes each started intent, so the class names of all of them
        // are gathered into a set across polls until ErrorDialogActivity is among them.
        java.util.Set<String> opened = new java.util.HashSet<>();
        waitFor(() -> {
            for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf(plus.getApplication()).getNextStartedActivity()) != null; ) {
                opened.add(i.getComponent().getClassName());
            }
            return opened.contains(ErrorDialogActivity.class.getName());
        });
        // The progress bar is hidden again, and the page stays open.
        assertEquals(View.GONE, plus.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(plus.isFinishing());
        // The server still reports no membership, since it takes no receipt that fails
        // verification.
        assertEquals(0, StubServerRule.post("/apps/get_status", "session_id", Myself.find().getSessionId()).get("is_plus_member").getAsInt());
    }
}
