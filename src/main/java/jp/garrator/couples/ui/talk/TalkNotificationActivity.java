/*
 * Shows an incoming chat message as a dialog over the lock screen, waking the device. The target,
 * message and sticker id come from Intent extras, read in onCreate and again in onNewIntent, and
 * each read also takes a new wake lock. onResume builds and adds the dialog. Its positive button
 * opens MainActivity on the talk tab with the same target and message, and either button closes
 * this screen. onPause releases the wake lock if held, clears the keep-screen-on flag and
 * dismisses the dialog.
 */
package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.ChatNotificationDialog;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.ui.AbstractActivity;
import jp.garrator.couples.ui.MainActivity;

public class TalkNotificationActivity extends AbstractActivity {

	private String mMessage;

	private String mTarget;

	private PowerManager.WakeLock mWakeLock;
	private ChatNotificationDialog mDialog;
	private String mStickerId;

	public static Intent createIntent(Context context, String target, String message, String sticker) {
		Intent intent = new Intent(context, TalkNotificationActivity.class);
		// The new-task flag lets this be started from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("jp.garrator.couples.TARGET", target);
		intent.putExtra("jp.garrator.couples.PUSH_MESSAGE", message);
		intent.putExtra("jp.garrator.couples.STICKER_ID", sticker);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These window flags turn the screen on and show this window above the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity_chat_notification);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);

	}

	private void handleIntent(Intent intent) {
		if (intent != null) {
			mTarget = intent.getStringExtra("jp.garrator.couples.TARGET");
			mMessage = intent.getStringExtra("jp.garrator.couples.PUSH_MESSAGE");
			mStickerId = intent.getStringExtra("jp.garrator.couples.STICKER_ID");
			initWakeLock();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new dialog is built on every resume from the latest extras, matching the dismiss in
		// onPause.
		mDialog = ChatNotificationDialog.newInstance(mMessage, mStickerId);
		mDialog.setListener(new ChatNotificationDialog.ChatNotificationDialogListener() {
			@Override
			public void onPositiveClick() {
				Intent intent = new Intent(TalkNotificationActivity.this, MainActivity.class);
				intent.putExtra("main_tab_position", ActionBarTabItem.TALK.getId());
				intent.putExtra("jp.garrator.couples.TARGET", mTarget);
				intent.putExtra("jp.garrator.couples.PUSH_MESSAGE", mMessage);
				startActivity(intent);
				finish();
			}

			@Override
			public void onNegativeClick() {
				finish();
			}
		});
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(mDialog, "");
		// State loss is allowed so the dialog can be added even if the state was already saved.
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mDialog.dismiss();
	}

	private void initWakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Wakes the screen at a dimmed level when acquired. It has no timeout, so it stays held
		// until onPause releases it.
		mWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
			| PowerManager.SCREEN_DIM_WAKE_LOCK, "wakeUp");
		mWakeLock.acquire();
	}
}
