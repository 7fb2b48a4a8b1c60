package jp.garrator.couples.ui.trend;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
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

import jp.garrator.couples.model.ArticleArea;
import jp.garrator.couples.R;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.SplashActivity;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;

import static org.robolectric.Shadows.shadowOf;

/** Drives the trend screens for tests: a logged-in install, deep links, waiting with frames drawn, texts on screen. */
final class TrendScreens {

    private TrendScreens() {
    }

    /** A paired install, its session stored and the pair's profiles fetched, as a login leaves it; returns the session. */
    static String login() {
        CoreTaskStack.install(RuntimeEnvironment.getApplication());
        sResumed.clear();
        sApp = RuntimeEnvironment.getApplication();
        sApp.registerActivityLifecycleCallbacks(RESUMED);
        // Robolectric's clock starts in 1970; a phone's shows today (the once-a-day fetches compare days).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        jp.garrator.couples.testing.WelcomeFlow.freshInstall();
        // a phone that knows where it is (the weather of a user without an area follows the location)
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        String me = StubServerRule.newUser("Aki");
        String partner = StubServerRule.newUser("Ren");
        StubServerRule.pair(partner, me);
        WelcomeFlow.loggedIn(me);
        return me;
    }

    /** A logged-in install started from its launcher: the splash screen, then the main screen and its once-a-day fetches. */
    static MainActivity start() {
        login();
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = open(MainActivity.class);
        until(() -> !ArticleArea.findAll().isEmpty());
        return main;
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

    /** Runs the main looper until the condition holds, drawing the shown screens' frames as a phone does. */
    static void until(BooleanSupplier condition) {
        StubServerRule.waitFor(() -> {
            frame();
            return condition.getAsBoolean();
        });
    }

    static void settle() {
        for (int i = 0; i < 10; i++) {
            frame();
        }
    }

    /**
     * 50 ms of the main looper and one draw of each resumed screen: Robolectric lays views out but draws none, and
     * scrolling views (the category strip's smooth scroll) move only while they are drawn.
     */
    private static void frame() {
        if (sApp != RuntimeEnvironment.getApplication()) {
            sResumed.clear();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (Activity activity : new ArrayList<>(sResumed)) {
            activity.getWindow().getDecorView().draw(new Canvas(CANVAS));
        }
    }

    private static final Bitmap CANVAS = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    /** The resumed screens of this test's application (Robolectric makes one per test). */
    private static final List<Activity> sResumed = new ArrayList<>();
    private static Application sApp;

    private static final Application.ActivityLifecycleCallbacks RESUMED = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            sResumed.add(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            sResumed.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /** The shown texts under the view, depth first. */
    static List<String> texts(View view) {
        return jp.garrator.couples.ui.question.QaScreens.texts(view);
    }

    /** The trend page the user sees, null before the categories arrive. */
    static AbstractTrendPageFragment page(TrendActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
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

    /** The row of the list position (headers counted), scrolled to the top of the list. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the share row with the label (its icon takes the touch). */
    static void tapShare(View sheet, String label) {
        ViewGroup rows = (ViewGroup) sheet.findViewById(R.id.view_share_list_item_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (texts(row).contains(label)) {
                View icon = row.findViewById(R.id.view_share_list_item_image);
                icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                return;
            }
        }
        throw new AssertionError("no share row " + label);
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
