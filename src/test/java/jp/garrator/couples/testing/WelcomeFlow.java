package jp.garrator.couples.testing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.WelcomeSuccessDialog;
import jp.garrator.couples.dialog.PartnerInvitationDialog;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.welcome.WelcomeActivity;
import jp.garrator.couples.ui.welcome.WelcomeFromUrlActivity;
import jp.garrator.couples.ui.welcome.WelcomeInvitePartnerActivity;
import jp.garrator.couples.ui.welcome.WelcomeProfileActivity;
import jp.garrator.couples.util.Utils;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's own welcome screens for tests: signs this install's user up, or pairs it with a partner from
 * the partner's invitation link. Needs {@link StubServerRule} and {@link CoreTaskStack#install} first.
 */
public final class WelcomeFlow {

    private WelcomeFlow() {
    }

    /**
     * A fresh install for a test: Robolectric keeps the app's static caches from test to test, so the cached user
     * of an earlier test, its session id and the cached invitation are dropped. Call before the first screen.
     */
    public static void freshInstall() {
        try {
            Field cached = Myself.class.getDeclaredField("sInstance");
            cached.setAccessible(true);
            cached.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SessionIdHolder.getInstance().clearSessionId();
        PartnerInvitationDialog.clearCache();
    }

    /** The next activity the app started, as its intent; intents for other activities are skipped. */
    public static Intent started(Class<? extends Activity> target) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent() != null ? intent.getComponent() : resolve(intent);
            if (component != null && component.getClassName().equals(target.getName())) {
                return intent;
            }
        }
        throw new AssertionError("No start of " + target.getSimpleName());
    }

    /** Creates and resumes the activity the app started last for the target, as Android would. */
    public static <T extends Activity> ActivityController<T> openController(Class<T> target) {
        return Robolectric.buildActivity(target, started(target)).setup();
    }

    public static <T extends Activity> T open(Class<T> target) {
        return openController(target).get();
    }

    /** The activity that the intent's filter resolves to (the manifest's deep links). */
    public static ComponentName resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** The showing dialog fragment of the tag, once its commit has run. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Taps the view as a person does, a while after the last tap: the app drops a tap within a second of the one
     * before (Utils.isDoubleClickEvent, on the wall clock), so that time is taken as passed. Then lets it run.
     */
    public static void click(View view) {
        try {
            Field last = Utils.class.getDeclaredField("mOldClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        view.performClick();
        waitFor(() -> true);
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of an AlertDialog-based dialog fragment. */
    public static void tap(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        waitFor(() -> true);
    }

    /**
     * Fresh install: walkthrough, Start, the before-start dialog and the first profile with this nickname. Returns
     * the invitation screen that follows.
     */
    public static ActivityController<WelcomeInvitePartnerActivity> signUp(String nickname) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> Myself.find() != null && Myself.find().hasSessionId());
        click(welcome.findViewById(R.id.welcome_first_user_btn));
        DialogFragment before = dialog(welcome, "befor_start_dialog");
        click(before.getView().findViewById(R.id.welcome_dialog_ok_btn));
        WelcomeProfileActivity profile = open(WelcomeProfileActivity.class);
        enterProfile(profile, nickname);
        return openController(WelcomeInvitePartnerActivity.class);
    }

    /** Types the nickname on the first-profile screen and sends it. */
    public static void enterProfile(WelcomeProfileActivity profile, String nickname) {
        ((EditText) profile.findViewById(R.id.welcome_profile_nickname_edit)).setText(nickname);
        click(profile.findViewById(R.id.welcome_profile_next_btn));
        waitFor(() -> nickname.equals(Myself.find().getNickname()) && !Myself.find().isSeenFirstProfile());
    }

    /** The partner's invitation link, as /invites/create hands it out to the partner's device. */
    public static Uri inviteLink(String partnerSessionId) {
        JsonObject invite = StubServerRule.post("/invites/create", "session_id", partnerSessionId);
        return Uri.parse(invite.get("invite_url").getAsString());
    }

    /**
     * Fresh install paired with a new partner: the partner (a second client of the server) invites, this install
     * opens the link, confirms, sees the success dialog and enters its first profile. Returns the partner's
     * session id; the app's next start is MainActivity's.
     */
    public static String pairFromLink(String nickname, String partnerNickname) {
        String partner = StubServerRule.newUser(partnerNickname);
        Intent link = new Intent(Intent.ACTION_VIEW, inviteLink(partner));
        ComponentName target = resolve(link);
        if (target == null || !target.getClassName().equals(WelcomeFromUrlActivity.class.getName())) {
            throw new AssertionError("The invitation link opens " + target);
        }
        WelcomeFromUrlActivity fromUrl = Robolectric.buildActivity(WelcomeFromUrlActivity.class, link).setup().get();
        DialogFragment invite = dialog(fromUrl, "welcome_invite_dialog");
        click(invite.getView().findViewById(R.id.dialog_welcome_invite_button));
        waitFor(() -> fromUrl.getSupportFragmentManager().findFragmentByTag("welcome_invite_dialog") instanceof WelcomeSuccessDialog);
        DialogFragment success = dialog(fromUrl, "welcome_invite_dialog");
        click(success.getView().findViewById(R.id.dialog_welcome_success_button));
        enterProfile(open(WelcomeProfileActivity.class), nickname);
        started(MainActivity.class);
        return partner;
    }

    /** As a login leaves the install: the user saved with its session, then the pair's profiles fetched. */
    public static void loggedIn(String sessionId) {
        Myself.save(Myself.insert(sessionId));
        SessionIdHolder.getInstance().refreshSessionId();
        AtomicBoolean loaded = new AtomicBoolean();
        User.getProfileList(RuntimeEnvironment.getApplication(), users -> loaded.set(true), error -> { });
        waitFor(loaded::get);
    }

    /** The visible fragment of the type, at any depth. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        T found = find(activity.getSupportFragmentManager().getFragments(), type);
        if (found == null) {
            throw new AssertionError(type.getSimpleName() + " is not shown");
        }
        return found;
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments != null ? fragments : Collections.<Fragment>emptyList()) {
            if (fragment != null && fragment.isVisible()) {
                T found = type.isInstance(fragment) ? type.cast(fragment)
                        : find(fragment.getChildFragmentManager().getFragments(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
