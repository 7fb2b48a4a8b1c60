/*
 * Static helpers shared across the app. They query the package manager for install state and
 * version, and they inspect the foreground task through ActivityManager.getRunningTasks(1) to tell
 * which activity is on top or at the base. They also read display size, density, ringer mode and
 * keyguard state, and they convert between maps and JSON text. The only mutable state is the
 * static mOldClickTime, which every caller of the tap-debounce check shares, so a tap accepted on
 * one screen suppresses taps on any other within the window. URL helpers classify links as store
 * links or article pages, using the build's server type and the runtime server base URL.
 */
package jp.garrator.couples.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.BuildConfig;
import jp.garrator.couples.R;
import jp.garrator.couples.helper.ServerUrlHolder;
import jp.garrator.couples.ui.settings.passcode.PasscodeUnlockActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Default debounce window in milliseconds, used by the no-argument isDoubleClickEvent.
     */
    private static final long CLICK_DELAY = 1000L;
    /**
     * Time of the last accepted tap. It starts at 0, so the first call is accepted.
     */
    private static long mOldClickTime = 0;

    /**
     * Input-extra keys that addEmojiOptions sets to true on an EditText.
     */
    private static final String[] EMOJI_OPTIONS = {
            "allowEmoji",
            "allowDecoEmoji"
    };

    /**
     * アプリがインストールされているか確認する
     *
     * @param context
     * @param uri
     * @return true:インストール済 false:未インストール
     */
    public static boolean appInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and that
            // exception is what decides the result. The uri argument is used as a package name.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * アプリが受信タスクでの初回起動か判断する
     **/
    public static boolean isAppLaunchedAsFirstTask(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> infos = activityManager.getRunningTasks(1);
        // getRunningTasks(1) asks only for the most recent task, so index 0 is the foreground
        // task. Its baseActivity is the first activity of that task.
        ActivityManager.RunningTaskInfo info = infos.get(0);

        // True when the foreground task's root activity belongs to this app's package.
        return info.baseActivity.getPackageName().equals(context.getPackageName());
    }


    /**
     * activityManager を使用して指定したActivityがTopかどうかを判断する
     * フルパッケージ名で指定してください
     *
     * @param activity
     * @return
     */
    public static boolean isActiveActivity(Context context, String activity) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> infos = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo info = infos.get(0);
        // topActivity is the activity currently shown in that task. Its fully qualified class name
        // is compared with equals, so a simple class name never matches.
        String topActivity = info.topActivity.getClassName();

        return activity.equals(topActivity);
    }

    /**
     * 現在のActivityが一番下かどうかを調査する
     *
     * @param activity
     * @return
     */
    public static boolean isInStackBottom(Activity activity, List<String> exceptFor) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> infos = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo info = infos.get(0);
        // Both class names are logged at error level before the comparison.
        LogUtils.LOGE("packages/info", info.baseActivity.getClassName());
        LogUtils.LOGE("packages", activity.getClass().getName());

        // True when the caller itself is the root of the foreground task, or when that root is one
        // of the class names in exceptFor.
        return info.baseActivity.getClassName().equals(activity.getClass().getName())
                || exceptFor.contains(info.baseActivity.getClassName());


    }

    public static boolean isVisibleLockScreen(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Counts as visible when the system keyguard restricts input, or when
        // PasscodeUnlockActivity is on top of the foreground task.
        return keyguardManager.inKeyguardRestrictedInputMode() || isActiveActivity(context, PasscodeUnlockActivity.class.getName());
    }

    /**
     * アプリが終了されるかどうかを判断する
     *
     * @param activity
     * @return
     */
    public static boolean isAppClosing(Activity activity, List<String> closeList) {

        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> infos = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo info = infos.get(0);

        // Unlike isInStackBottom, closeList is checked against the calling activity's own class
        // name, not the task root, so an activity listed there always reports true.
        return info.baseActivity.getClassName().equals(activity.getClass().getName())
                || closeList.contains(activity.getClass().getName());

    }

    /**
     * 連打判定用
     */
    public static boolean isDoubleClickEvent() {
        return isDoubleClickEvent(CLICK_DELAY);
    }

    /**
     * 連打判定用
     *
     * @param delay
     */
    public static boolean isDoubleClickEvent(long delay) {
        long t = System.currentTimeMillis();
        long time = t - mOldClickTime;
        // Returns true and keeps the old timestamp when the tap comes within delay of the last
        // accepted tap; otherwise it records this tap. With delay 1000 and a tap accepted at 10000
        // ms, a tap at 10400 gives 400 and is rejected, while one at 11000 gives 1000 and is
        // accepted. A negative gap, as when the clock moves back, counts as a new tap.
        if (time >= 0 && time < delay) {
            return true;
        } else {
            mOldClickTime = t;
            return false;
        }
    }

    /**
     * アプリのバージョンコードを取得
     *
     * @param context
     * @return バージョンコード
     */
    public static int getVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the lookup threw, so callers get 0 as the fallback code, just as
        // getVersionName falls back to "0.0.0".
        return 0;
    }

    /**
     * アプリのバージョン名を取得
     *
     * @param context
     * @return バージョン名
     */
    public static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0.0.0";
    }


    public static int getDispWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display disp = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getSize fills the point in pixels. getDispHeight repeats the same lookup and returns y
        // instead of x.
        disp.getSize(size);

        return size.x;
    }


    public static int getDispHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display disp = windowManager.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

        return size.y;
    }

    /**
     * dpをpxに変換する（四捨五入）
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.625 gives 26.25 +
        // 0.5 = 26.75, which the cast turns into 26.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * KitKat端末であるかどうか
     */
    public static boolean hasKitKat() {
        // Each of these three checks compares the running API level with a fixed version code and
        // needs no context.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 絵文字対応
     */
    public static void addEmojiOptions(EditText editText) {
        // Passing true asks the view to create the extras bundle when none exists yet. Both emoji
        // flags are then set to true on it.
        Bundle bundle = editText.getInputExtras(true);
        if (bundle != null) {
            bundle.putBoolean(EMOJI_OPTIONS[0], true);
            bundle.putBoolean(EMOJI_OPTIONS[1], true);
        }
    }

    public static SpannableStringBuilder getUrlThumbText(Context context, String title, String description){

        // Stays null when both title and description are empty, so callers must handle a null
        // result.
        SpannableStringBuilder span = null;

        if(!TextUtils.isEmpty(title) || !TextUtils.isEmpty(description)){

            span = new SpannableStringBuilder();
            int startPos = 0;
            if(!TextUtils.isEmpty(title)){
                TextAppearanceSpan spanthemeTitle = new TextAppearanceSpan(context, R.style.URLThumbTitleTextAppearance);
                // The title span also covers the trailing newline: title "Ab" gives range 0 to 3,
                // and a description "xyz" then gets range 3 to 6.
                span.append(title + "\n");
                span.setSpan(spanthemeTitle, startPos, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if(!TextUtils.isEmpty(description)){
                TextAppearanceSpan spanDescription = new TextAppearanceSpan(context, R.style.URLThumbDescriptionTextAppearance);
                // startPos is set to the current length, so the description span starts after any
                // title text, or at 0 when there is no title.
                startPos = span.length();
                span.append(description);
                span.setSpan(spanDescription, startPos, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }


        return span;
    }


    /**
     * UrlMatchモジュールで利用する前の基本的な処理
     *
     * @param input
     * @return String
     */
    public static String preprocessForMatchUrl(String input) {
        String output = input;
        if (!TextUtils.isEmpty(input)) {
            // Replaces each full-width ideographic space with an ASCII space. Null and empty input
            // are returned unchanged.
            output = input.replace('　', ' ');
        }
        return output;
    }


    /**
     * PlayStoreのURLかどうかを識別
     *
     * @param url
     * @return boolean
     */
    public static boolean isPlayStoreLink(String url) {
        // These are plain substring checks, so the markers count wherever they appear in the
        // string.
        return url.contains("play.google.com/store/apps/details?id=") || url.contains("market://details?id=");
    }


    /**
     * Packageの導出処理
     *
     * @param url
     * @return String
     */
    public static String getPackageName(String url) {
        Uri uri = Uri.parse(url);
        // Returns the value of the id query parameter, or null when the URL has none.
        return uri.getQueryParameter("id");
    }


    /**
     * 連想配列をJsonStringに変換
     *
     * @param map
     * @return String
     */
    public static String mapToJsonString(Map map) {
        // A null map gives null; otherwise the map's entries become the JSON object's members.
        if (map == null) return null;
        return new JSONObject(map).toString();
    }

    /**
     * JSONオブジェクトを連想配列に変換する
     *
     * @param jsonString JSONString
     * @return Map
     */
    @SuppressWarnings("unchecked")
    public static Map jsonStringToMap(String jsonString) {
        if (jsonString == null) return null;
        Map t = null;
        try {
            JSONObject json_data = new JSONObject(jsonString);
            // Every value is read with getString, which turns numbers, booleans and nested objects
            // or arrays into their text form, so the map holds only String values.
            Iterator<String> itr = json_data.keys();
            t = new HashMap();
            while (itr.hasNext()) {
                String key = itr.next().toString();
                String val = json_data.getString(key);
                t.put(key, val);
            }
        } catch (JSONException e) {
            // Malformed JSON yields null rather than a partly filled map.
            t = null;
        }
        return t;
    }

    public static void hideIME(Context context, View rootView) {

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of any view in the window is enough. Flag 0 hides the keyboard however
        // it was shown.
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }


    public static boolean isMainThread(Context context) {
        // Compares the calling thread with the thread behind the context's main looper.
        return Thread.currentThread().equals(context.getMainLooper().getThread());
    }

    public static boolean isCouplesMiddlePage(String url) {

        // Starts false and is set only by a matching case in the switch or by the server base URL
        // check below.
        boolean result = false;

        // The article pages of the server in use (as set by couples.server.url) match too.
        if (url.startsWith(ServerUrlHolder.getInstance().getBaseServerUrl() + "article/")) {
            return true;
        }

        // The build's server type picks one fixed host, accepted over http or https. Types without
        // a case leave result unchanged.
        switch (BuildConfig.SERVER_TYPE) {
            case PRODUCTION:
                if (url.startsWith("http://app.service.example/article/") ||
                        url.startsWith("https://app.service.example/article/")) {
                    result = true;
                }
                break;
            case STAGING:
                if (url.startsWith("http://stage.service.example/article/") ||
                        url.startsWith("https://stage.service.example/article/")) {
                    result = true;
                }
                break;
            case RIKITAKE:
                if (url.startsWith("http://dev1.service.example/article/") ||
                        url.startsWith("https://dev1.service.example/article/")) {
                    result = true;
                }
                break;
            case YUMAN:
                if (url.startsWith("http://dev2.service.example/article/") ||
                        url.startsWith("https://dev2.service.example/article/")) {
                    result = true;
                }
                break;
            default:
                break;
        }
        // The article pages of the server the app is pointed at (ServerUrlHolder) are middle pages too.
        if (url.startsWith(ServerUrlHolder.getInstance().getBaseServerUrl() + "article/")) {
            result = true;
        }

        return result;
    }

    /**
     * マナーモードが設定されているか判別する
     *
     * @param context
     * @return
     */
    public static boolean isMannerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate both count as manner mode, so only the normal ringer mode returns
        // false.
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }
}
