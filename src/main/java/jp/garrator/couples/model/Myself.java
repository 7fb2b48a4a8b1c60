/*
 * Holds the logged-in user as a single row of the Myselfs table and keeps it in a static cache.
 * find loads that row once, save writes it and replaces the cache, and drop clears the cache
 * before handing the data wipe to DataClearProgressActivity. getState works out the login state
 * from the session id and from whether the partner's User row exists. refresh stops background
 * work, deletes every table except a keep list, then reloads profiles from the server. The network
 * helpers send requests through ProfileRequest, parse the JSON off the UI thread and pass results
 * back to the caller's listeners.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.garrator.activeandroid.ActiveAndroid;
import com.garrator.activeandroid.Cache;
import com.garrator.activeandroid.TableInfo;
import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.UserParser;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.request.ProfileRequest;
import jp.garrator.couples.ui.DataClearProgressActivity;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.util.AlarmUtil;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.ServiceUtil;
import jp.garrator.couples.util.VolleyManager;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = Myself.TABLE_NAME)
public class Myself extends User {
    private static final String LOG_TAG = LogUtils.makeLogTag(Myself.class);
    public static final String TABLE_NAME = "Myselfs";
    /**
     * Key of the user object inside the profile response that getRegisteredUser reads.
     */
    private static final String ME = "me";
    public static final long NONE_ID = 0;
    public static final long TRIAL_ID = -1;
    public static final String PARTNER_ID = "partner_id";
    public static final String SESSION_ID_KEY = "session_id";
    /**
     * Cached current user. find fills it from the database once, save replaces it and drop and
     * clearCache clear it. Other writes to the Myselfs table do not update it.
     */
    private static Myself sInstance;

    @Column(name = "SessionId")
    protected String sessionId;
    @Column(name = "PartnerId")
    protected long partnerId;
    @Column(name = "IsSeenFirstProfile")
    private boolean isSeenFirstProfile;

    public String getSessionId() {
        // A null column is returned as "", so hasSessionId, isEnable and toString never see null.
        return null == sessionId ? "" : sessionId;
    }

    public long getPartnerId() {
        return partnerId;
    }

    public long getUserId() {
        return identity;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setPartnerId(long partnerId) {
        this.partnerId = partnerId;
    }

    public boolean isSeenFirstProfile() {
        return isSeenFirstProfile;
    }

    public void setSeenFirstProfile(boolean isFirstProfile) {
        this.isSeenFirstProfile = isFirstProfile;
    }

    public Date getAssociatedDateMinusOne() {
        // NDayCard.getTodayCard counts passed days from this shifted date.
        return TimeHelper.minusOneDay(associatedDate);
    }

    public boolean hasSessionId() {
        return !getSessionId().equals("");
    }

    /**
     * パートナー情報を持っているカップルの ID を指定しているかを見る
     */
    public boolean hasPartner() {
        // Checks only that an id is set. hasPartnerModel checks that the partner's row actually
        // exists in the Users table.
        return partnerId > 0;
    }

    /**
     * パートナー情報を持っているかを見る
     */
    public boolean hasPartnerModel() {
        User partner = User.findByIdentity(partnerId);
        return partner != null ? true : false;
    }

    public boolean isEnable() {
        // Both a session id and a non-empty nickname are needed. A user with a session but no
        // nickname is not enabled.
        return hasSessionId() && !TextUtils.isEmpty(nickname);
    }

    /**
     * 新しいsession_key でMyselfを作る
     */
    public static Myself insert(String sessionId) {
        // Nothing is written here. The row appears only when save(Myself) is called, and that call
        // also makes it the cached instance.
        Myself me = new Myself();
        me.sessionId = sessionId;
        me.createdAt = new Date();
        return me;
    }

    /**
     * CreatedAtが最新の DB に保存してある自分のユーザー情報とセッションキーを取得する
     */
    public static Myself find() {
        // A null result is not remembered, so every call goes back to the database until a row
        // exists.
        if (sInstance == null) {
            // Rows with an empty session id are skipped. If several rows remain, the one with the
            // latest CreatedAt is used.
            Myself me = new Select()
                    .from(Myself.class)
                    .where("SessionId <> \"\"")
                    .orderBy("CreatedAt DESC")
                    .executeSingle();
            sInstance = me;
        }
        return sInstance;
    }

    public static void save(Myself myself) {
        // The row is persisted first and the cache is replaced afterwards, so find returns this
        // object from then on, even if a different instance was loaded earlier.
        myself.save();
        sInstance = myself;
    }

    /**
     * Forgets the cached instance, as a wipe of the Myselfs table must; the next find reads the
     * database again.
     */
    public static void clearCache() {
        sInstance = null;
    }

    public State getState() {
        // The order of the checks matters. With no session id the result is LOGGED_OUT even if a
        // partner row exists. With a session id and partnerId 5, but no User row 5, the result is
        // NO_PARTNER.
        if (!hasSessionId()) {
            return State.LOGGED_OUT;
        } else if (!hasPartnerModel()) {
            return State.NO_PARTNER;
        } else {
            return State.LOGGED_IN;
        }

    }

    /**
     * sessionKeyを付与してMySelfを取得するAPI
     */
    public static void getRegisteredUser(Context context,
                                         final RequestListener.SuccessListener successListener,
                                         final RequestListener.FailureListener failureListener) {
        // The "me" object is read from the response on a background thread and passed to
        // successListener on the UI thread. If "me" is missing, failureListener gets the
        // exception, also on the UI thread.
        ProfileRequest.getInstance(context).getProfile(
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        ThreadHelper.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final JSONObject mySelfObject = response.getJSONObject(ME);
                                    ThreadHelper.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            successListener.onResponse(mySelfObject);
                                        }
                                    });

                                } catch (final JSONException e) {
                                    e.printStackTrace();
                                    ThreadHelper.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            failureListener.onErrorResponse(new CouplesError(e));
                                        }
                                    });
                                }
                            }
                        });
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError couplesError) {
                        // Failures of the request itself reach the caller unchanged, without a
                        // thread switch here.
                        failureListener.onErrorResponse(couplesError);
                    }
                });
    }

    /**
     * サーバに自分のログイン情報の変更を通知する
     */
    public static void updateLoginInfo(Context context, String mail, String password,
                                       RequestListener.SuccessListener<JSONObject> successListener,
                                       RequestListener.FailureListener failureListener) {
        ProfileRequest.getInstance(context).updateLoginInfo(mail, password, successListener,
                failureListener);
    }

    /**
     * Runs the wipe in doInBackground and then the reload in onPostExecute. The database is
     * therefore already emptied when the profile request starts. Services, pending requests and
     * alarms are stopped before the deletes, so they cannot write into tables that are being
     * cleared.
     */
    public void refresh(final Context context, final OnRefreshFinishListener finishListener) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // サービス止める
                ServiceUtil.stopAll(context);
                // リクエスト投げてるやつらをキャンセル
                VolleyManager.getInstance().requestAllClear();
                // 予定されているAlarmをキャンセル
                AlarmUtil.cancelAlarm(context);
                // Tables named here survive the refresh. Myselfs is kept, so the session and the
                // cached sInstance stay valid.
                List<String> keepTables = Arrays.asList(Myself.TABLE_NAME, "Users",
                        "Apps", "Pushes", "Packs", "Stickers", "Modals");
                for (TableInfo tableInfo : Cache.getTableInfos()) {
                    String tableName = tableInfo.getTableName();
                    if (!keepTables.contains(tableName)) {
                        // If one table fails on a constraint, the failure is logged to Crashlytics
                        // and the loop goes on with the next table, so the other tables are still
                        // cleared.
                        try {
                            new Delete().from(tableInfo.getType()).execute();
                        } catch (SQLiteConstraintException e) {
                            Crashlytics.setString("Myself#refresh", "DBテーブル削除エラー！tableName = " + tableName);
                            Crashlytics.logException(e);
                        }
                    } else {
                        LogUtils.LOGD("Myself", "Refresh keepTable : " + tableName);
                    }
                }

                // Clears the ORM's object cache after the deletes, so deleted entities are not
                // served from memory.
                ActiveAndroid.clearCache();

                SharedPreferencesHelper.refresh(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread. On success the feature list is fetched and its result
                // ignored. On failure MainActivity is restarted.
                super.onPostExecute(aVoid);

                User.getProfileList(context,
                        new RequestListener.SuccessListener<List<User>>() {
                            @Override
                            public void onResponse(List<User> response) {
                                FeatureRequest.getInstance(context).getFeatures(
                                        new RequestListener.SuccessListener() {
                                            @Override
                                            public void onResponse(Object response) {

                                            }
                                        },
                                        new RequestListener.FailureListener() {
                                            @Override
                                            public void onErrorResponse(CouplesError couplesError) {

                                            }
                                        });
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError couplesError) {
                                Intent mainIntent = new Intent(context, MainActivity.class);
                                // CLEAR_TASK together with NEW_TASK empties the back stack, so
                                // MainActivity becomes the only activity.
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(mainIntent);
                            }
                        });
                // The listener may be null. It fires as soon as the requests are sent, before
                // their results arrive.
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            }
        };
        task.execute();
    }

    public static void drop(final Context context, int couplesErrorCode) {
        // Only the cache is cleared here. Deleting the data is left to DataClearProgressActivity,
        // which receives the error code.
        sInstance = null;
        Intent intent = DataClearProgressActivity.createIntent(context, couplesErrorCode);
        // NEW_TASK allows starting the activity from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public String toString() {
        String sessionId = getSessionId();
        // Prints at most the first 10 characters of the session id. A 3-character id is printed
        // whole, and a 40-character id is cut to 10.
        return "SessionID: " + sessionId.substring(0, Math.min(10, sessionId.length())) + ", " + super.toString();
    }

    public static void updateHomeAnniversary(Context context,
                                             final long home_anniversary_event_id, final Date home_anniversary_start_at,
                                             final boolean home_anniversary_one_based_count,
                                             final RequestListener.SuccessListener<List<User>> successListener,
                                             final RequestListener.FailureListener failureListener) {

        // The server response is parsed on the thread pool and the resulting users are delivered
        // in onPostExecute.
        ProfileRequest.getInstance(context).updateHomeAnniversary(
                home_anniversary_event_id, home_anniversary_start_at,
                home_anniversary_one_based_count,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        final List<User> users = new ArrayList<>();
                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    users.addAll(UserParser.parseProfile(response));

                                } catch (JSONException e) {
                                    // A parse error is only printed. The success listener is still
                                    // called, with an empty or partly filled list.
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                successListener.onResponse(users);
                            }
                        };
                        // THREAD_POOL_EXECUTOR lets this parse run alongside other AsyncTasks
                        // instead of queuing behind them on the serial executor.
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError couplesError) {
                        failureListener.onErrorResponse(couplesError);
                    }
                });
    }

    public enum State {
        /**
         * Values returned by getState, from least to most complete setup.
         */
        LOGGED_OUT, NO_PARTNER, LOGGED_IN
    }

    public interface OnRefreshFinishListener {
        void onFinish();
    }

}
