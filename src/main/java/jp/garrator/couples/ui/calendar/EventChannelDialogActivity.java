/*
 * Takes a deep-link URI whose scheme equals the app's package name and whose host is
 * open_eventchannel_dialog, reads its calendar_id query value and shows EventChannelDialog for
 * that id. This activity sets no layout of its own and exists only to host the dialog. A URI that
 * does not match, or an id that cannot be parsed, finishes the activity at once. Subscribing from
 * the dialog opens MyEventChannelSettingActivity, and dismissing the dialog finishes this
 * activity.
 */
package jp.garrator.couples.ui.calendar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.dialog.EventChannelDialog;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.BaseDialogFragment;

/**
 * イベントチャンネルダイアログ表示用Activity
 */
public class EventChannelDialogActivity extends BaseActivity implements EventChannelDialog.EventChannelDialogListener, BaseDialogFragment.OnDismissListener {

    private static final String OPEN_EVENTCHANNEL_DIALOG = "open_eventchannel_dialog";
    private static final String CALENDAR_ID = "calendar_id";

    private EventChannelDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            // Both the scheme and the host must match; otherwise mDialog stays null and the
            // activity finishes below.
            if (scheme.equals(getPackageName()) && uri.getHost().equals(OPEN_EVENTCHANNEL_DIALOG)) {
                // A missing or non-numeric calendar_id shows no dialog and closes the activity.
                try {
                    long calendarId = Long.parseLong(uri.getQueryParameter(CALENDAR_ID));
                    mDialog = EventChannelDialog.newInstance(calendarId);
                    mDialog.setDissmissListener(this);
                } catch (NumberFormatException e) {
                    mDialog = null;
                }
            }
        }
        if (mDialog != null) {
            // commitAllowingStateLoss lets the dialog be added even if the activity state was
            // already saved.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(mDialog, null);
            ft.commitAllowingStateLoss();
        } else {
            finish();
        }
    }

    @Override
    public void onSubscribeEventChannel(long identity) {
        // Opens the subscription settings for the channel and then dismisses the dialog.
        Intent intent = MyEventChannelSettingActivity.createIntent(this, identity);
        startActivity(intent);
        mDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss() {
        // The activity has nothing else to show, so closing the dialog ends it.
        finish();
    }

    @Override
    protected String getGAScreenName() {
        return "イベントチャンネルダイアログ表示";
    }
}
