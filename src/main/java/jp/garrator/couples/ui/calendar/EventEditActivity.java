/*
 * Opens the edit screen for one event and picks the editing fragment from what the launch intent
 * identifies. createIntent encodes an event either as a stored id (NORMAL) or, for a transient
 * occurrence, as its recurring event id plus its original start time in millis (TRANSIENT).
 * handleIntent decodes these, looks up the event and places the matching fragment in the content
 * container, passing the same keys as arguments. Back and home both ask for confirmation before
 * finishing.
 */
package jp.garrator.couples.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.WindowManager;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.history.anniversary.AnniversaryEditFragment;
import jp.garrator.couples.ui.history.anniversary.AnniversaryEditNDayCardFragment;

public class EventEditActivity extends BaseActivity {

    public static final String KEY_EVENT_ID = "event_id";
    public static final String KEY_RECURRING_EVENT_ID = "recurring_event_id";
    public static final String KEY_ORIGINAL_START_AT = "original_start_at";
    public static final String KEY_EVENT_TYPE = "event_type";

    public static Intent createIntent(Context context, Event event) {

        Intent intent = new Intent(context, EventEditActivity.class);
        // A null event is sent as NORMAL with no id, which handleIntent then reads as -1.
        if(event == null)  {
            intent.putExtra(KEY_EVENT_TYPE, EventType.NORMAL);
        } else {

            if(event.isTransientEvent()) {
                intent.putExtra(KEY_EVENT_TYPE, EventType.TRANSIENT);
                intent.putExtra(KEY_RECURRING_EVENT_ID, event.getRecurringEventId());
                intent.putExtra(KEY_ORIGINAL_START_AT, event.getOriginalStartAt().getTime());

            } else {
                intent.putExtra(KEY_EVENT_TYPE, EventType.NORMAL);
                intent.putExtra(KEY_EVENT_ID, event.getIdentity());

            }
        }

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);

        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // already placed, so adding another is not needed.
        if(savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    private void handleIntent(Intent intent) {

        // A missing type comes back null, which fails the TRANSIENT test below and falls through
        // to the lookup by id.
        EventType eventType = (EventType) intent.getSerializableExtra(KEY_EVENT_TYPE);
        long eventId = intent.getLongExtra(KEY_EVENT_ID, -1);
        long recurringId = intent.getLongExtra(KEY_RECURRING_EVENT_ID, 0);
        long originalStartAt = intent.getLongExtra(KEY_ORIGINAL_START_AT, 0);

        // All four values are always passed, including the defaults (-1 and 0) for keys that do
        // not apply to this event type.
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_EVENT_ID, eventId);
        bundle.putLong(KEY_RECURRING_EVENT_ID, recurringId);
        bundle.putLong(KEY_ORIGINAL_START_AT, originalStartAt);
        bundle.putSerializable(KEY_EVENT_TYPE, eventType);

        Event event = null;
        if(eventType == EventType.TRANSIENT) {
            event = Event.findTransientEvent(recurringId, originalStartAt);
        } else {
            event = Event.findByIdentity(eventId);
        }

        Fragment fragment = null;
        // If the lookup yields no event, the card fragment opens without arguments; memorial
        // events get the anniversary editor, and all other events get EventEditFragment.
        if(event == null) {
            fragment = AnniversaryEditNDayCardFragment.newInstance();
        } else if(event.isMemorial()) {
            fragment = AnniversaryEditFragment.newInstance();
            fragment.setArguments(bundle);
        } else {
            fragment = new EventEditFragment();
            fragment.setArguments(bundle);
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace swaps in one fresh fragment on first creation, rather than stacking them.
        transaction.replace(R.id.edit_event_fragment_content, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        showTextAlertDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                showTextAlertDialog();
                break;
            }
        }
        return true;
    }

    /**
     * How the intent identifies the event: by stored id, or by recurring id plus original start.
     */
    public enum EventType {
        NORMAL,
        TRANSIENT
    }

    /**
     * Same confirmation dialog as the create screen but with the edit message; only the positive
     * button finishes.
     */
    private void showTextAlertDialog() {
        final String message = getString(R.string.calendar_edit_back_button_dialog);
        final String positive = getString(R.string.yes_label);
        final String negative = getString(R.string.no_label);
        TextAlertDialog alertDialog = TextAlertDialog.newInstance(message, "", 0, positive, negative);
        alertDialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int requestCode) {
                finish();
            }

            @Override
            public void onTextNegativeButtonClicked(int requestCode) {
            }
        });
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(alertDialog, "");
        fragmentTransaction.commitAllowingStateLoss();
    }


}
