/*
 * Wipes local app state after an error and restarts at the welcome screen. onCreate reads the
 * error code from the intent built by createIntent and drops pending thread-pool tasks. It then
 * starts one background task that waits and stops services, notifications, network requests and
 * alarms. The task clears image and database caches and deletes every table's rows, the session id
 * and shared preferences. At the end it opens WelcomeActivity in a fresh task. The back key is
 * swallowed while this runs.
 */
package jp.garrator.couples.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.garrator.activeandroid.ActiveAndroid;
import com.garrator.activeandroid.Cache;
import com.garrator.activeandroid.TableInfo;
import com.garrator.activeandroid.query.Delete;

import java.util.concurrent.ThreadPoolExecutor;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.ui.welcome.WelcomeActivity;
import jp.garrator.couples.util.AlarmUtil;
import jp.garrator.couples.util.ServiceUtil;
import jp.garrator.couples.util.VolleyManager;

public class DataClearProgressActivity extends BaseActivity {
    private final static String BUNDLE_COUPLES_ERROR_CODE = "bundle_couplesErrorCode";

    /**
     * Milliseconds to sleep before clearing begins, as Thread.sleep takes milliseconds.
     */
    private final static int WAIT_TIME = 5000;

    private int mCouplesErrorCode;

    public static Intent createIntent(Context context, int couplesErrorCode) {
        Intent intent = new Intent(context, DataClearProgressActivity.class);
        intent.putExtra(BUNDLE_COUPLES_ERROR_CODE, couplesErrorCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_clear_progress);
        // -1 when the intent carries no code, which matches no special case in onPostExecute.
        mCouplesErrorCode = getIntent().getIntExtra(BUNDLE_COUPLES_ERROR_CODE, -1);

        executeMigration();
    }

    /**
     * マイグレーションを実行します.
     */
    private void executeMigration() {
        // 実行中のAsyncTaskはそのまま放置して、未実行のものを削除する
        ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getQueue().clear();

        // Created after the queue was cleared, so this task itself is not among the removed ones.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Glide's memory cache is cleared here on the main thread, and its disk cache
                // later in doInBackground, as Glide requires for each.
                Glide.get(getApplicationContext()).clearMemory();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // ここで待機しておく。
                try {
                    Thread.sleep(WAIT_TIME);
                } catch (InterruptedException e) {
                    // An interrupted wait only prints the trace, and the clearing goes on.
                    e.printStackTrace();
                }

                ServiceUtil.stopAll(getApplicationContext());

                NotificationManager notificationManager =
                        (NotificationManager) DataClearProgressActivity.this.getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                VolleyManager.getInstance().requestAllClear();

                // アラーム削除
                AlarmUtil.cancelAlarm(getApplicationContext());

                // キャッシュ削除
                Glide.get(getApplicationContext()).clearDiskCache();
                ActiveAndroid.clearCache();

                // Deletes rows from every table the ORM has registered, after its in-memory cache
                // was cleared above.
                for (TableInfo tableInfo : Cache.getTableInfos()) {
                    new Delete().from(tableInfo.getType()).execute();
                }
                Myself.clearCache();

                SessionIdHolder.getInstance().clearSessionId();
                SharedPreferencesHelper.clearAll(getApplicationContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // 16: パートナー解除
                if (mCouplesErrorCode == 16) {
                    ToastHelper.shortMessage(getApplicationContext(), R.string.destroy_partner);
                }
                Intent intent = new Intent(DataClearProgressActivity.this, WelcomeActivity.class);
                // NEW_TASK together with CLEAR_TASK removes all existing activities of the task,
                // so no screen built on the wiped data remains to return to.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }.execute();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatched;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // 戻るキーを無効化する
                dispatched = true;
                break;
            default:
                dispatched = super.dispatchKeyEvent(event);
                break;
        }
        return dispatched;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
