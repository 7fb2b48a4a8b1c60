/*
 * Shows the splash layout as its own activity and finishes it after a fixed delay. If the layout
 * cannot be set, the error is logged and the activity still closes itself on schedule.
 */
package jp.garrator.couples.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.crashlytics.android.Crashlytics;

import jp.garrator.couples.R;

public class OverlaySplashActivity extends BaseActivity {

    /**
     * Delay in milliseconds passed to postDelayed; 1000 closes the splash after one second.
     */
    public final static int SPLASH_CLOSE_DELAY_TIME = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A layout failure is logged to Crashlytics and not rethrown, so the delayed finish is
        // still scheduled.
        try {
            setContentView(R.layout.dialog_fragment_splash);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        reserveSplashActivityRemoval();
    }

    private void reserveSplashActivityRemoval() {
        // The Handler attaches to the looper of the thread that runs onCreate, so finish() is
        // called on that same thread after the delay.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, SPLASH_CLOSE_DELAY_TIME);
    }
}
