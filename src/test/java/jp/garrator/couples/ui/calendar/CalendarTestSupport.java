package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsListView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.util.CouplesError;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the calendar part's tests: a phone in Japan (device zone Asia/Tokyo, Joda's default zone UTC, as the
 * app's date code assumes), a user paired through the app's welcome screens, and view lookups.
 */
public final class CalendarTestSupport extends ExternalResource {

    private static final Map<Activity, Intent> sStarted = new HashMap<>();
    private static final List<ActivityController<?>> sControllers = new ArrayList<>();

    private static final long CLICK_GUARD_MS = 1100;

    private TimeZone mTimeZone;
    private DateTimeZone mJodaZone;

    @Override
    protected void before() {
        mTimeZone = TimeZone.getDefault();
        mJodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    /** Creates and resumes the activity as Android does; the test's activities are destroyed after it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sControllers.add(controller);
        return controller.get();
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    @Override
    protected void after() {
        // Closing the screens ends their image loads, which would otherwise call back into the next test.
        for (int i = sControllers.size() - 1; i >= 0; i--) {
            try {
                sControllers.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished and destroyed by the app
            }
        }
        sControllers.clear();
        sStarted.clear();
        TimeZone.setDefault(mTimeZone);
        DateTimeZone.setDefault(mJodaZone);
    }

    /** This install signed up and paired with a new partner; returns the partner's session id. */
    public static String pairedUser() {
        CoreTaskStack.install(RuntimeEnvironment.getApplication());
        WelcomeFlow.freshInstall();
        return WelcomeFlow.pairFromLink("Me", "Partner");
    }

    /** Today in Japan. */
    public static LocalDate today() {
        return new DateTime(DateTimeZone.forID("Asia/Tokyo")).toLocalDate();
    }

    /** The ISO text of the hour of the day in Japan, as the app sends it. */
    public static String at(LocalDate day, int hour) {
        return day.toString() + "T" + (hour < 10 ? "0" : "") + hour + ":00:00.000+09:00";
    }

    /** Creates an event as the partner (another client of the server); returns its id. */
    public static long partnerEvent(String partner, String... keyValues) {
        String[] pairs = new String[keyValues.length + 2];
        pairs[0] = "session_id";
        pairs[1] = partner;
        System.arraycopy(keyValues, 0, pairs, 2, keyValues.length);
        return StubServerRule.post("/events/create", pairs).getAsJsonArray("data").get(0).getAsJsonObject()
                .get("event_id").getAsLong();
    }

    /** The activity that the parent started for a result last, created and resumed. */
    public static <T extends Activity> T child(Activity parent, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        if (started == null || !type.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("No start of " + type.getSimpleName() + " for a result");
        }
        T activity = open(type, started.intent);
        sStarted.put(activity, started.intent);
        return activity;
    }

    /** Leaves the child with back, as the user does, and hands its result to the parent. */
    public static void back(Activity parent, Activity child) {
        child.onBackPressed();
        finished(parent, child);
    }

    /** Hands the finished child's result to the parent. */
    public static void finished(Activity parent, Activity child) {
        StubServerRule.waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(sStarted.remove(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        StubServerRule.waitFor(() -> true);
    }

    /** Clicks a view that guards against a double tap (Utils.isDoubleClickEvent), once that guard has passed. */
    public static void guardedClick(View view) {
        try {
            Thread.sleep(CLICK_GUARD_MS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        StubServerRule.waitFor(() -> true);
    }

    /** Picks an item of the activity's options menu that guards against a double tap, once that guard has passed. */
    public static void guardedMenu(Activity activity, int itemId) {
        try {
            Thread.sleep(CLICK_GUARD_MS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity).clickMenuItem(itemId);
        StubServerRule.waitFor(() -> true);
    }

    /** Clicks the list's row at the position. */
    public static void clickRow(AbsListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        StubServerRule.waitFor(() -> true);
    }

    /** The partner's copy of the event with the title, from the server. */
    public static JsonObject partnerEvent(String partner, String title) {
        for (JsonElement e : StubServerRule.post("/events/list", "session_id", partner).getAsJsonArray("data")) {
            if (title.equals(e.getAsJsonObject().get("event_title").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("The partner has no " + title);
    }

    /** Lets the main looper run the frames posted for later (menus rebuilt, animations). */
    public static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The fragment of the tag, wherever it is in the activity's nested fragments, once it shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T nested(FragmentActivity activity, String tag) {
        StubServerRule.waitFor(() -> find(activity.getSupportFragmentManager(), tag) != null);
        return (T) find(activity.getSupportFragmentManager(), tag);
    }

    /** The fragment of the type, wherever it is in the activity's nested fragments, once it is there. */
    public static Fragment nestedOfType(FragmentActivity activity, Class<?> type) {
        StubServerRule.waitFor(() -> findType(activity.getSupportFragmentManager(), type) != null);
        return findType(activity.getSupportFragmentManager(), type);
    }

    private static Fragment findType(FragmentManager manager, Class<?> type) {
        List<Fragment> fragments = manager.getFragments();
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (type.isInstance(f)) {
                return f;
            }
            Fragment found = f == null ? null : findType(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The fragment of the tag in the activity's nested fragments, or null. */
    public static Fragment nestedOrNull(FragmentActivity activity, String tag) {
        return find(activity.getSupportFragmentManager(), tag);
    }

    private static Fragment find(FragmentManager manager, String tag) {
        if (manager.findFragmentByTag(tag) != null) {
            return manager.findFragmentByTag(tag);
        }
        List<Fragment> fragments = manager.getFragments();
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            Fragment found = f == null ? null : find(f.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of the activity's fragment of the type that the user sees (a pager's current page). */
    public static View fragmentView(FragmentActivity activity, Class<?> type) {
        frames();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getUserVisibleHint() && f.getView() != null && f.getView().getWidth() > 0) {
                return f.getView();
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    /** Brings the server's events to the device as the app's screens do before they list them (Event.getEvents). */
    public static void syncEvents() {
        final boolean[] done = {false};
        Event.getEvents(new RequestHelper.OnFinishListener() {
            @Override
            public void onFinishPart(Object data) {
            }

            @Override
            public void onFinish() {
                done[0] = true;
            }

            @Override
            public void error(CouplesError couplesError) {
                throw new AssertionError(couplesError);
            }
        });
        StubServerRule.waitFor(() -> done[0]);
    }

    /** The shown view under root whose tag equals the tag. */
    public static View withTag(View root, Object tag) {
        if (tag.equals(root.getTag()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withTag(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of every row of the list, laid out or not; none while the list has no adapter yet. */
    public static List<String> rows(AbsListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            row.measure(0, 0);
            collect(row, texts);
        }
        return texts;
    }

    /** The texts of the shown text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
