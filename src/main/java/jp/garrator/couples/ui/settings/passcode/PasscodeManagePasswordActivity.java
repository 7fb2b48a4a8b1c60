package jp.garrator.couples.ui.settings.passcode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.settings.PassCodeSettingFragment;

/**
 * パスコードの設定・解除・変更。extra "type": 0 設定 (新しいパスコードを2回)、1 解除 (今のパスコード)、
 * 2 変更 ("message" を見出しに今のパスコード、次に新しいパスコードを2回)。成功すると RESULT_OK で閉じる。
 */
public class PasscodeManagePasswordActivity extends BaseActivity {

    private static final int STEP_CURRENT = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    private int mType;
    private int mStep;
    private String mNewCode;
    private TextView mPrompt;
    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        setTitle(R.string.passcode_settings);
        mType = getIntent().getIntExtra("type", PassCodeSettingFragment.ENABLE_PASSLOCK);
        mPrompt = getTv(R.id.passcode_prompt);
        mCode = getEt(R.id.passcode_input);
        findViewById(R.id.passcode_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next(mCode.getText().toString());
            }
        });
        showStep(mType == PassCodeSettingFragment.ENABLE_PASSLOCK ? STEP_NEW : STEP_CURRENT);
    }

    private void showStep(int step) {
        mStep = step;
        mCode.setText("");
        if (step == STEP_CURRENT) {
            String message = getIntent().getStringExtra("message");
            if (TextUtils.isEmpty(message)) {
                mPrompt.setText(R.string.passcode_enter);
            } else {
                mPrompt.setText(message);
            }
        } else if (step == STEP_NEW) {
            mPrompt.setText(R.string.passcode_enter_new);
        } else {
            mPrompt.setText(R.string.passcode_confirm_new);
        }
    }

    private void next(String code) {
        DefaultAppLock lock = AppLockManager.getInstance().getCurrentAppLock();
        switch (mStep) {
            case STEP_CURRENT:
                if (!lock.verifyPassword(code)) {
                    ToastHelper.shortMessage(this, R.string.passcode_wrong);
                    showStep(STEP_CURRENT);
                } else if (mType == PassCodeSettingFragment.DISABLE_PASSLOCK) {
                    lock.setPassword(null);
                    finishOk();
                } else {
                    showStep(STEP_NEW);
                }
                break;
            case STEP_NEW:
                if (code.length() < 4) {
                    ToastHelper.shortMessage(this, R.string.passcode_too_short);
                    showStep(STEP_NEW);
                } else {
                    mNewCode = code;
                    showStep(STEP_CONFIRM);
                }
                break;
            default:
                if (code.equals(mNewCode)) {
                    lock.setPassword(code);
                    finishOk();
                } else {
                    ToastHelper.shortMessage(this, R.string.passcode_mismatch);
                    showStep(STEP_NEW);
                }
                break;
        }
    }

    private void finishOk() {
        setResult(RESULT_OK);
        finish();
    }
}
