/*
 * Runs a once-per-day refresh of packs, master data, holidays and article areas. check compares
 * today's rounded day with the stored day: on a new day it saves that day and sets all four
 * preference flags, and on the same day it reports whether any flag is still set from an
 * incomplete run. doInBackground reads the same flags, issues one request per set flag, and clears
 * each flag only in that request's success callback. A failed request therefore leaves its flag
 * set, and check returns true again on the next call. The task itself never sets a flag, so it
 * requests nothing unless check has set them earlier.
 */
package jp.garrator.couples.application;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.ArticleArea;
import jp.garrator.couples.model.Holiday;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.model.ResponseMasterAll;
import jp.garrator.couples.model.SticonPackage;
import jp.garrator.couples.request.MasterRequest;
import jp.garrator.couples.service.SticonDownloadService;
import jp.garrator.couples.util.CouplesError;

public class DateInitializeTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Weak so a pending task does not keep the activity alive; if the activity has been collected
	 * by the time the task runs, nothing is requested.
	 */
	private WeakReference<FragmentActivity> mWeakActivity;

	/**
	 * Preference keys shared by check and doInBackground; changing a string value makes the stored
	 * day or flag under the old key unreachable.
	 */
	private static final String PRE_DATE_INITIALIZE_TIME = "PRE_DATE_INITALIZE_TIME";
	private static final String PRE_DATE_INITIALIZE_PACKS = "PRE_DATE_INITIALIZE_PACKS";
	private static final String PRE_DATE_INITIALIZE_MASTER_ALL = "PRE_DATE_INITALIZE_MASTER_ALL";
	private static final String PRE_DATE_INITIALIZE_HOLIDAY = "PRE_DATE_INITIALIZE_HOLIDAY";
	private static final String PRE_DATE_INITIALIZE_ARTICLE_AREA = "PRE_DATE_INITIALIZE_ARTICLE_AREA";

	public DateInitializeTask(FragmentActivity activity) {
		mWeakActivity = new WeakReference<>(activity);
	}

	@Override
	protected Void doInBackground(Void... params) {
		FragmentActivity activity = mWeakActivity.get();
		if (activity == null) {
			return null;
		}
		if (SharedPreferencesHelper.getBoolean(activity, PRE_DATE_INITIALIZE_PACKS)) {
			// The packs flag also gates the sticon package fetch, but only the pack request's
			// success clears it, so a failed sticon fetch alone does not cause a retry on the next
			// run.
			Pack.getUserPacks(activity, new RequestListener.SuccessListener<List<Pack>>() {
				@Override
				public void onResponse(List<Pack> response) {
					SharedPreferencesHelper.save(activity, PRE_DATE_INITIALIZE_PACKS, false);
				}
			}, new RequestListener.FailureListener() {
				@Override
				public void onErrorResponse(CouplesError error) {
					error.printStackTrace();
				}
			});
			// スティコンパッケージ一覧を更新し、新規・更新分を SticonDownloadService で展開する
			SticonPackage.fetchSticonPackages(activity, new RequestResult<List<SticonPackage>>(activity) {
				@Override
				public void connectedSuccess(List<SticonPackage> response) {
					// On success the activity starts SticonDownloadService; the empty updateView
					// callbacks below mean the result updates no UI here.
					activity.startService(SticonDownloadService.createIntent(activity));
				}

				@Override
				public void updateViewOnSuccess(List<SticonPackage> result) {

				}

				@Override
				public void updateViewOnFailure(int errorCode, String message) {

				}
			});
		}

		if (SharedPreferencesHelper.getBoolean(activity, PRE_DATE_INITIALIZE_MASTER_ALL)) {
			// Failure is ignored here, but the flag stays set, so the next check returns true and
			// the master data is requested again.
			MasterRequest.getInstance(activity).getAll(new RequestListener.SuccessListener<ResponseMasterAll>() {
				@Override
				public void onResponse(ResponseMasterAll response) {
					SharedPreferencesHelper.save(activity, PRE_DATE_INITIALIZE_MASTER_ALL, false);
				}
			}, new RequestListener.FailureListener() {
				@Override
				public void onErrorResponse(CouplesError error) {

				}
			});
		}

		if (SharedPreferencesHelper.getBoolean(activity, PRE_DATE_INITIALIZE_HOLIDAY)) {
			Holiday.getList(activity, new RequestListener.SuccessListener<List<Holiday>>() {
				@Override
				public void onResponse(List<Holiday> response) {
					SharedPreferencesHelper.save(activity, PRE_DATE_INITIALIZE_HOLIDAY, false);
				}
			}, new RequestListener.FailureListener() {
				@Override
				public void onErrorResponse(CouplesError error) {

				}
			});
		}

		if (SharedPreferencesHelper.getBoolean(activity, PRE_DATE_INITIALIZE_ARTICLE_AREA)) {
			ArticleArea.getArticleAreas(new RequestResult<List<ArticleArea>>(activity) {
				@Override
				public void connectedSuccess(List<ArticleArea> data) {
					SharedPreferencesHelper.save(activity, PRE_DATE_INITIALIZE_ARTICLE_AREA, false);
				}

				@Override
				public void updateViewOnSuccess(List<ArticleArea> data) {

				}

				@Override
				public void updateViewOnFailure(int errorCode, String message) {

				}
			});
		}
		return null;
	}

	/**
	 * 値は0:00時のミリ秒に丸められる
	 *
	 * @param context
	 * @return 0:00以降に初回の起動、または未完了の初期化が残っていればtrue
	 */
	public static boolean check(Context context) {

		// The current time is converted to epoch milliseconds and then reduced to the day value
		// that is stored and compared.
		Time now = new Time();
		now.setToNow();

		long currentTime = now.toMillis(false);
		long today = TimeHelper.getRoundedDay(new Date(currentTime));
		long lastCheckDate = SharedPreferencesHelper.getLong(context, PRE_DATE_INITIALIZE_TIME);
		// Example: the stored value is yesterday's day and the app opens after midnight, so the
		// values differ, today is saved and all four flags are set to true.
		boolean result = (lastCheckDate != today);
		if (result) {
			SharedPreferencesHelper.save(context, PRE_DATE_INITIALIZE_TIME, today);
			SharedPreferencesHelper.save(context, PRE_DATE_INITIALIZE_PACKS, result);
			SharedPreferencesHelper.save(context, PRE_DATE_INITIALIZE_MASTER_ALL, result);
			SharedPreferencesHelper.save(context, PRE_DATE_INITIALIZE_HOLIDAY, result);
			SharedPreferencesHelper.save(context, PRE_DATE_INITIALIZE_ARTICLE_AREA, result);
		} else {
			// Same day: the result is true only while some request from today's run has not yet
			// succeeded, for example when holidays failed but the other requests finished.
			result = SharedPreferencesHelper.getBoolean(context, PRE_DATE_INITIALIZE_PACKS) ||
					SharedPreferencesHelper.getBoolean(context, PRE_DATE_INITIALIZE_MASTER_ALL) ||
					SharedPreferencesHelper.getBoolean(context, PRE_DATE_INITIALIZE_HOLIDAY) ||
					SharedPreferencesHelper.getBoolean(context, PRE_DATE_INITIALIZE_ARTICLE_AREA);
		}
		return result;
	}
}
