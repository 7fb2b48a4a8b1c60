package jp.garrator.couples.ui.settings.passcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.ui.BaseActivity;

/**
 * アプリを開いた時のパスコード入力画面。正しいパスコードで "passcode_unlock" を送って閉じる
 * (TalkFragment が UnlockReceiver で受ける)。戻るキーではアプリをホームへ戻す。
 */
public class PasscodeUnlockActivity extends BaseActivity {

    public static final String ACTION_UNLOCK = "passcode_unlock";

    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        getTv(R.id.passcode_prompt).setText(R.string.passcode_enter);
        mCode = getEt(R.id.passcode_input);
        findViewById(R.id.passcode_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
    }

    private void unlock() {
        DefaultAppLock lock = AppLockManager.getInstance().getCurrentAppLock();
        if (lock.verifyPassword(mCode.getText().toString())) {
            Intent intent = new Intent(ACTION_UNLOCK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent);
            finish();
        } else {
            mCode.setText("");
            ToastHelper.shortMessage(this, R.string.passcode_wrong);
        }
    }

    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }
}
