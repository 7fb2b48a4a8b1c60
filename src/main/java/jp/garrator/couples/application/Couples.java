/*
 * Sets up process-wide services when the application starts and holds small pieces of state shared
 * across the app. onCreate stores the application context in a static field, resets the session
 * clock, and initializes the Volley request manager, attribution and ad SDKs and the ActiveAndroid
 * database. It also starts a background lookup of the advertising ID. That ID lives in a static
 * field guarded by the Couples class lock: the background task writes it and caches it in shared
 * preferences, while getAdvertisingId falls back to that cache or to "none". The analytics tracker
 * is created lazily, and the session start time and screen-off flag are plain instance fields that
 * callers read and write.
 */
package jp.garrator.couples.application;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.oemad.OemFiveAd;
import com.elvovia.oemad.OemFiveAdConfig;
import com.elvovia.oemad.OemFiveAdFormat;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.vungle.publisher.VunglePub;

import java.io.IOException;
import java.util.EnumSet;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.util.VolleyManager;

public class Couples extends MultiDexApplication {

	/**
	 * Kept static so static helpers such as getAdvertisingId can reach shared preferences; it is
	 * null until onCreate or setContext runs.
	 */
	private static Context sContext;

	private Tracker mTracker;

	public static final String ADVERTISING_ID = "advertising_id";
	public final static String PREFERENCE_CACHE_ADVERTISING_ID = "preference_cache_advertising_id";
	/**
	 * Read and written only while holding the Couples class lock, either through the static
	 * synchronized getter or through the background task's synchronized block.
	 */
	private static String sAdvertisingId;

	/**
	 * Stores the activity's application context, never the activity itself, in the static field.
	 */
	public void setContext(Activity activity) {
		this.sContext = activity.getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * Epoch milliseconds at the start of the current session, set by resetSessionTime and read by
	 * getSessionSeconds.
	 */
	private long mSessionStartTime;
	private boolean mScreenOffGASend;

	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex setup during attach can throw; the exception is swallowed only when Robolectric
		// can be loaded, otherwise it is rethrown unchanged.
		try {
			super.attachBaseContext(base);
		} catch (RuntimeException e) {
			boolean isUnitTest = false;

			try {
				// Class.forName throws instead of returning null, so isUnitTest ends up true
				// exactly when the Robolectric class loads.
				Class roboClass = Class.forName("org.robolectric.Robolectric");
				isUnitTest = !(roboClass == null);
			} catch (ClassNotFoundException e1) {
				isUnitTest = false;
			}

			// Robolectricでのユニットテスト中はMultiDexの例外を無視する
			if (!isUnitTest) {
				throw e;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first so that getAdvertisingId calls made later during startup find a context and
		// read the preference cache instead of falling back to "none".
		sContext = getApplicationContext();

		resetSessionTime();
		setScreenOffGASend(false);

		VolleyManager.getInstance().init(getApplicationContext());

		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", environment);
		Adjust.onCreate(config);

		// Runs asynchronously, so the ID may still be unset, or only cached from an earlier
		// launch, while the initializers below run.
		setAdvertisingId();
		ActiveAndroidConfiguration.initialize(getApplicationContext());

		VunglePub.getInstance().init(this, "YOUR_VUNGLE_APP_ID");

		OemFiveAdConfig oemFiveAdConfig = new OemFiveAdConfig("YOUR_FIVE_APP_ID");
		oemFiveAdConfig.formats = EnumSet.of(OemFiveAdFormat.W320_H180);
		oemFiveAdConfig.isTest = false;
		OemFiveAd.initialize(this, oemFiveAdConfig);
		OemFiveAd.getSingleton().enableLoading(true);

		FiveAdConfig fiveAdConfig = new FiveAdConfig("YOUR_FIVE_APP_ID");
		fiveAdConfig.formats = EnumSet.of(FiveAdFormat.BOUNCE);
		fiveAdConfig.isTest = false;
		FiveAd.initialize(this, fiveAdConfig);
		FiveAd.getSingleton().enableLoading(true);
	}

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 *
	 * @return tracker
	 */
	synchronized public Tracker getTracker() {
		// Creates the tracker on first use and returns the same instance afterwards; synchronized
		// so that two concurrent first calls cannot create two trackers.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker("UA-00000000-0");
		}
		return mTracker;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * セッション開始からの経過時間を取得する。
	 */
	public int getSessionSeconds() {
		// Integer division truncates, so a session that started 90,500 ms ago reports 90 seconds.
		return (int) ((System.currentTimeMillis() - mSessionStartTime) / 1000);
	}

	/**
	 * セッションの開始時刻をリセットする。
	 */
	public void resetSessionTime() {
		mSessionStartTime = System.currentTimeMillis();
	}

	/**
	 * 前回の画面表示時にGoogleAnalyticsが消灯カウントしたか
	 */
	public boolean getScreenOffGASend() {
		return mScreenOffGASend;
	}

	/**
	 * 消灯カウントのGA送信フラグを更新
	 */
	public void setScreenOffGASend(boolean value) {
		mScreenOffGASend = value;
	}

	public static synchronized String getAdvertisingId() {
		// An empty or null value triggers a reload. With a context, the preference saved by
		// setAdvertisingId is read; it may still be empty and is retried on the next call. Without
		// a context, "none" is stored, which is non-empty and stays until the background task
		// overwrites it.
		if (TextUtils.isEmpty(sAdvertisingId)) {
			if (sContext != null) {
				sAdvertisingId = SharedPreferencesHelper.getString(sContext, PREFERENCE_CACHE_ADVERTISING_ID);
			} else {
				sAdvertisingId = "none";
			}
		}
		return sAdvertisingId;
	}

	public static String getAdvertisingIdParameter() {
		String id = getAdvertisingId();
		String param = null;
		// Returns null when no ID is known; otherwise returns a query fragment, for example
		// "advertising_id=abc123" for the ID "abc123".
		if (!TextUtils.isEmpty(id)) {
			param = ADVERTISING_ID + "=" + id;
		}
		return param;
	}

	private void setAdvertisingId() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// This Play Services call blocks, so it runs on THREAD_POOL_EXECUTOR, where it
					// does not queue behind other AsyncTasks.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					// Uses the same lock as the static synchronized getAdvertisingId, so a
					// concurrent reader waits until both the field and the cached preference are
					// written.
					synchronized (Couples.class) {
						sAdvertisingId = adInfo.getId();
						SharedPreferencesHelper.save(getApplicationContext(), PREFERENCE_CACHE_ADVERTISING_ID, sAdvertisingId);
					}
				} catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
					// no handling
				}
				// If any caught exception occurs, the field and cache keep their previous values
				// and getAdvertisingId keeps serving the cached or fallback value.
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
