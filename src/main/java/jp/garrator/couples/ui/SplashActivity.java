/*
 * Startup screen: initializes Crashlytics, loads the current user, records the install type, then
 * picks the next screen. Users for whom isSeenFirstProfile is true go to the profile screen.
 * Otherwise the user state is read off the main thread: a logged-in state leads to MainActivity,
 * and anything else, including no user, leads to WelcomeActivity. Every startActivity call here
 * also finishes the splash shortly after.
 */
package jp.garrator.couples.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.ui.welcome.WelcomeActivity;
import jp.garrator.couples.ui.welcome.WelcomeProfileActivity;

public class SplashActivity extends BaseActivity {

    private Myself mMyself;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run first: it assigns mMyself, which the check below and
        // startActivityAfterCheckUserState read.
        initCrashlytics();
        TutorialHelper.setUserInstallType(this);

        // Only logged-in users see the splash layout; others get no content view before navigating
        // away.
        if (mMyself != null){
            final Myself.State state = mMyself.getState();
            if (state == Myself.State.LOGGED_IN) {
                setContentView(R.layout.dialog_fragment_splash);
            }
        }

        startActivityAfterCheckUserState();
    }
    
    private void initCrashlytics() {
        // Crashlyticsを初期化し、ログイン済みならユーザー情報を設定
        Fabric.with(this, new Crashlytics());

        mMyself = Myself.find();
        if(mMyself != null){
            if(mMyself.getState() == Myself.State.LOGGED_IN){
                Crashlytics.setUserName(String.valueOf(mMyself.getNickname()));
                Crashlytics.setUserIdentifier(String.valueOf(mMyself.getUserId()));
            }
        }
    }

    /**
     * Overridden so any launch from this activity also finishes it. The background task sleeps 50
     * ms, then onPostExecute, on the main thread, calls finish.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                finish();
            }
        }.execute();
    }

    private void startWelcomeProfileActivity() {
        Intent intent = new Intent(SplashActivity.this, WelcomeProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void startActivityAfterCheckUserState() {
        boolean needToInputProfile = false;
        if (mMyself != null) {
            // When isSeenFirstProfile returns true, the profile screen opens directly and the
            // state lookup is skipped.
            needToInputProfile = mMyself.isSeenFirstProfile();
        }

        if (needToInputProfile) {
            startWelcomeProfileActivity();
        } else {
            new AsyncTask<Void, Void, Myself.State>() {
                @Override
                protected Myself.State doInBackground(Void... voids) {
                    if (mMyself != null) {
                        return mMyself.getState();
                    } else {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Myself.State state) {
                    super.onPostExecute(state);

                    Intent intent;
                    if (state != null) {
                        if (state == Myself.State.LOGGED_IN) {
                            intent = new Intent(SplashActivity.this, MainActivity.class);
                        } else {
                            intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                        }
                    } else {
                        intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                    }

                    // Uses CLEAR_TOP only, so unlike the profile path the task is not cleared.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected String getGAScreenName() {
        return "スプラッシュ";
    }
}
