package jp.garrator.couples.ui.settings;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.garrator.couples.R;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.other.OtherFragment;

import static jp.garrator.couples.testing.StubServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the settings and plus tests: a phone in Japan (the device zone decides the settings list), the Play
 * billing stand-in bound as the Play Store would be, a user through the app's welcome screens, and the OTHER tab.
 */
public final class SettingsTestSupport extends ExternalResource {

    private static final Map<Activity, Intent> sStarted = new HashMap<>();
    private TimeZone mTimeZone;

    @Override
    protected void before() {
        mTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
        CoreTaskStack.install(app);
        WelcomeFlow.freshInstall();
    }

    @Override
    protected void after() {
        TimeZone.setDefault(mTimeZone);
        InAppBillingService.resetForTest();
    }

    /** This install paired with a new partner "Ben" through the app's link flow; returns the partner's session. */
    public static String paired() {
        return WelcomeFlow.pairFromLink("Aki", "Ben");
    }

    /** The app's start after pairing: MainActivity on its OTHER tab, with the app status loaded. */
    public static OtherFragment otherTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.pageChange(ActionBarTabItem.OTHER.getId());
        waitFor(() -> App.find() != null && other(main) != null && other(main).getView() != null);
        return other(main);
    }

    private static OtherFragment other(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof OtherFragment) {
                return (OtherFragment) f;
            }
        }
        return null;
    }

    /** Taps the grid entry of the OTHER tab. */
    public static void tapMenu(OtherFragment other, OtherFragment.GridMenuType type) {
        GridView grid = (GridView) other.getView().findViewById(R.id.fragment_menu_grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) == type) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(type + " is not in the grid");
    }

    /** The settings list, opened from the OTHER tab. */
    public static ListView settingsList() {
        tapMenu(otherTab(), OtherFragment.GridMenuType.SETTING);
        FragmentActivity settings = WelcomeFlow.open(jp.garrator.couples.ui.other.MenuItemActivity.class);
        ListView list = list(settings);
        // the account badge shows once the registration state has come back
        waitFor(() -> row(list, Settings.ACCOUNT.getPosition(settings)).findViewById(R.id.setting_account).getVisibility() == View.VISIBLE);
        // and the switches once the user's settings have
        StubServerRule.waitUntilIdle();
        return list;
    }

    /** The list of the activity's list fragment. */
    public static ListView list(FragmentActivity activity) {
        waitFor(() -> true);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ListFragment && f.getView() != null) {
                return ((ListFragment) f).getListView();
            }
        }
        throw new AssertionError("no list in " + activity);
    }

    /** The row at the position as the adapter binds it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static String rowText(ListView list, int position) {
        return String.join("|", texts(row(list, position)));
    }

    /** Taps the row (a checkable row flips first, as on a phone). */
    public static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        waitFor(() -> true);
    }

    /** The activity the parent started for a result last, created and resumed. */
    public static <T extends Activity> T child(Activity parent, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        if (started == null || !type.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("No start of " + type.getSimpleName() + " for a result");
        }
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        sStarted.put(activity, started.intent);
        return activity;
    }

    /** Hands the finished child's result to the parent. */
    public static void finished(Activity parent, Activity child) {
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(sStarted.remove(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        waitFor(() -> true);
    }

    /** This install's settings as the server keeps them. */
    public static JsonObject serverSettings() {
        return StubServerRule.post("/settings/list", "session_id", Myself.find().getSessionId());
    }

    /** The texts of the shown text views under root, in layout order. */
    public static List<String> texts(View root) {
        return jp.garrator.couples.ui.calendar.CalendarTestSupport.texts(root);
    }

    /** The sound pool the sound screen previews with. */
    public static android.media.SoundPool soundPool(FragmentActivity sound) {
        try {
            java.lang.reflect.Field pool = SoundSettingFragment.class.getDeclaredField("mSoundPool");
            pool.setAccessible(true);
            return (android.media.SoundPool) pool.get(sound.getSupportFragmentManager().getFragments().get(0));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
