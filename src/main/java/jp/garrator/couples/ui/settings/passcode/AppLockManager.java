package jp.garrator.couples.ui.settings.passcode;

import android.content.Context;

/**
 * アプリのパスコードロックを保持する。BaseActivity が最初の画面で有効にし、以後は同じロックを使う。
 */
public class AppLockManager {

    private static AppLockManager sInstance;

    private DefaultAppLock mCurrentAppLock;

    public static synchronized AppLockManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppLockManager();
        }
        return sInstance;
    }

    /**
     * Creates the lock once. It is driven by BaseActivity's onResume/onPause, not by lifecycle callbacks.
     */
    public void enableDefaultAppLockIfAvailable(Context context) {
        if (mCurrentAppLock == null) {
            mCurrentAppLock = new DefaultAppLock(context.getApplicationContext());
        }
    }

    public DefaultAppLock getCurrentAppLock() {
        return mCurrentAppLock;
    }
}
