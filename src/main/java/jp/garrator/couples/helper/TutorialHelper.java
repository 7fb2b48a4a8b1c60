/*
 * Keeps onboarding and prompt state in shared preferences through SharedPreferencesHelper, one key
 * per flag or counter, each read or written by small static methods. setUserInstallType compares
 * the running package version with the stored one to decide whether the user counts as a new
 * install. incrementNumberOfStarts feeds the start counter that isAppRateShowTiming and
 * isMailTutorialShowTiming test. userCreate turns the per-screen show* tutorials on for a fresh
 * account, and login marks a different set of items as handled. Flags differ in polarity: each
 * show* key is written true by userCreate and false by its finish* method, while the disable*
 * methods, saveMailTutorial and saveAppRateEnd write true.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.garrator.couples.ui.talk.TalkHelper;

public class TutorialHelper {
    /**
     * Stored values live under these exact strings, so renaming one leaves anything already saved
     * under the old string unreadable to these methods.
     */
    public static final String KEY_SHARED_PREFERENCE_NUMBER_OF_STARTS = "jp.garrator.couples.KEY_SHARED_PREFERENCE_NUMBER_OF_STARTS";
    public static final String KEY_SHARED_PREFERENCE_LOCATION_SETTING = "jp.garrator.couples.KEY_SHARED_PREFERENCE_LOCATION_SETTING";
    public static final String KEY_SHARED_PREFERENCE_APP_RATE_FRAG = "jp.garrator.couples.KEY_SHARED_PREFERENCE_APP_RATE_FRAG";
    public static final String KEY_SHARED_PREFERENCE_MAIL_REGISTRATION = "jp.garrator.couples.KEY_SHARED_PREFERENCE_MAIL_REGISTRATION";
    public static final String KEY_SHARED_PREFERENCE_VERSION_CODE = "jp.garrator.couples.KEY_SHARED_PREFERENCE_VERSION_CODE";
    public static final String KEY_SHARED_PREFERENCE_VERSION_NAME = "jp.garrator.couples.KEY_SHARED_PREFERENCE_VERSION_NAME";
    public static final String KEY_SHARED_PREFERENCE_IS_NEW_INSTALL_USER = "jp.garrator.couples.KEY_SHARED_PREFERENCE_IS_NEW_INSTALL_USER";

    public static final String KEY_SHARED_PREFERENCE_CHANGE_BACKGROUND_IMAGE = "jp.garrator.couples.KEY_SHARED_PREFERENCE_CHANGE_BACKGROUND_IMAGE";
    public static final String KEY_SHARED_PREFERENCE_TAP_CHAT_MENU_PULL_DOWN = "jp.garrator.couples.KEY_SHARED_PREFERENCE_TAP_CHAT_MENU_PULL_DOWN";
    public static final String KEY_SHARED_PREFERENCE_TAP_CHAT_BACKGROUND_MENU = "jp.garrator.couples.KEY_SHARED_PREFERENCE_TAP_CHAT_BACKGROUND_MENU";
    public static final String KEY_SHARED_PREFERENCE_NUM_CHAT_VISITED = "jp.garrator.couples.KEY_SHARED_PREFERENCE_NUM_CHAT_VISITED";

    public static final String KEY_SHARED_PREFERENCE_SHOWED_BACKGROUND_SHARE = "jp.garrator.couples.KEY_SHARED_PREFERENCE_SHOWED_BACKGROUND_SHARE";
    public static final String KEY_SHARED_PREFERENCE_SHOWED_BACKGROUND_REVIEW = "jp.garrator.couples.KEY_SHARED_PREFERENCE_SHOWED_BACKGROUND_REVIEW";
    public static final String KEY_SHARED_PREFERENCE_SHOWED_EYECATCH_ALBUM_TUTORIAL = "jp.garrator.couples.KEY_SHARED_PREFERENCE_SHOWED_EYECATCH_ALBUM_TUTORIAL";
    public static final String KEY_SHARED_PREFERENCE_SHOWED_CALENDAR_RENEWAL_TUTORIAL = "jp.garrator.couples.KEY_SHARED_PREFERENCE_SHOWED_CALENDAR_RENEWAL_TUTORIAL";
    /**
     * From here most keys have no package prefix, and the trend and article keys carry an extra
     * suffix; they are read exactly as written, so they must not be reworded to match the prefixed
     * ones.
     */
    public static final String KEY_SHARED_PREFERENCE_START_TUTORIAL = "KEY_SHARED_PREFERENCE_START_TUTORIAL";
    public static final String KEY_SHARED_PREFERENCE_SHOW_BEGINNER_TUTORIAL = "KEY_SHARED_PREFERENCE_SHOW_BEGINNER_TUTORIAL";
    public static final String KEY_SHARED_PREFERENCE_BEGINNER_TUTORIAL_STEP = "KEY_SHARED_PREFERENCE_BEGINNER_TUTORIAL_STEP";
    public static final String KEY_SHARED_PREFERENCE_SHOW_ANNIVERSARY_TUTORIAL= "KEY_SHARED_PREFERENCE_SHOW_ANNIVERSARY_TUTORIAL";
    public static final String KEY_SHARED_PREFERENCE_SHOW_CALENDAR_TUTORIAL = "KEY_SHARED_PREFERENCE_SHOW_CALENDAR_TUTORIAL";
    public static final String KEY_SHARED_PREFERENCE_SHOW_HOME_COVERIMAGE_TUTORIAL = "KEY_SHARED_PREFERENCE_SHOW_HOME_COVERIMAGE_TUTORIAL";
    public static final String KEY_SHARED_PREFERENCE_SHOW_CHAT_TUTORIAL = "KEY_SHARED_PREFERENCE_SHOW_CHAT_TUTORIAL";
    public static final String KEY_SHARED_PREFERENCE_SHOW_TREND_CATEGORY_TUTORIAL = "KEY_SHARED_PREFERENCE_SHOW_TREND_CATEGORY_TUTORIAL";
    public static final String KEY_SHARED_PREFERENCE_SHOW_DATE_DETAIL_TUTORIAL = "KEY_SHARED_PREFERENCE_SHOW_DATE_DETAIL_TUTORIAL";
    public static final String KEY_SHARED_PREFERENCE_TREND_FAVORITE_TUTORIAL = "KEY_SHARED_PREFERENCE_TREND_FAVORITE_TUTORIAL_v370";
    public static final String KEY_SHARED_PREFERENCE_TREND_PICK_TUTORIAL = "KEY_SHARED_PREFERENCE_TREND_PICK_TUTORIAL_v370";
    public static final String KEY_SHARED_PREFERENCE_ARTICLE_AREA_TUTORIAL = "KEY_SHARED_PREFERENCE_ARTICLE_AREA_TUTORIAL_v350";
    public static final String KEY_SHARED_PREFERENCE_TALK_SEARCH_TUTORIAL = "KEY_SHARED_PREFERENCE_TALK_SEARCH_TUTORIAL";

    // 実行時のバージョンと前回起動時のバージョンを比較して、新規インストールかどうかのフラグを保存する
    // バージョンを保存しておく
    public static void setUserInstallType(Context context) {
        // This is read before any write because a zero here is what marks a first run; within this
        // class only this method and isVersionCodeUpped write this key.
        int saved = SharedPreferencesHelper.getInteger(context, KEY_SHARED_PREFERENCE_VERSION_CODE);

        PackageInfo packageInfo = null;
        try {
            // Only versionCode and versionName of the result are used below; if the lookup throws,
            // the trace is printed and packageInfo stays null.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A zero read is taken as no version on record: the user is flagged as a new install, and
        // the code and name are stored as the baseline for later starts. Example: the first launch
        // of a build with versionCode 42 stores 42 and sets the flag true.
        if (saved == 0) {
            // 新規ユーザーのフラグを保存
            SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_IS_NEW_INSTALL_USER, true);
            // バージョン情報を保存
            SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_VERSION_CODE, packageInfo.versionCode);
            SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_VERSION_NAME, packageInfo.versionName);
        } else {
            // On later starts the flag is cleared once the code rises or the name changes; if
            // neither moved, nothing is written, so a new install stays flagged until the first
            // update. Because of the else-if, when the code rises the name is not compared and the
            // stored name is not refreshed on that start. Example: stored 42 and running 43 saves
            // 43 and clears the flag.
            if (isVersionCodeUpped(context, packageInfo.versionCode)) {
                SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_IS_NEW_INSTALL_USER, false);
            } else if (isVersionNameUpped(context, packageInfo.versionName)) {
                SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_IS_NEW_INSTALL_USER, false);
            }
        }
    }

    public static boolean isNewInstallUser(Context context) {
        // True from the first-run branch of setUserInstallType until a version change clears it;
        // nothing here sets it true again afterward.
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_IS_NEW_INSTALL_USER);
    }

    // 起動回数をカウント
    // 起動回数を保存しておく
    public static void incrementNumberOfStarts(Context context) {
        // Each call advances by one the counter that the rate and mail timing checks are tested
        // against.
        int number = SharedPreferencesHelper.getInteger(context, KEY_SHARED_PREFERENCE_NUMBER_OF_STARTS);
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_NUMBER_OF_STARTS, number+1);
    }

    public static void setWeatherTurorialEnd(Context context, boolean is) {
        // Stores under the location-setting key, so this end flag and that setting are one shared
        // value.
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_LOCATION_SETTING, is);
    }

    public static boolean isWeatherTutorialEnd(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_LOCATION_SETTING);
    }

    // アプリ評価フラグの保存・取得
    public static void saveAppRateEnd(Context context) {
        // Only ever writes true; no method in this class clears the rate flag.
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_APP_RATE_FRAG, true);
    }

    public static boolean isAppRateEnd(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_APP_RATE_FRAG);
    }

    // アプリ評価の表示タイミング
    public static boolean isAppRateShowTiming(Context context) {
        // True whenever the start count is a multiple of 9, so 9, 18 and 27 starts pass while 10
        // does not; a count of 0 also passes since 0 % 9 is 0. The rate flag from saveAppRateEnd
        // is not read here.
        int number = SharedPreferencesHelper.getInteger(context, KEY_SHARED_PREFERENCE_NUMBER_OF_STARTS);
        int showTiming = 9;
        return number%showTiming == 0;
    }

    public static void saveMailTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_MAIL_REGISTRATION, true);
    }

    public static boolean isShowMailTutorial(Context context) {
        // Returns the flag that saveMailTutorial and login write true; no method in this class
        // writes false to it.
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_MAIL_REGISTRATION);
    }

    // メール登録のタイミング
    public static boolean isMailTutorialShowTiming(Context context) {
        // 起動回数がしきい値を超えていれば表示しない
        final int MaxTiming = 15; // 最大起動回数
        final int showTiming = 5; // このタイミングで表示する

        int startNum = SharedPreferencesHelper.getInteger(context, KEY_SHARED_PREFERENCE_NUMBER_OF_STARTS);

        // Counts above 15 give false; at 15 or below, multiples of 5 give true. Traced: 5, 10 and
        // 15 give true, 7 gives false, 20 gives false because 15 < 20, and 0 gives true since 0 %
        // 5 is 0.
        if (MaxTiming < startNum) {
            return false;
        } else {
            return startNum % showTiming == 0;
        }
    }

    // バージョンコードが上昇しているかを返す
    private static boolean isVersionCodeUpped(Context context, int currentVersion) {
        // Besides answering, this saves the running code when it is higher, so a second call with
        // the same code returns false. A lower code, such as stored 43 and running 42, returns
        // false and leaves 43 stored.
        int savedVersion = SharedPreferencesHelper.getInteger(context, KEY_SHARED_PREFERENCE_VERSION_CODE);
        if (currentVersion > savedVersion) {
            SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_VERSION_CODE, currentVersion);
            return true;
        } else {
            return false;
        }
    }

    // バージョン名が上昇しているかを返す
    private static boolean isVersionNameUpped(Context context, String currentVersionName) {
        String savedVersionName = SharedPreferencesHelper.getString(context, KEY_SHARED_PREFERENCE_VERSION_NAME);
        // Any difference counts, not only a higher name: going from 2.1 to 2.0 also returns true
        // and stores 2.0. currentVersionName is the receiver of equals, so a null stored name
        // compares unequal and the current name is saved.
        if (currentVersionName.equals(savedVersionName)) {
            return false;
        } else {
            SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_VERSION_NAME, currentVersionName);
            return true;
        }
    }

    public static void setTapChatMenuPullDown(Context context, boolean is) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_TAP_CHAT_MENU_PULL_DOWN, is);
    }

    public static boolean isTappedChatMenuPullDown(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_TAP_CHAT_MENU_PULL_DOWN);
    }

    public static void setTappedChatBackgroundMenu(Context context, boolean is) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_TAP_CHAT_BACKGROUND_MENU, is);
    }

    public static boolean isTappedChatBackgroundMenu(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_TAP_CHAT_BACKGROUND_MENU);
    }

    public static void setBackgroundChange(Context context, boolean is) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_CHANGE_BACKGROUND_IMAGE, is);
    }

    public static boolean isBackgroundChange(Context context) {
        // Reading has a side effect: if TalkHelper reports a non-empty background image URL, the
        // flag is written true before it is returned. This method never writes false, so only an
        // explicit setBackgroundChange with false clears it.
        if (!TalkHelper.getBackgroundImageUrl(context).isEmpty())
            setBackgroundChange(context, true);
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_CHANGE_BACKGROUND_IMAGE);
    }

    public static void setNumChatVisited(Context context, int n) {
        // The count is stored as passed; there is no increment helper here, so a caller must read
        // getNumChatVisited, add one and write the sum back.
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_NUM_CHAT_VISITED, n);
    }

    public static int getNumChatVisited(Context context) {
        return SharedPreferencesHelper.getInteger(context, KEY_SHARED_PREFERENCE_NUM_CHAT_VISITED);
    }

    public static void setShowedBackgroundReview(Context context, boolean is) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOWED_BACKGROUND_REVIEW, is);
    }

    public static boolean isShowedBackgroundReview(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOWED_BACKGROUND_REVIEW);
    }

    public static void setShowedBackgroundShare(Context context, boolean is) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOWED_BACKGROUND_SHARE, is);
    }

    public static boolean isShowedBackgroundShare(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOWED_BACKGROUND_SHARE);
    }

    public static void saveAlbumEyecatchTutorialEnd(Context context, boolean is) {
        // Writes whatever value is passed, so passing false clears the flag.
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOWED_EYECATCH_ALBUM_TUTORIAL, is);
    }

    public static boolean isAlbumEyecatchTutorialEnd(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOWED_EYECATCH_ALBUM_TUTORIAL);
    }

    public static void setCalendarRenewalTutorialEnd(Context context, boolean is) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOWED_CALENDAR_RENEWAL_TUTORIAL, is);
    }

    public static boolean isCalendarRenewalTutorialEnd(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOWED_CALENDAR_RENEWAL_TUTORIAL);
    }

    public static void userCreate(Context context) {
        // チュートリアルの設定をセット
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_BEGINNER_TUTORIAL, true);
        // The step is reset to 0 together with switching the beginner flag on, overwriting any
        // step stored earlier so the flow starts from its first step.
        finishBeginnerTutorialStep(context, 0);
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_ANNIVERSARY_TUTORIAL, true);
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_CALENDAR_TUTORIAL, true);
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_HOME_COVERIMAGE_TUTORIAL, true);
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_CHAT_TUTORIAL, true);
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_DATE_DETAIL_TUTORIAL, true);
        // The talk search key is not set here; its reader uses getBooleanInitTrue instead of the
        // plain boolean read.
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_TREND_CATEGORY_TUTORIAL, true);
    }

    public static void login(Context context) {
        // Marks the start, article area, mail and both trend items as handled. The show* keys that
        // userCreate turns on are not touched here, so a login keeps whatever values those keys
        // already hold.
        saveStartTutorial(context);
        disableArticleAreaTutorial(context);
        saveMailTutorial(context);
        disableTrendFavoriteTutorial(context);
        disableTrendPickTutorial(context);
    }

    // 開始チュートリアルの設定・表示判定・表示済み設定
    public static void saveStartTutorial(Context context) {
        // Shorthand for writing true to the start key.
        saveStartTutorial(context, true);
    }

    public static void saveStartTutorial(Context context, boolean flg) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_START_TUTORIAL, flg);
    }

    public static boolean getStartTutorial(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_START_TUTORIAL);
    }

    // 初期設定チュートリアルの表示判定・表示済み設定
    public static boolean showBeginnerTutorial(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOW_BEGINNER_TUTORIAL);
    }

    public static void finishBeginnerTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_BEGINNER_TUTORIAL, false);
    }

    public static int getBeginnerTutorialStep(Context context) {
        // Holds the value last written by finishBeginnerTutorialStep, which userCreate sets to 0.
        return SharedPreferencesHelper.getInteger(context, KEY_SHARED_PREFERENCE_BEGINNER_TUTORIAL_STEP);
    }

    public static void finishBeginnerTutorialStep(Context context, int step) {
        // Overwrites rather than advances: the stored step becomes exactly the given number, so
        // passing a lower step moves progress back.
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_BEGINNER_TUTORIAL_STEP, step);
    }

    // 記念日登録チュートリアルの表示判定・表示済み設定
    public static boolean showAnniversaryTutorial(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOW_ANNIVERSARY_TUTORIAL);
    }

    public static void finishAnniversaryTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_ANNIVERSARY_TUTORIAL, false);
    }

    // カレンダーチュートリアルの表示判定・表示済み設定
    public static boolean showCalendarTutorial(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOW_CALENDAR_TUTORIAL);
    }

    public static void finishCalendarTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_CALENDAR_TUTORIAL, false);
    }

    // ホームのカバー写真のチュートリアルの表示判定・表示済み設定
    public static boolean showHomeCoverImage(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOW_HOME_COVERIMAGE_TUTORIAL);
    }

    public static void finishHomeCoverImageSetTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_HOME_COVERIMAGE_TUTORIAL, false);
    }

    // チャットチュートリアルの表示判定・表示済み設定
    public static boolean showChatTutorial(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOW_CHAT_TUTORIAL);
    }

    public static void finishChatTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_CHAT_TUTORIAL, false);
    }

    // 記事エリアのチュートリアルの表示判定・表示済み設定
    public static boolean isDisabledArticleAreaTutorial(Context context) {
        // Inverted compared with the show* readers: true here means the tutorial is disabled,
        // written by disableArticleAreaTutorial or login.
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_ARTICLE_AREA_TUTORIAL);
    }

    public static void disableArticleAreaTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_ARTICLE_AREA_TUTORIAL, true);
    }
    
    // トレンドのお気に入りチュートリアル
    public static boolean isDisableTrendFavoriteTutorial(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_TREND_FAVORITE_TUTORIAL);
    }

    public static void disableTrendFavoriteTutorial(Context context) {
        SharedPreferencesHelper.save(context, TutorialHelper.KEY_SHARED_PREFERENCE_TREND_FAVORITE_TUTORIAL, true);
    }

    // トレンドカテゴリのチュートリアル
    public static boolean showTrendCategoryTutorial(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOW_TREND_CATEGORY_TUTORIAL);
    }

    public static void finishTrendCategoryTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_TREND_CATEGORY_TUTORIAL, false);
    }

    // デートプランの詳細のチュートリアル
    public static boolean showDateDetailTutorial(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_SHOW_DATE_DETAIL_TUTORIAL);
    }

    public static void finishDateDetailTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_SHOW_DATE_DETAIL_TUTORIAL, false);
    }

    // トレンドのピックチュートリアル
    public static boolean isDisableTrendPickTutorial(Context context) {
        // Same polarity as the article area and trend favorite readers: true means disabled,
        // written by disableTrendPickTutorial or login.
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_PREFERENCE_TREND_PICK_TUTORIAL);
    }

    public static void disableTrendPickTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_TREND_PICK_TUTORIAL, true);
    }

    // トークルームの会話を検索機能のチュートリアル
    public static boolean showTalkSearchTutorial(Context context) {
        // This is the only reader in this class using getBooleanInitTrue, and neither userCreate
        // nor login writes this key, so its value comes only from that call and
        // finishTalkSearchTutorial.
        return SharedPreferencesHelper.getBooleanInitTrue(context, KEY_SHARED_PREFERENCE_TALK_SEARCH_TUTORIAL);
    }

    public static void finishTalkSearchTutorial(Context context) {
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_TALK_SEARCH_TUTORIAL, false);
    }
}
