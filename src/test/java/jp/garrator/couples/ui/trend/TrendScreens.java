package jp.garrator.couples.ui.trend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.garrator.couples.model.Myself;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;

import static org.robolectric.Shadows.shadowOf;

/** Drives the trend screens for tests: a logged-in install, deep links, waiting with frames drawn, texts on screen. */
final class TrendScreens {

    private TrendScreens() {
    }

    /** A logged-in install, its session stored as the app stores it after the welcome screens. */
    static String login() {
        CoreTaskStack.install(RuntimeEnvironment.getApplication());
        String session = StubServerRule.newUser("Aki");
        Myself.save(Myself.insert(session));
        return session;
    }

    /** The activity the app's manifest opens the deep link with, created from that intent. */
    static <T extends Activity> ActivityController<T> openLink(Class<T> target, String uri) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ComponentName resolved = jp.garrator.couples.testing.WelcomeFlow.resolve(link);
        if (resolved == null || !resolved.getClassName().equals(target.getName())) {
            throw new AssertionError(uri + " opens " + resolved);
        }
        return Robolectric.buildActivity(target, link).setup();
    }

    /** The next activity the app started for the target, created and resumed. */
    static <T extends Activity> T open(Class<T> target) {
        return Robolectric.buildActivity(target, started(target)).setup().get();
    }

    static Intent started(Class<? extends Activity> target) {
        return jp.garrator.couples.testing.WelcomeFlow.started(target);
    }

    /** Runs the main looper, frames included, until the condition holds. */
    static void until(BooleanSupplier condition) {
        StubServerRule.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The shown texts under the view, depth first. */
    static List<String> texts(View view) {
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

    /** The trend page the user sees, null before the categories arrive. */
    static AbstractTrendPageFragment page(TrendActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AbstractTrendPageFragment && f.getView() != null
                    && activity.isCurrentArticleCategory(((AbstractTrendPageFragment) f).getCategoryId())) {
                return (AbstractTrendPageFragment) f;
            }
        }
        return null;
    }

    /** Scrolls the list to its last row, as a fling to the end does. */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        settle();
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
