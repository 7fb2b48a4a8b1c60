/*
 * Shows one event or anniversary in a detail fragment, choosing the fragment type from the event's
 * isMemorial flag. There are two ways in. createIntent puts extras that handleIntent reads
 * straight from local storage. An ACTION_VIEW link carries query parameters instead: an event_id
 * of "0" means one occurrence of a recurring event, found locally by recurring id and original
 * start. Any other id is first requested through Event.getOneEvent and then looked up locally.
 * When a lookup returns no event the activity shows a toast and finishes, and back presses go to
 * an attached AnniversaryDetailFragment first.
 */
package jp.garrator.couples.ui.history;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.calendar.EventEditActivity;
import jp.garrator.couples.ui.history.anniversary.AnniversaryDetailFragment;
import jp.garrator.couples.util.CouplesError;

/**
 * Event(予定/記念日)詳細Activity.
 */
public class EventDetailActivity extends BaseActivity {

    /**
     * The event_id value in a view link that marks a single occurrence of a recurring event rather
     * than a stored id; it is compared with equals, so a missing parameter never matches it.
     */
    private static final String RECURRING_OF_EVENT_ID = "0";
    /**
     * Extra keys shared by createIntent and handleIntent; the EventType stored under
     * KEY_EVENT_TYPE decides which of the id extras handleIntent reads.
     */
    public static final String KEY_EVENT_TYPE = "event_type";
    public static final String KEY_EVENT_ID = "event_id";
    public static final String KEY_RECURRING_EVENT_ID = "recurring_event_id";
    public static final String KEY_ORIGINAL_START_AT = "original_start_at";

    /**
     * Transient events carry their recurring event id and original start time in milliseconds,
     * because handleIntent finds them with findTransientEvent; other events carry only their
     * identity.
     */
    public static Intent createIntent(Context context, Event event) {
        Intent intent = new Intent(context, EventDetailActivity.class);
        if (event.isTransientEvent()) {
            intent.putExtra(KEY_EVENT_TYPE, EventEditActivity.EventType.TRANSIENT);
            intent.putExtra(KEY_RECURRING_EVENT_ID, event.getRecurringEventId());
            intent.putExtra(KEY_ORIGINAL_START_AT, event.getOriginalStartAt().getTime());
        } else {
            intent.putExtra(KEY_EVENT_TYPE, EventEditActivity.EventType.NORMAL);
            intent.putExtra(KEY_EVENT_ID, event.getIdentity());
        }
        return intent;
    }

