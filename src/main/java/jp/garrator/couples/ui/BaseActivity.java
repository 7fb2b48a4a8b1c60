/*
 * Shared base for the app's screens, tying each activity's lifecycle to theming, analytics, the
 * passcode lock and article impression reporting. onCreate reports a push-driven open, applies the
 * theme and status bar colour, sets up the static app lock once, and registers a receiver whose
 * close callback marks the app closed, sends the close analytics and flushes impressions. onResume
 * and onPause drive the lock, Adjust and Facebook app events, and a persisted closed flag links a
 * close to the next resume. Article ids gathered through addArticleId sit in a static map until
 * notifyArticleList sends them as JSON and clears it. Title helpers, view lookup shortcuts and
 * runtime permission requests round out the class.
 */
package jp.garrator.couples.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.application.Couples;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.helper.PermissionCheckHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.UserActionHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.receiver.BaseReceiver;
import jp.garrator.couples.request.ArticleRequest;
import jp.garrator.couples.ui.album.DatePhotosPagerActivity;
import jp.garrator.couples.ui.album.DetailAlbumActivity;
import jp.garrator.couples.ui.album.KenBurnsActivity;
import jp.garrator.couples.ui.album.MediaImagePagerActivity;
import jp.garrator.couples.ui.album.PhotoDetailActivity;
import jp.garrator.couples.ui.calendar.EventChannelDetailActivity;
import jp.garrator.couples.ui.calendar.EventChannelDialogActivity;
import jp.garrator.couples.ui.plus.PlusMenuActivity;
import jp.garrator.couples.ui.plus.PlusRecommendedActivity;
import jp.garrator.couples.ui.settings.ThemeColorSettingActivity;
import jp.garrator.couples.ui.settings.passcode.AppLockManager;
import jp.garrator.couples.ui.settings.passcode.DefaultAppLock;
import jp.garrator.couples.ui.settings.passcode.PasscodeUnlockActivity;
import jp.garrator.couples.ui.talk.BackgroundImageActivity;
import jp.garrator.couples.ui.talk.MyStampActivity;
import jp.garrator.couples.ui.talk.TalkActivity;
import jp.garrator.couples.ui.talk.TalkNotificationActivity;
import jp.garrator.couples.ui.talk.TalkSettingActivity;
import jp.garrator.couples.ui.talk.TalkStickerSettingActivity;
import jp.garrator.couples.ui.trend.ArticleAdVideoActivity;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.ui.trend.DateSearchCategoryResultActivity;
import jp.garrator.couples.ui.trend.DateWeatherWebActivity;
import jp.garrator.couples.ui.trend.TrendActivity;
import jp.garrator.couples.ui.trend.TrendDetailActivity;
import jp.garrator.couples.ui.trend.TrendFavoriteActivity;
import jp.garrator.couples.ui.trend.TrendFeatureActivity;
import jp.garrator.couples.ui.trend.TrendSearchWordResultActivity;
import jp.garrator.couples.ui.trend.TrendWeeklyRankingActivity;
import jp.garrator.couples.ui.welcome.WelcomeActivity;
import jp.garrator.couples.ui.welcome.WelcomeFromUrlActivity;
import jp.garrator.couples.ui.welcome.WelcomeInvitePartnerActivity;
import jp.garrator.couples.ui.welcome.WelcomeLoginActivity;
import jp.garrator.couples.ui.welcome.WelcomeProfileActivity;
import jp.garrator.couples.ui.welcome.WelcomeWaitPartnerActivity;
import jp.garrator.couples.util.GAUtil;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AbstractActivity {
    /**
     * Shared preferences key for the closed flag, written by setClosedApp and read by isClosedApp,
     * so every activity instance sees the same value.
     */
    public static final String KEY_SHARED_IS_CLOSED_APP = "KEY_SHARED_IS_CLOSED_APP";

    /**
     * Static, so one lock serves every activity in the process; it is assigned in the first
     * onCreate of any subclass, before that instance's onResume or onPause use it.
     */
    private static DefaultAppLock appLock;
    /**
     * Handed to the lock as its disabled screens; the list form below is also used for the
     * stack-bottom check in onCreate.
     */
    private static final String[] APPLOCK_DISABLED_ACTIVITIES = new String[] { SplashActivity.class.getName(), TalkNotificationActivity.class.getName() };
    private static final List<String> APPLOCK_DISABLED_ACTIVITIES_LIST = Arrays.asList(APPLOCK_DISABLED_ACTIVITIES);
    /**
     * Activities skipped by the theming in onCreate and by the tap background in
     * setCustomTitleWithSmallSubTitle. The match is on getClass().getName(), so a subclass of a
     * listed activity is not skipped.
     */
    private static final List<String> THEME_NOT_APPLICABLE_ACTIVITIES_LIST = Arrays.asList(
            SplashActivity.class.getName(),
            OverlaySplashActivity.class.getName(),
            WelcomeFromUrlActivity.class.getName(),
            WelcomeActivity.class.getName(),
            WelcomeLoginActivity.class.getName(),
            WelcomeInvitePartnerActivity.class.getName(),
            WelcomeProfileActivity.class.getName(),
            WelcomeWaitPartnerActivity.class.getName(),
            KenBurnsActivity.class.getName(),
            MainActivity.class.getName(),
            TrendActivity.class.getName(),
            TrendFeatureActivity.class.getName(),
            TrendFavoriteActivity.class.getName(),
            TrendWeeklyRankingActivity.class.getName(),
            TalkActivity.class.getName(),
            DateSearchCategoryResultActivity.class.getName(),
            TrendSearchWordResultActivity.class.getName(),
            DateWeatherWebActivity.class.getName(),
            DetailAlbumActivity.class.getName(),
            PhotoDetailActivity.class.getName(),
            MediaImagePagerActivity.class.getName(),
            TrendDetailActivity.class.getName(),
            DateDetailAnotherPageActivity.class.getName(),
            PushActivity.class.getName(),
            DatePhotosPagerActivity.class.getName(),
            ArticleAdVideoActivity.class.getName(),
            EventChannelDetailActivity.class.getName(),
            PlusRecommendedActivity.class.getName(),
            PlusMenuActivity.class.getName(),
            EventChannelDialogActivity.class.getName(),
            PartnerInvitationActivity.class.getName(),
            DataClearProgressActivity.class.getName()
    );
    /**
     * Passed to Utils.isAppClosing when the back key is pressed.
     */
    private static final String[] APP_CLOSE_ACTIVITIES = new String[] { PasscodeUnlockActivity.class.getName() };
    private static final List<String> APP_CLOSE_ACTIVITIES_LIST = Arrays.asList(APP_CLOSE_ACTIVITIES);
    /**
     * Each instance registers its own receiver on the application context, so a close broadcast
     * reaches every live activity; sendGAAppClose's flag and the clearing in notifyArticleList
     * keep repeated callbacks from sending twice.
     */
    private BaseReceiver mReceiver;

    /**
     * Keys are a CategoryType prefix plus a filter id, such as "a_12", each mapped to the article
     * ids seen under it; filled by addArticleId and emptied by notifyArticleList.
     */
    protected static Map<String, List<Long>> sNotifyArticleIds = new HashMap<String, List<Long>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras missing from a normal launch come back as null from getStringExtra, so both
        // arguments may be null.
        UserActionHelper.sendOpenAppFromPush(this,
                getIntent().getStringExtra("jp.garrator.couples.TARGET"),
                getIntent().getStringExtra("jp.garrator.couples.PUSH_MESSAGE"));

        // Every screen except MainActivity drops the push extras once reported, so a later
        // onCreate with this same intent does not report the push open again.
        if (!MainActivity.class.getName().equals(getClass().getName())) {
            getIntent().removeExtra("jp.garrator.couples.TARGET");
            getIntent().removeExtra("jp.garrator.couples.PUSH_MESSAGE");
        }

        // Let the status bar color be set by the app
        if (Utils.hasLollipop()) {
            // Window.setStatusBarColor only has effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set
            // and translucent status cleared.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // setTheme has to run before the subclass inflates its layout, so subclasses must call
        // super.onCreate before setContentView.
        final ThemeColorItem themeColor = ThemeColorHelper.getTheme(this);
        // Three outcomes: with talk-only off, the chosen theme goes to every themable screen; with
        // it on, only the talk-related screens below get it and the rest get RED. For example,
        // with talk-only on, TalkSettingActivity gets the chosen theme and a settings screen
        // outside that set gets RED.
        if(!THEME_NOT_APPLICABLE_ACTIVITIES_LIST.contains(getClass().getName())) {
            if(!ThemeColorHelper.isThemeColorTalkOnly(this)) {
                setTheme(themeColor.getThemeResId());
                setStatusBarColor(themeColor.getStatusBarColorResId());
            } else if(TalkActivity.class.getName().equals(getClass().getName()) ||
                    ThemeColorSettingActivity.class.getName().equals(getClass().getName()) ||
                    TalkSettingActivity.class.getName().equals(getClass().getName()) ||
                    MyStampActivity.class.getName().equals(getClass().getName()) ||
                    TalkStickerSettingActivity.class.getName().equals(getClass().getName()) ||
                    BackgroundImageActivity.class.getName().equals(getClass().getName())) {
                // トークだけ
                setTheme(themeColor.getThemeResId());
                setStatusBarColor(themeColor.getStatusBarColorResId());
            } else {
                setTheme(ThemeColorItem.RED.getThemeResId());
                setStatusBarColor(ThemeColorItem.RED.getStatusBarColorResId());
            }
        }
        ((Couples)getApplication()).setContext(this);
        // AppLock 初期化処理
        if (appLock == null) {
            // Runs once per process, because the static field keeps the lock after this first
            // assignment.
            AppLockManager.getInstance().enableDefaultAppLockIfAvailable(this);
            appLock = AppLockManager.getInstance().getCurrentAppLock();
            appLock.setDisabledActivities(APPLOCK_DISABLED_ACTIVITIES);
        }

        mReceiver = new BaseReceiver();
        // The order matters: the closed flag is set first so the next onResume triggers the lock
        // even if the analytics or the impression flush fails.
        mReceiver.setListener(new BaseReceiver.OnReceiveListener() {
            @Override
            public void onClose() {
                setClosedApp(true);
                sendGAAppClose();
                // 閲覧APIに通知
                notifyArticleList();
            }
        });
        // onClose のBroadcastを Receiveするためのリスナ登録
        getApplicationContext().registerReceiver(mReceiver, mReceiver.getFilter());
        // When Utils.isInStackBottom reports that a lock-disabled screen (splash or talk
        // notification) sits at the bottom of the stack, the app is marked closed so the next
        // onResume hands control to the lock.
        if (Utils.isInStackBottom(this, APPLOCK_DISABLED_ACTIVITIES_LIST)) {
            setClosedApp(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers push intents delivered to an existing instance; unlike onCreate, the extras are
        // not removed and getIntent keeps the old intent.
        UserActionHelper.sendOpenAppFromPush(this, intent.getStringExtra("jp.garrator.couples.TARGET"), intent.getStringExtra("jp.garrator.couples.PUSH_MESSAGE"));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStatusBarColor() {
        // Default red status bar for subclasses that call it without a resource.
        setStatusBarColor(R.color.status_bar_red);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStatusBarColor(int resId) {
        // No-op below Lollipop, where the window has no status bar colour setter.
        if (Utils.hasLollipop()) {
            getWindow().setStatusBarColor(getResources().getColor(resId));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subclasses opt in by overriding getGAScreenName; a null or empty name sends no screen
        // view.
        String gaScreenName = getGAScreenName();
        if (!TextUtils.isEmpty(gaScreenName)) {
            GAUtil.sendView(this, gaScreenName);
        }
        ((Couples)getApplication()).setScreenOffGASend(false);
    }
    @Override
    public void onResume() {
        super.onResume();
        // A language mismatch restarts through I18nProgressActivity with CLEAR_TOP and finishes
        // this screen; the rest of onResume still runs for this instance.
        if (!I18nHelper.useSameLanguage(this)) {
            Intent intent = new Intent(this, I18nProgressActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // AppLock
        if (isClosedApp()) {
            // The flag set by a close broadcast or the stack-bottom check is consumed here: the
            // lock is told of the resume, the flag is reset, and the session timer starts over.
            // Sequence: close sets true, the next resume locks and sets false, later resumes skip
            // this block.
            appLock.onActivityResumed(this);
            setClosedApp(false);
            ((Couples)getApplication()).resetSessionTime();
        }
        // Paired with the Adjust and Facebook pause calls in onPause so each foreground session is
        // counted.
        Adjust.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AppLock
        appLock.onActivityPaused(this);
        Adjust.onPause();
        AppEventsLogger.deactivateApp(this, "YOUR_FACEBOOK_APP_ID");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected String getGAScreenName() {
        // Hook for onStart; the default null means no screen view is sent.
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is caught and logged so onDestroy completes.
            getApplicationContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Plain text title with the up arrow; any custom view set by the custom title helpers is
        // hidden again.
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    protected void setEmptyTitle() {
        // A single space, not an empty string, so setTitle still shows a title area that reads
        // blank.
        setTitle(" ");
    }

    public void setCustomTitle(CharSequence title) {
        // The layout is inflated with a null parent and must hold a TextView with id title, or
        // findViewById returns null and setText throws. Up and home are hidden, so the custom view
        // is the whole bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customTitle = inflater.inflate(R.layout.action_bar_title, null);
            TextView textViewCustomTitle = (TextView) customTitle.findViewById(R.id.title);
            textViewCustomTitle.setText(title);
            actionBar.setCustomView(customTitle);
        }
    }

    public void setCustomTitleWithSubTitle(final CharSequence title, final CharSequence sub) {
        // Same as setCustomTitle, with a second layout that must also hold a TextView with id
        // sub_title.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customTitle = inflater.inflate(R.layout.action_bar_title_with_sub, null);
            TextView textViewCustomTitle = (TextView) customTitle.findViewById(R.id.title);
            textViewCustomTitle.setText(title);
            TextView textViewCustomSubTitle = (TextView) customTitle.findViewById(R.id.sub_title);
            textViewCustomSubTitle.setText(sub);
            actionBar.setCustomView(customTitle);
        }
    }

    public void setCustomTitleWithSmallSubTitle(final CharSequence title, final CharSequence sub) {
        // Besides the two texts, the whole custom view becomes a tap target that finishes the
        // activity, acting as back.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customTitle = inflater.inflate(R.layout.action_bar_title_with_small_sub, null);
            // The tap background follows the same rules as onCreate: only on themable screens and
            // only when talk-only is off.
            if(!THEME_NOT_APPLICABLE_ACTIVITIES_LIST.contains(getClass().getName()) && !ThemeColorHelper.isThemeColorTalkOnly(this)) {
                ThemeColorItem themeColor = ThemeColorHelper.getTheme(this);
                customTitle.setBackgroundResource(themeColor.getColorOnTapResId());
            }
            TextView textViewCustomTitle = (TextView) customTitle.findViewById(R.id.title);
            textViewCustomTitle.setText(title);

            TextView textViewCustomSubTitle = (TextView) customTitle.findViewById(R.id.sub_title);
            textViewCustomSubTitle.setText(sub);

            actionBar.setCustomView(customTitle);

            customTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    protected void setTitleUnEnableHome(final int resourceId) {
        // Resource title without the up arrow.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(resourceId);
        }
    }

    public void setTitleWithSubTitle(final CharSequence title, final CharSequence sub) {
        // Text title and subtitle with the up arrow.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
            actionBar.setSubtitle(sub);
        }
    }

    public void setTitleWithSubTitleUnEnableHome(final CharSequence title, final CharSequence sub) {
        // Text title and subtitle without the up arrow.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
            actionBar.setSubtitle(sub);
        }
    }

    @Override
    public void setTitle(final int resourceId) {
        // Resource version of setTitle(CharSequence): same flags, up arrow shown.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(resourceId);
        }
    }

    public void setTitleWithSubTitle(final int resourceId, final int subResourceId) {
        // Resource title and subtitle with the up arrow.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(resourceId);
            actionBar.setSubtitle(subResourceId);
        }
    }

    private void setClosedApp(boolean isClosedApp) {
        // Persisted rather than held in a field, so all activities share it and it outlives this
        // instance and the process.
        SharedPreferencesHelper.save(this, KEY_SHARED_IS_CLOSED_APP, isClosedApp);
        LogUtils.LOGE("baseReceiver", "" + isClosedApp);
    }

    private boolean isClosedApp() {
        // Read through getBooleanInitTrue; onResume treats true as a pending lock.
        return SharedPreferencesHelper.getBooleanInitTrue(this, KEY_SHARED_IS_CLOSED_APP);
    }

    protected View getV(int id) {
        // The typed lookups below cast findViewById, so a view of another type throws
        // ClassCastException and a missing id gives null.
        return findViewById(id);
    }

    protected Button getBtn(int id) {
        return (Button) findViewById(id);
    }

    protected ImageButton getIBtn(int id) {
        return (ImageButton) findViewById(id);
    }

    protected TextView getTv(int id) {
        return (TextView) findViewById(id);
    }

    protected ImageView getIv(int id) {
        return (ImageView) findViewById(id);
    }

    protected EditText getEt(int id) {
        return (EditText) findViewById(id);
    }

    protected ViewPager getVp(int id) {
        return (ViewPager) findViewById(id);
    }

    protected ProgressBar getPb(int id) {
        return (ProgressBar) findViewById(id);
    }

    protected ListView getLv(int id) {
        return (ListView) findViewById(id);
    }

    protected ScrollView getSv(int id) {
        return (ScrollView) findViewById(id);
    }

    protected TextView getTv(View view, int id) {
        // Searches inside the given view, such as an inflated row, instead of the activity layout.
        return (TextView) view.findViewById(id);
    }

    protected GridView getGv(int id) {
        return (GridView) findViewById(id);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only back key presses (ACTION_DOWN) are examined; every event still goes to super, so
        // back is handled as usual after any close event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // Takes the top running task; a null entry sends the close event directly,
                    // otherwise Utils.isAppClosing decides with PasscodeUnlockActivity as the
                    // closing screen list.
                    List<ActivityManager.RunningTaskInfo> recentTaskInfos = activityManager.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo recentTaskInfo = recentTaskInfos.get(0);
                    if (recentTaskInfo != null) {
                        if (Utils.isAppClosing(this, APP_CLOSE_ACTIVITIES_LIST)) {
                            sendGAAppClose();
                        }
                    } else {
                        sendGAAppClose();
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * テーマ切り替えを画面に反映させる
     */
    public void reflectTheme() {
        // Requests the opposite orientation and then the current one, leaving the request pinned
        // to the current orientation; an orientation that is neither landscape nor portrait
        // requests nothing.
        Configuration config = getResources().getConfiguration();
        int systemConfig = Configuration.ORIENTATION_UNDEFINED;
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            systemConfig = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(systemConfig);
            systemConfig = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            setRequestedOrientation(systemConfig);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            systemConfig = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            setRequestedOrientation(systemConfig);
            systemConfig = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(systemConfig);
        }
    }

    private void sendGAAppClose() {
        // Example: back on the last screen sends the close event and sets the flag; the close
        // broadcast then calls this again and is skipped until onStart clears the flag.
        if (!((Couples)getApplication()).getScreenOffGASend()) {
            // The label is the session seconds rounded by GAUtil.sessionTimeRounding, with an
            // empty extra and a value of 0.
            GAUtil.sendEvent(this, "アプリ滞在時間", GAUtil.sessionTimeRounding(((Couples)getApplication()).getSessionSeconds()), "", 0L);
            GAUtil.sendView(this, "アプリを閉じる");
            ((Couples)getApplication()).setScreenOffGASend(true);
        }
    }

    /**
     * カメラ、ギャラリーアクセスパーミッション確認
     */
    protected boolean canCamera() {
        // Requests only what is missing. Example: camera granted and storage denied requests read
        // and write storage with code 1. A false return means a request is pending, and its result
        // arrives later in onRequestPermissionsResult.
        boolean result = true;
        final Context context = getApplicationContext();
        final boolean isCameraGranted = PermissionCheckHelper.checkSelfPermission(context, Manifest.permission.CAMERA);
        final boolean isStorageGranted = PermissionCheckHelper.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && PermissionCheckHelper.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!isCameraGranted || !isStorageGranted) {
            String[] permissionsCheck;
            if (isCameraGranted) {
                permissionsCheck = new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            } else if (isStorageGranted) {
                permissionsCheck = new String[]{Manifest.permission.CAMERA};
            } else {
                permissionsCheck = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
            requestPermissions(permissionsCheck, 1);
            result = false;
        }
        return result;
    }

    /**
     * ギャラリーアクセスの許可を取得しているかどうかを返す
     *
     * @return ストレージアクセス権限を保持しているかどうか
     */
    protected boolean canStorage() {
        // Both storage permissions are requested together with code 2 if either is missing.
        boolean result = true;
        final Context context = getApplicationContext();
        final boolean spermission = PermissionCheckHelper.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        final boolean dpermission = PermissionCheckHelper.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!spermission || !dpermission) {
            requestPermissions(new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
            result = false;
        }
        return result;
    }

    /**
     * 位置情報アクセス権限確認
     */
    protected boolean canLocation() {
        // Fine and coarse location are requested together with code 4 if either is missing.
        boolean result = true;
        final Context context = getApplicationContext();
        final boolean locPermission = PermissionCheckHelper.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        final boolean corsePermission = PermissionCheckHelper.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!locPermission || !corsePermission) {
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 4);
            result = false;
        }
        return result;
    }

    /**
     * パーミッション申請個別ロジック
     * @param permission 確認するパーミッション
     * @param requestCode 申請時のリクエストコード
     * @return 許可済みかどうか
     */
    protected boolean canFunction(final String permission, final int requestCode) {
        // Single permission check for callers that pick their own request code, which comes back
        // in the framework callback.
        boolean result = true;
        final Context context = getApplicationContext();
        if (!PermissionCheckHelper.checkSelfPermission(context, permission)) {
            requestPermissions(new String[]{permission}, requestCode);
            result = false;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code and grant array are dropped; results are read again through
        // PermissionCheckHelper and passed to the overload below, which subclasses override.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Pair<String, Boolean>> resultList = PermissionCheckHelper.getPermissionResultList(this, permissions);
        onRequestPermissionsResult(resultList);
    }

    protected void onRequestPermissionsResult(@NonNull final List<Pair<String, Boolean>> permissions) {
        // Any false entry counts as a denial; an empty list, as from a cancelled request, shows
        // nothing.
        boolean deny = false;
        for (final Pair<String, Boolean> permission : permissions) {
            if (!permission.second) {
                deny = true;
            }
        }

        // どれか一つでも拒否された時
        if (deny) {
            // Default reaction to a denial is a short toast from a string resource; subclasses
            // replace this by overriding.
            ToastHelper.shortMessage(this, R.string.chat_voice_canceled);
        }
    }

    /**
     * The prefixes let one map hold ids from both kinds of category, and the matching JSON
     * parameter is chosen when they are sent.
     */
    public enum CategoryType {
        // 複数ある場合、キーが重複する場合はEnumに「先に」定義されたキーを優先検索する
        ARTICLE_CATEGORY("article_category_id", "a_"),
        FEATURE_CATEGORY("feature_category_id", "f_"),
        ;

        /**
         * Used as the JSON key for the category id in notifyArticleList.
         */
        final String paramName;
        final String keyTop;
        /**
         * Fallback for keys that begin with no known prefix.
         */
        static final CategoryType DEFAULT_TYPE = ARTICLE_CATEGORY;

        CategoryType(final String paramName, final String keyTop) {
            this.paramName = paramName;
            this.keyTop = keyTop;
        }

        /**
         * 記事IDリストから呼ばれた際に判別用プレフィックス箇所を呼び出し、IDの値のみに絞って返す。
         * @param categoryKey プレフィックスと値で構成されたキー
         * @return 値
         */
        String getId(final String categoryKey) {
            // Drops as many leading characters as this type's prefix has. Example:
            // FEATURE_CATEGORY on "f_34" gives "34". Keys from addArticleId always start with a
            // prefix, so findKeyTop picks the matching type for them.
            return categoryKey.substring(this.keyTop.length());
        }

        /**
         * 記事IDの種類を判別するためにレコード作成時に記事IDからプレフィックスを呼び、返す。
         * @param categoryKey プレフィックスを含むレコードのキー
         * @return 判別されたカテゴリ種別
         */
        static CategoryType findKeyTop(final String categoryKey) {
            // 先に定義された順から、存在する場合はそのCategoryを返す
            for (final CategoryType type : CategoryType.values()) {
                // values() runs in declaration order, so when two prefixes match, the type
                // declared first wins.
                if (categoryKey.startsWith(type.keyTop)) {
                    return type;
                }
            }

            // 該当しない場合はDEFAULT_TYPEを返す
            return DEFAULT_TYPE;
        }
    }

    /**
     * インプレ対応のために設定可能なぶんは全てインプレ送信対象として格納（カテゴリ別）
     * @param type        記事タイプ
     * @param filterId    フィルタID
     * @param article    記事
     */
    public static void addArticleId(final CategoryType type, final long filterId, final Article article) {

        // A null article adds nothing; the map is rebuilt if a subclass set the protected field to
        // null.
        if (article != null) {
            if (sNotifyArticleIds == null) {
                sNotifyArticleIds = new HashMap<String, List<Long>>();
            }

            // Enumの prefix を付与して キー構成
            final String categoryKey = type.keyTop + filterId;

            if (sNotifyArticleIds.containsKey(categoryKey)) {
                final List<Long> articleIdList = sNotifyArticleIds.get(categoryKey);
                // An article is recorded once per key but may appear under several keys.
                if (!articleIdList.contains(article.getArticleId())) {
                    articleIdList.add(article.getArticleId());
                    LogUtils.LOGE("BaseActivity", "閲覧API通知　カテゴリーID[" + filterId + "] 記事ID[" + article.getArticleId() + "] タイトル[" + article.getTitle() + "]");
                }
            } else {
                final List<Long> articleIdList = new ArrayList<Long>();
                articleIdList.add(article.getArticleId());
                sNotifyArticleIds.put(categoryKey, articleIdList);
                LogUtils.LOGE("BaseActivity", "閲覧API通知　カテゴリーID[" + filterId + "] 記事ID[" + article.getArticleId() + "] タイトル[" + article.getTitle() + "]");
            }
        }
    }

    /**
     * インプレ通知
     */
    public void notifyArticleList() {
        // Builds one object per key. Example: {"a_3": [10, 11]} becomes [{"article_category_id":
        // "3", "article_ids": [10, 11]}]; the id is a string because getId returns one, and entry
        // order follows HashMap iteration.
        if (sNotifyArticleIds != null && !sNotifyArticleIds.isEmpty()) {
            final JSONArray jsonArray = new JSONArray();
            for (final Map.Entry<String, List<Long>> notifyArticleIds : sNotifyArticleIds.entrySet()) {
                final JSONArray articleIdList = new JSONArray();
                for (final Long id : notifyArticleIds.getValue()) {
                    articleIdList.put(id);
                }
                try {
                    final JSONObject jsonObject = new JSONObject();
                    CategoryType type = CategoryType.findKeyTop(notifyArticleIds.getKey());
                    jsonObject.put(type.paramName, type.getId(notifyArticleIds.getKey()));
                    jsonObject.put("article_ids", articleIdList);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.LOGD("BaseActivity", "https://api.example:443/api/article_actions/create" + " , type = " + ArticleRequest.ArticleActionType.IMPRESSION_IN_VIEW.getActionType() + ", ArticleIds[" + jsonArray.toString() + "]");
            // All categories go in one IMPRESSION_IN_VIEW action, with the other arguments passed
            // as null or -1.
            Article.createAction(this, ArticleRequest.ArticleActionType.IMPRESSION_IN_VIEW, null, -1L, jsonArray.toString(), -1);
            // Cleared right after the call returns, so this method keeps no ids for a retry and a
            // second close finds the map empty.
            sNotifyArticleIds.clear();
        }
    }
}
