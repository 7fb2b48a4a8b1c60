package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.joda.time.DateTimeZone;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the calendar part's tests: a phone in Japan (device zone Asia/Tokyo, Joda's default zone UTC, as the
 * app's date code assumes), a user paired through the app's welcome screens, and view lookups.
 */
public final class CalendarTestSupport extends ExternalResource {

    private static final Map<Activity, android.content.Intent> sStarted = new HashMap<>();

    private TimeZone mTimeZone;
    private DateTimeZone mJodaZone;

    @Override
    protected void before() {
        mTimeZone = TimeZone.getDefault();
        mJodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @Override
    protected void after() {
        TimeZone.setDefault(mTimeZone);
        DateTimeZone.setDefault(mJodaZone);
    }

    /** This install signed up and paired with a new partner; returns the partner's session id. */
    public static String pairedUser() {
        CoreTaskStack.install(RuntimeEnvironment.getApplication());
        WelcomeFlow.freshInstall();
        return WelcomeFlow.pairFromLink("Me", "Partner");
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
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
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

    /** Clicks the list's row at the position. */
    public static void clickRow(AbsListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        StubServerRule.waitFor(() -> true);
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

    /** The texts of the shown text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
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
