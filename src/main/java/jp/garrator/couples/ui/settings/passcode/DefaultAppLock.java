package jp.garrator.couples.ui.settings.passcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.garrator.couples.helper.SharedPreferencesHelper;

/**
 * パスコードロック。パスコードは SHA-256 のハッシュだけを保存する。
 * BaseActivity はアプリが閉じられた後の onResume でだけ {@link #onActivityResumed} を呼ぶので、
 * その時にパスコードが設定されていればロック画面を出す。
 */
public class DefaultAppLock {

    private static final String KEY_PASSWORD_HASH = "passcode_password_hash";

    private final Context mContext;
    private List<String> mDisabledActivities = Collections.emptyList();

    DefaultAppLock(Context context) {
        mContext = context;
    }

    public void setDisabledActivities(String[] classNames) {
        mDisabledActivities = Arrays.asList(classNames);
    }

    public void onActivityResumed(Activity activity) {
        String name = activity.getClass().getName();
        if (!isPasswordLocked() || mDisabledActivities.contains(name)
                || name.equals(PasscodeUnlockActivity.class.getName())) {
            return;
        }
        Intent intent = new Intent(activity, PasscodeUnlockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Nothing to do: whether the app was closed is kept by BaseActivity (KEY_SHARED_IS_CLOSED_APP),
     * which decides when {@link #onActivityResumed} is called.
     */
    public void onActivityPaused(Activity activity) {
    }

    public boolean isPasswordLocked() {
        return SharedPreferencesHelper.isKeyExist(mContext, KEY_PASSWORD_HASH);
    }

    /** Sets the passcode; null turns the lock off. */
    public void setPassword(String password) {
        if (password == null) {
            SharedPreferencesHelper.remove(mContext, KEY_PASSWORD_HASH);
        } else {
            SharedPreferencesHelper.save(mContext, KEY_PASSWORD_HASH, hash(password));
        }
    }

    public boolean verifyPassword(String password) {
        return isPasswordLocked() && hash(password).equals(SharedPreferencesHelper.getString(mContext, KEY_PASSWORD_HASH));
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
