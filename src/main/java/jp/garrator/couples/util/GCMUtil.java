/*
 * Gets a GCM registration ID for the device and sends it to the server through DeviceRequest.
 * setGCM first checks for Google Play Services and reads any cached ID, reporting to analytics
 * whether one was found. It then registers in the background whether or not a cached ID exists. A
 * successful result is stored in private SharedPreferences along with the app version code, and
 * then sent to the server. An IOException starts a Timer-based retry with doubling delays. After
 * the seventh retry it reports to Crashlytics and sends whatever ID it holds. mGcm, mRegId and the
 * retry count are instance state shared by the UI thread, the AsyncTask worker and the Timer
 * threads.
 */
package jp.garrator.couples.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.request.DeviceRequest;

import org.json.JSONObject;

public class GCMUtil {

    /**
     * GCM sender ID.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    private static final String TAG = "GooglePlayService";

    /**
     * mRegId starts as the cached value from setGCM and is replaced when a background register
     * call succeeds.
     */
    private GoogleCloudMessaging mGcm;
    private String mRegId;
    private Activity mActivity;

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Used as the label on analytics events; it stays empty when no Myself record exists.
     */
    private String mUserId = "";

    public GCMUtil(Activity activity) {
        mActivity = activity;

        Myself self = Myself.find();
        if (null != self) mUserId = String.valueOf(self.getUserId());
    }

    /**
     * GCMサービス登録エラー時のリトライ回数
     */
    private int gcmServiceRetryCount;

    /**
     * GCMサービス登録エラー時のリトライ最大数
     */
    private static final int GCM_SERVICE_RETRY_LIMIT = 7;

    /**
     * GCMサービス登録エラー時のリトライ間隔(ミリ秒)
     */
    private static final long GCM_SERVICE_RETRY_DELAY = 10000L;


    public void setGCM() {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(mActivity);
            // The cached ID only decides which analytics action is sent next; registration below
            // runs in both cases.
            mRegId = getRegistrationId(mActivity);

            if (mRegId.isEmpty()) {
                GAUtil.sendEvent(mActivity, "RegID登録", "mRegId無し", mUserId, 0l);
            } else {
                GAUtil.sendEvent(mActivity, "RegID登録", "mRegIdあり", mUserId, 0l);
            }
            registerInBackground();
        } else {
            LogUtils.LOGI(TAG, "No valid Google Play Services APK found.");
            GAUtil.sendEvent(mActivity, "RegID登録", "GooglePlayServices無し", mUserId, 0l);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        // Any result other than SUCCESS returns false. A recoverable error also shows the Play
        // Services error dialog.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogUtils.LOGI(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * 保存されているRegIDを取得します。
     * 保存時とアプリのバージョンが異なる場合は空文字を返します。
     *
     * @return 有効なRegID
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // The empty-string default makes a missing ID behave like "not registered".
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            LogUtils.LOGI(TAG, "Registration not found.");
            return "";
        }
        // If the app version changed, the stored registration ID is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Utils.getVersionCode(context);
        // A missing stored version reads as Integer.MIN_VALUE, which does not match an ordinary
        // version code, so the ID is dropped.
        if (registeredVersion != currentVersion) {
            LogUtils.LOGI(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // One private preferences file named after this class's simple name holds both the ID and
        // the version.
        return context.getSharedPreferences(GCMUtil.class.getSimpleName(), Context.MODE_PRIVATE);
    }


    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // register blocks, so it runs in doInBackground. onPostExecute calls registerDevice only
        // when it gets true, meaning the new ID was stored.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean regIdFlag = true;
                try {
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(mActivity);
                    }
                    mRegId = mGcm.register(SENDER_ID);
                    storeRegistrationId(mActivity, mRegId);
                } catch (IOException ex) {
                    // On failure the retry is only scheduled here, and false is returned so
                    // onPostExecute does not send an ID yet.
                    retryRegister(ex);
                    regIdFlag = false;
                }

                return regIdFlag;
            }

            @Override
            protected void onPostExecute(Boolean regIdFlag) {
                if (regIdFlag) {
                    registerDevice();
                }
            }
        }.execute();
    }

    /**
     * 登録(レジストレーション)エラー時のリトライ処理です。
     *
     * @param ex
     */
    private void retryRegister(IOException ex) {

        // The delay is 10 s on the first retry and doubles each time: 20 s, 40 s and so on, up to
        // 640 s on the seventh.
        if (gcmServiceRetryCount < GCM_SERVICE_RETRY_LIMIT) {
            gcmServiceRetryCount++;

            long delay = GCM_SERVICE_RETRY_DELAY;

            if (gcmServiceRetryCount > 1) {
                // Math.pow returns a double, which is cast to long before multiplying. For a count
                // of 3 that gives 10000 * 4 = 40000 ms.
                delay = GCM_SERVICE_RETRY_DELAY * (long) Math.pow(2, gcmServiceRetryCount - 1);
            }

            // A new non-daemon Timer is made per retry. Cancelling it inside run ends its thread
            // after the single task.
            final Timer timer = new Timer(false);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    registerInBackground();
                }
            }, delay);
        } else {
            // Notify crashlytics
            ex.printStackTrace();
            Crashlytics.setString("registration_id", mRegId);
            Crashlytics.logException(ex);

            // also retry device token registration
            gcmServiceRetryCount = 0;
            // Sends mRegId as it stands, which after repeated failures is the value cached in
            // setGCM and may be empty.
            registerDevice();
        }
    }

    /**
     * Both listeners have empty bodies, so the server's reply or error has no effect here.
     */
    private void registerDevice() {
        DeviceRequest.getInstance(mActivity).register(
                mRegId,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(final CouplesError error) {
                    }
                }
        );
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context Context
     * @param regId   RegID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = Utils.getVersionCode(context);
        LogUtils.LOGI(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; here it runs on the AsyncTask's background thread.
        editor.commit();
    }

}