    /**
     * Always marks the event NORMAL, so handleIntent looks it up by identity in local storage.
     */
    public static Intent createIntent(Context context, long event_id) {
        Intent intent = new Intent(context, EventDetailActivity.class);
        intent.putExtra(KEY_EVENT_ID, event_id);
        intent.putExtra(KEY_EVENT_TYPE, EventEditActivity.EventType.NORMAL);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_event);
        // On restore the fragment manager re-adds the earlier fragment, and setFragment uses add,
        // so handling the intent again would stack a second fragment in the same container.
        if (savedInstanceState == null
                || getSupportFragmentManager().findFragmentById(R.id.activity_event_detail_fragment_container) == null) {
            handleIntent(getIntent());
        }
    }

    /**
     * Fragmentの実装されたonBackPressedを呼ぶためにoverrideする.
     */
    @Override
    public void onBackPressed() {
        // The first AnniversaryDetailFragment found takes the press and the activity's own back
        // handling is skipped, so that fragment decides what happens next.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment instanceof AnniversaryDetailFragment) {
                    AnniversaryDetailFragment anniversaryDetailFragment = (AnniversaryDetailFragment) fragment;
                    anniversaryDetailFragment.onBackPressed();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // Any other action, including none, falls through to the extras path.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            // A view intent without data leaves the activity open with an empty container.
            if (uri == null) {
                return;
            }
            final String eventIdStr = uri.getQueryParameter("event_id");
            // For example event_id=0&recurring_event_id=12&original_start_at=1500 leads to
            // findTransientEvent(12, 1500) with no network request.
            if (RECURRING_OF_EVENT_ID.equals(eventIdStr)) {
                String recurringEventIdStr = uri.getQueryParameter("recurring_event_id");
                String originalStartAtStr = uri.getQueryParameter("original_start_at");

                Fragment fragment = null;
                // If either parameter is empty, fragment stays null and the toast-and-finish
                // branch below runs.
                if (!TextUtils.isEmpty(recurringEventIdStr) && !TextUtils.isEmpty(originalStartAtStr)) {
                    Event event = null;
                    try {
                        event = Event.findTransientEvent(Long.parseLong(recurringEventIdStr), Long.parseLong(originalStartAtStr));
                    } catch (NumberFormatException e) {
                        // A non-numeric value identifies no occurrence.
                    }
                    if (event == null) {
                        // The occurrence is gone (deleted or changed since the link was made).
                    } else if (event.isMemorial()) {
                        // Transient events are handed over as the Event object, whereas the
                        // stored-event path below passes only the identity.
                        fragment = AnniversaryDetailFragment.newInstance(event);
                    } else {
                        // Links always show the menu, unlike the extras path, which reads the
                        // IS_MENU_SHOWN extra.
                        fragment = EventDetailFragment.newInstance(event, true);
                    }
                }
                if (fragment != null) {
                    setFragment(fragment);
                } else {
                    ToastHelper.longMessage(this, R.string.illegal_access_error_message);
                    finish();
                }
            } else {
                // Long.valueOf throws NumberFormatException for a missing or non-numeric id; the
                // catch below logs the URI, shows a toast and finishes.
                try {
                    // The returned list is not used; the callback reads the event again by id from
                    // local storage.
                    Event.getOneEvent(getApplicationContext(), Long.valueOf(eventIdStr), new RequestListener.SuccessListener<List<Event>>() {

                        @Override
                        public void onResponse(List<Event> list) {
                            // The response can arrive after the user has left, so no fragment is
                            // added once the activity is finishing.
                            if (!isFinishing()) {
                                // eventIdStr already parsed without error above, so this parse
                                // cannot throw.
                                Event event = Event.findByIdentity(Long.parseLong(eventIdStr));
                                if (event == null) {
                                    ToastHelper.shortMessage(getApplicationContext(), R.string.error_data_notfound);
                                    finish();
                                    return;
                                }
                                Fragment fragment;
                                if (event.isMemorial()) {
                                    fragment = AnniversaryDetailFragment.newInstance(event.getIdentity());
                                } else {
                                    fragment = EventDetailFragment.newInstance(event.getIdentity(), true);
                                }
                                setFragment(fragment);
                            }
                        }
                    }, new RequestListener.FailureListener() {

                        // On failure nothing is shown and the activity stays open with an empty
                        // container.
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            // no operation
                        }
                    });
                } catch (Exception e) {
                    Crashlytics.setString("event_url_scheme", uri.toString());
                    Crashlytics.logException(e);
                    ToastHelper.shortMessage(getApplicationContext(), R.string.error_data_notfound);
                    finish();
                }
            }
        } else {
            // Missing long extras read as 0, and a missing type reads as null, which is not
            // TRANSIENT and so takes the identity lookup.
            EventEditActivity.EventType eventType = (EventEditActivity.EventType) intent.getSerializableExtra(KEY_EVENT_TYPE);
            long eventId = intent.getLongExtra(KEY_EVENT_ID, 0);
            long recurringEventId = intent.getLongExtra(KEY_RECURRING_EVENT_ID, 0);
            long originalStartAt = intent.getLongExtra(KEY_ORIGINAL_START_AT, 0);
            // Defaults to true; neither createIntent sets this extra.
            boolean isMenuShown = intent.getBooleanExtra("jp.garrator.couples.IS_MENU_SHOWN", true);
            Fragment fragment = null;
            if (eventType == EventEditActivity.EventType.TRANSIENT) {
                Event event = Event.findTransientEvent(recurringEventId, originalStartAt);
                if (event != null) {
                    if (event.isMemorial()) {
                        fragment = AnniversaryDetailFragment.newInstance(event);
                    } else {
                        fragment = EventDetailFragment.newInstance(event, isMenuShown);
                    }
                }
            } else {
                Event event = Event.findByIdentity(eventId);
                if (event != null) {
                    if (event.isMemorial()) {
                        fragment = AnniversaryDetailFragment.newInstance(eventId);
                    } else {
                        fragment = EventDetailFragment.newInstance(eventId, isMenuShown);
                    }
                }
            }
            if (fragment != null) {
                setFragment(fragment);
            } else {
                ToastHelper.longMessage(this, R.string.illegal_access_error_message);
                // Before reporting, the ids that led to no event are recorded so the logged
                // non-fatal shows which arguments failed.
                finish();
                // Crashlyticsへのエラー検出
                Crashlytics.setString("Event arguments", String.format("event_id[%d] recurringEventId[%d] originalStartAt[%d]", eventId, recurringEventId, originalStartAt));
                Crashlytics.logException(new IllegalAccessError());
            }
        }
    }

    /**
     * Uses add rather than replace, so it relies on onCreate's check to keep an empty container;
     * commitAllowingStateLoss lets the getOneEvent callback commit even after state has been
     * saved, at the cost of losing the transaction if the activity is then restored.
     */
    private void setFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_event_detail_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

}
