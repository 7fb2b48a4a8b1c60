/*
 * Checks the rules under the welcome and invitation jobs: how often invitation prompts may show,
 * when an invitation's expiry still counts, where invitation links lead, and how the first profile
 * and the invitation screen react to the pair's state. Each test starts from a fresh install with
 * the task stack installed; the link tests build WelcomeFromUrlActivity from an ACTION_VIEW intent
 * on the server rule's URL.
 */
package jp.garrator.couples.ui.welcome;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.PartnerInvitationHelper.CoupleInvitationKey;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.PartnerInvitationActivity;
import jp.garrator.couples.ui.SplashActivity;

import static jp.garrator.couples.helper.PartnerInvitationHelper.hasCoupleInvitationLimit;
import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static jp.garrator.couples.testing.WelcomeFlow.click;
import static jp.garrator.couples.testing.WelcomeFlow.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules and error paths the welcome and invitation jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeRulesTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Application used as the context for the helpers' shared preferences; set before each test.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        CoreTaskStack.install(mApp);
        WelcomeFlow.freshInstall();
    }

    @Test
    public void invitationPromptsAreRationed() {
        // A first-only key shows once; the shared counter lets one of three other prompts through, twice per key.
        assertTrue(hasCoupleInvitationLimit(mApp, CoupleInvitationKey.SP_KEY_QA_INVITATION));
        // A second call on the same first-only key is refused.
        assertFalse(hasCoupleInvitationLimit(mApp, CoupleInvitationKey.SP_KEY_QA_INVITATION));
        // Seven calls on the album key; the expected pattern lets the first and fourth through and
        // refuses every one after, so this key gets two passes.
        boolean[] album = new boolean[7];
        for (int i = 0; i < album.length; i++) {
            album[i] = hasCoupleInvitationLimit(mApp, CoupleInvitationKey.SP_KEY_ALBUM_CREATE_INVITATION);
        }
        // Arrays.toString gives the "[a, b, ...]" form, so one string compare checks all seven
        // results and their order.
        assertEquals("[true, false, false, true, false, false, false]", java.util.Arrays.toString(album));
        // After a login, the first-only prompt is used up without showing.
        SharedPreferencesHelper.save(mApp, PartnerInvitationHelper.SP_KEY_PARTNERINVITATION_FROM_LOGIN, true);
        // With the login flag set, the tutorial key is refused from its first call, and stays
        // refused on the second.
        assertFalse(hasCoupleInvitationLimit(mApp, CoupleInvitationKey.SP_KEY_TUTORIAL_INVITATION));
        assertFalse(hasCoupleInvitationLimit(mApp, CoupleInvitationKey.SP_KEY_TUTORIAL_INVITATION));
    }

    @Test
    public void invitationExpiryCountsOnlyWhileInTheFuture() {
        // A fresh install has stored no expiry, so none counts.
        assertFalse(PartnerInvitationHelper.hasPartnerExpirationDate(mApp));
        // An expiry 60000 ms ahead counts; one set 1 ms in the past no longer does, so only a
        // future time counts.
        PartnerInvitationHelper.setPartnerExpirationDate(mApp, System.currentTimeMillis() + 60000);
        assertTrue(PartnerInvitationHelper.hasPartnerExpirationDate(mApp));
        PartnerInvitationHelper.setPartnerExpirationDate(mApp, System.currentTimeMillis() - 1);
        assertFalse(PartnerInvitationHelper.hasPartnerExpirationDate(mApp));
    }

    @Test
    public void linkWithoutCodeOrNicknameGoesToTheStart() {
        // A link to the invite path with no query at all.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(StubServerRule.url() + "invite"));
        // The intent must resolve to WelcomeFromUrlActivity even without a query.
        assertEquals(WelcomeFromUrlActivity.class.getName(), WelcomeFlow.resolve(link).getClassName());
        WelcomeFromUrlActivity fromUrl = Robolectric.buildActivity(WelcomeFromUrlActivity.class, link).setup().get();
        // With neither code nor nickname, the activity finishes during setup and starts the splash
        // screen.
        assertTrue(fromUrl.isFinishing());
        WelcomeFlow.started(SplashActivity.class);
    }

    @Test
    public void invitationLinkNamesThePartnerItCarries() {
        // A nickname with a percent sign, as the server encodes it; a link with no nickname names no one.
        assertEquals("Ben100% invites you to Couples", invitedBy("code=123456&nickname=Ben100%25"));
        // With no nickname parameter, the title falls back to the generic partner wording.
        assertEquals("Your partner invites you to Couples", invitedBy("code=123456"));
    }

    /**
     * Builds the link activity from the given query and returns the title text of its invite
     * dialog; the %25 in a query is decoded, so "Ben100%25" shows as "Ben100%".
     */
    private String invitedBy(String query) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(StubServerRule.url() + "invite?" + query));
        WelcomeFromUrlActivity fromUrl = Robolectric.buildActivity(WelcomeFromUrlActivity.class, link).setup().get();
        return ((android.widget.TextView) dialog(fromUrl, "welcome_invite_dialog").getView()
                .findViewById(R.id.dialog_welcome_invite_title)).getText().toString();
    }

    @Test
    public void firstProfileNeedsANicknameAndResumesAfterARestart() {
        // A user with an empty nickname is created on the server and saved as the local self, so
        // the profile screen has one to fill in.
        Myself.save(Myself.insert(StubServerRule.newUser("")));
        WelcomeProfileActivity profile = Robolectric.buildActivity(WelcomeProfileActivity.class).setup().get();
        // Until it is sent, the start goes back to this screen.
        assertTrue(Myself.find().isSeenFirstProfile());
        Robolectric.buildActivity(SplashActivity.class).setup();
        WelcomeFlow.started(WelcomeProfileActivity.class);
        ((EditText) profile.findViewById(R.id.welcome_profile_nickname_edit)).setText("  ");
        // Two spaces count as no nickname: the next button shows an OK alert instead of moving on.
        click(profile.findViewById(R.id.welcome_profile_next_btn));
        assertNotNull(dialog(profile, "text_ok_alert_dialog"));

        // Opened by the start without an extra: with no partner, the invitation comes next.
        WelcomeFlow.enterProfile(profile, "Aki");
        // With no partner, entering a nickname leads on to the partner invitation.
        WelcomeFlow.started(WelcomeInvitePartnerActivity.class);
    }

    @Test
    public void invitationOpensOnTheStateOfThePair() {
        // Sign-up leaves a user with no partner, the state the unapproved invitation needs.
        WelcomeFlow.signUp("Aki");
        PartnerInvitationActivity unapproved = Robolectric.buildActivity(PartnerInvitationActivity.class,
                PartnerInvitationActivity.createIntentInvitationUnapproved(mApp)).setup().get();
        // The re-invite button on the unapproved dialog opens the invitation dialog.
        click(dialog(unapproved, "PARTNER_INVITATION_UNAPPROVED_DIALOG_TAG").getView().findViewById(R.id.partner_re_invite));
        assertNotNull(dialog(unapproved, "PARTNER_INVITATION_DIALOG_TAG"));

        // Once paired, the invitation screen closes at once.
        String code = WelcomeFlow.inviteLink(Myself.find().getSessionId()).getQueryParameter("code");
        // A second user joins with the code from the invite link, as the partner would.
        StubServerRule.post("/v4/couples/create", "session_id", StubServerRule.newUser("Ben"), "invite_code", code);
        // Fetching the profile list, with both callbacks ignored, refreshes the local self so
        // hasPartner can turn true.
        jp.garrator.couples.model.User.getProfileList(mApp, r -> { }, e -> { });
        waitFor(() -> Myself.find().hasPartner());
        // A new invitation screen finishes during setup once a partner exists.
        assertTrue(Robolectric.buildActivity(PartnerInvitationActivity.class).setup().get().isFinishing());
    }

    @Test
    public void invalidInvitationCodeLeadsBackToTheStart() {
        // The server is expected to refuse this link's code: the invite button leads to an OK
        // alert, and dismissing it finishes the screen and returns to the welcome screen with no
        // partner.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(StubServerRule.url() + "invite?code=000000&nickname=Ben"));
        WelcomeFromUrlActivity fromUrl = Robolectric.buildActivity(WelcomeFromUrlActivity.class, link).setup().get();
        click(dialog(fromUrl, "welcome_invite_dialog").getView().findViewById(R.id.dialog_welcome_invite_button));
        WelcomeFlow.tap(dialog(fromUrl, "text_ok_alert_dialog"), android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(fromUrl.isFinishing());
        WelcomeFlow.started(WelcomeActivity.class);
        assertFalse(Myself.find().hasPartner());
    }
}
