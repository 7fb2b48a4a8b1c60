/*
 * Checks for a partner by fetching the profile list and then reading the stored Myself. A check
 * runs on each onResume, on the check button, and whenever GcmUpdateReceiver fires for the
 * PROFILES action. That receiver is registered only between onResume and onPause. When a partner
 * exists, the task is replaced by MainActivity.
 */
package jp.garrator.couples.ui.welcome;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.util.CouplesError;

/**
 * 招待した恋人の参加を待つ画面。表示のたび（とプロフィール更新の通知）にペアの成立を確かめ、
 * 成立していればメイン画面へ進む。「もう一度招待する」で招待画面へ戻る（呼び出し元が招待を取り直す）。
 */
public class WelcomeWaitPartnerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key of the string extra inserted into the expiry message; the caller supplies it.
     */
    public static final String EXTRA_EXPIRED = "expired";

    private ProgressBar mProgressBar;
    private GcmUpdateReceiver mGcmUpdateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_wait_partner);

        getTv(R.id.welcome_wait_partner_expired).setText(
                getString(R.string.dialog_welcome_about_copy_limit, getIntent().getStringExtra(EXTRA_EXPIRED)));
        getBtn(R.id.welcome_wait_partner_check_btn).setOnClickListener(this);
        getBtn(R.id.welcome_wait_partner_reinvite_btn).setOnClickListener(this);
        mProgressBar = getPb(R.id.progress_bar);

        // Each broadcast the receiver gets runs the same check as the button.
        mGcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                checkPartner();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // The filter matches the PROFILES action together with the default category.
        intentFilter.addAction(TargetItem.PROFILES.getAction());
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered in onResume and unregistered in onPause, so updates are handled only while
        // the screen is in front. Every return to the screen also triggers a check.
        registerReceiver(mGcmUpdateReceiver, intentFilter);
        checkPartner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGcmUpdateReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_wait_partner_check_btn:
                checkPartner();
                break;
            case R.id.welcome_wait_partner_reinvite_btn:
                // Finishing returns to the screen that started this one.
                finish();
                break;
            default:
                break;
        }
    }

    private void checkPartner() {
        // The spinner keeps no count, so when checks overlap, the first one to finish hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        // The list passed to the callback is not examined; the decision reads Myself from storage
        // once the request completes.
        User.getProfileList(this, new RequestListener.SuccessListener<List<User>>() {
            @Override
            public void onResponse(List<User> response) {
                mProgressBar.setVisibility(View.GONE);
                Myself myself = Myself.find();
                // isFinishing stops a late response from opening the main screen after the user
                // has already left, for example by re-inviting.
                if (isFinishing() || myself == null || !myself.hasPartner()) {
                    return;
                }
                // ペア成立: メイン画面へ（ペア成立ダイアログはメイン画面が出す）
                Intent intent = new Intent(WelcomeWaitPartnerActivity.this, MainActivity.class);
                // Clearing the task drops the welcome screens from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected String getGAScreenName() {
        return "恋人待ち";
    }
}
