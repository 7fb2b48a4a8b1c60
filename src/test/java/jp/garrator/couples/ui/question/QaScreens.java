package jp.garrator.couples.ui.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** Drives the Q&A and note screens for tests: a paired install, its main screen, child screens, texts. */
public final class QaScreens {

    private static final Map<Activity, Intent> sStarted = new HashMap<>();

    private QaScreens() {
    }

    /** This install paired with a new partner through the welcome screens; returns the partner's session id. */
    public static String paired() {
        CoreTaskStack.install(RuntimeEnvironment.getApplication());
        WelcomeFlow.freshInstall();
        return WelcomeFlow.pairFromLink("Me", "Partner");
    }

    /** The main screen the app opens after pairing, on its HOME tab. */
    public static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        settle();
        return main;
    }

    /** The fragment of the type, visible, at any depth. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        T found = find(activity.getSupportFragmentManager().getFragments(), type);
        if (found == null) {
            throw new AssertionError(type.getSimpleName() + " is not shown");
        }
        return found;
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments != null ? fragments : Collections.<Fragment>emptyList()) {
            if (fragment != null && fragment.isAdded()) {
                T found = type.isInstance(fragment) ? type.cast(fragment)
                        : find(fragment.getChildFragmentManager().getFragments(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity that the parent started for a result last, created and resumed. */
    public static <T extends Activity> T child(Activity parent, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        if (started == null || !type.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("No start of " + type.getSimpleName() + " for a result: "
                    + (started == null ? null : started.intent));
        }
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        sStarted.put(activity, started.intent);
        settle();
        return activity;
    }

    /** Hands the finished child's result to the parent. */
    public static void finished(Activity parent, Activity child) {
        until(child::isFinishing);
        shadowOf(parent).receiveResult(sStarted.remove(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** Leaves the child with back, as the user does, and hands its result to the parent. */
    public static void back(Activity parent, Activity child) {
        child.onBackPressed();
        finished(parent, child);
    }

    /** Runs the main looper (and its delayed posts) until the condition holds. */
    public static void until(java.util.function.BooleanSupplier condition) {
        StubServerRule.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Taps the view as a person does (WelcomeFlow.click) and lets what it started run. */
    public static void tap(View view) {
        WelcomeFlow.click(view);
        settle();
    }

    /** Taps the row of the list at the position (header rows count), a while after the last tap. */
    public static void tapRow(android.widget.AbsListView list, int position) {
        longAfterTheLastTap();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        settle();
    }

    private static void longAfterTheLastTap() {
        try {
            java.lang.reflect.Field last = jp.garrator.couples.util.Utils.class.getDeclaredField("mOldClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void settle() {
        StubServerRule.waitFor(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The shown texts under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
