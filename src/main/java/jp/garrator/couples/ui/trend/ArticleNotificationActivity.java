/*
 * Shows a push message as a dialog over the lock screen, waking the device, and opens the
 * message's target if the user accepts. onCreate sets the window flags, reads target, message and
 * thumbnail from the intent, and acquires a wake lock. It then reuses a dialog restored after
 * recreation or builds a new one. Either button dismisses the dialog, and dismissal finishes the
 * activity. onPause releases the wake lock and clears keep-screen-on.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import jp.garrator.couples.dialog.ArticleNotificationDialog;
import jp.garrator.couples.ui.AbstractActivity;
import jp.garrator.couples.util.GcmIntentUtil;

/**
 * ArticleNotificationActivity Activity
 *
 */
public class ArticleNotificationActivity extends AbstractActivity {

    /**
     * After recreation it is found again by the empty tag it was added under.
     */
    private ArticleNotificationDialog mDialog;

    /**
     * Read when the positive button is pressed, so an intent delivered through onNewIntent changes
     * where it leads, although the dialog already shown keeps its old message and thumbnail.
     */
    private String mTarget;

    private String mMessage;

    private String mThumnailUrl;

    private PowerManager.WakeLock mWakeLock;

    public static Intent createIntent(Context context, String target, String pushMessage,
                                      String thumbnailUrl) {
        Intent intent = new Intent(context, ArticleNotificationActivity.class);
        // NEW_TASK allows the activity to be started from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("jp.garrator.couples.TARGET", target);
        intent.putExtra("jp.garrator.couples.PUSH_MESSAGE", pushMessage);
        intent.putExtra("jp.garrator.couples.IMAGES", thumbnailUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面関連設定
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags show the window over the lock screen, dismiss the keyguard, turn the screen
        // on and keep it on while visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        // インテント関連処理
        handleIntent(getIntent());

        // WakeLockセットアップ
        initWakeLock();

        // ダイアログセットアップ
        Object restored = savedInstanceState != null
                ? getSupportFragmentManager().findFragmentByTag("") : null;
        // The listener is set again below on whichever instance is used.
        mDialog = restored instanceof ArticleNotificationDialog
                ? (ArticleNotificationDialog) restored
                : ArticleNotificationDialog.newInstance(mMessage, mThumnailUrl);
        mDialog.setListener(new ArticleNotificationDialog.ArticleNotificationDialogListener() {

            @Override
            public void onPositiveClick() {
                // Builds the intent for the stored target through GcmIntentUtil, with null as the
                // third argument.
                Intent intent = GcmIntentUtil.getTargetIntent(getApplicationContext(),
                        mTarget, null);
                startActivity(intent);
                mDialog.dismiss();
            }

            @Override
            public void onNegativeClick() {
                mDialog.dismiss();
            }

            @Override
            public void onDismiss() {
                // Dismissal from either button ends the activity.
                finish();
            }
        });
        // Only a newly built dialog is added; the restored one is already attached.
        if (mDialog != restored) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(mDialog, "");
            ft.commitAllowingStateLoss();
        }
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
            mThumnailUrl = intent.getStringExtra("jp.garrator.couples.IMAGES");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing an unheld WakeLock throws, so the check keeps a second pause from failing; the
        // lock is acquired only once, in onCreate.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; it is taken without
        // a timeout and held until onPause.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeUp");
        mWakeLock.acquire();
    }
}
