/*
 * Shared constant values: integer request codes that tag activity launches so each result can be
 * matched to its launch, key strings for stored values, and a nested group of key strings in
 * Extra.
 */
package jp.garrator.couples.util;

public class Constants {
    /**
     * Codes 0 through 22 cover the app's own screens. Each code must differ from every other code
     * the same caller handles, or a result goes to the wrong branch. Codes started from
     * support-library fragments must also fit in the low 16 bits, which every value here does.
     */
    public static final int REQUEST_MAIN_ACTIVITY = 0;
    public static final int REQUEST_EVENT_ACTIVITY = 1;
    public static final int REQUEST_CHAT_ACTIVITY = 2;
    public static final int REQUEST_EDIT_PROFILE_ACTIVITY = 3;
    public static final int REQUEST_NOTIFICATION_ACTIVITY = 4;
    public static final int REQUEST_SETTING_PUSH_ACTIVITY = 5;
    public static final int REQUEST_SETTING_SOUND_ACTIVITY = 6;
    public static final int REQUEST_DETAIL_EVENT_ACTIVITY = 7;
    public static final int REQUEST_ALBUM_EDIT_TITLE_ACTIVITY = 8; // アルバムの編集画面
    public static final int REQUEST_PHOTO_ACTIVITY = 9;         // ギャラリーの写真画面
    public static final int REQUEST_ADD_PHOTO_ACTIVITY = 10;     // 写真の追加画面
    public static final int REQUEST_GALLERY_ACTIVITY = 11;      // ギャラリー
    public static final int REQUEST_QUESTION_DETAIL_ACTIVITY = 12;      // 質問詳細
    public static final int REQUEST_QUESTION_EDIT_ANSWER_ACTIVITY = 13;      // 回答編集
    public static final int REQUEST_IMAGE_PAGER_ACTIVITY = 14;  //　画像の選択画面
    public static final int REQUEST_TIME_LINE_CALENDAR_ACTIVITY = 15;  // タイムラインの中からカレンダーを見る
    public static final int REQUEST_EVENT_EDIT_ACTIVITY = 16;  // イベント編集画面
    public static final int REQUEST_EVENT_EDIT_LIST_ACTIVITY = 17;  // 編集できるイベント一覧画面
    public static final int REQUEST_CALENDAR_ACTIVITY = 18;  // カレンダーアクティビティ
    public static final int REQUEST_WEB_ACTIVITY = 19;  // WEBViewアクティビティ
    public static final int REQUEST_SETTING_ITEM_ACTIVITY = 20;
    public static final int REQUEST_WEATHER_AREA_SETTING_ACTIVITY = 21;   // 天気地域設定画面
    public static final int REQUEST_THEME_COLOR_SETTING_ACTIVITY = 22;   // テーマカラー設定

    /**
     * A second block starting at 100 for camera, gallery, crop and map launches, kept apart from
     * the 0–22 range.
     */
    public static final int REQUEST_CAMERA_INVOKE = 100;    // カメラの起動
    public static final int REQUEST_GALLERY_INVOKE = 101;   // ギャラリーの起動
    public static final int REQUEST_CROP_INVOKE = 102;   // クロップの起動
    public static final int REQUEST_MAP_INVOKE = 103;   // 地図の起動
    /**
     * 104 is a screen numbered inside the 100 block, so a new code must avoid it as well as every
     * value listed above.
     */
    public static final int REQUEST_EVENT_CREATE_ACTIVITY = 104; // イベント作成画面

    /**
     * Lookup keys matched by exact text. Editing a string makes any value stored under the old
     * text unreachable.
     */
    public static final String KEY_STICON_TAB_INDEX = "jp.garrator.couples.KEY_SHARED_PREFERENCE_STICON_TAB_INDEX";
    public static final String KEY_STAMP_TAB_INDEX = "jp.garrator.couples.KEY_SHARED_PREFERENCE_STAMP_TAB_INDEX";
    public static final String KEY_STICKER_STICON_TAB_INDEX = "jp.garrator.couples.KEY_SHARED_PREFERENCE_STICKER_STICON_TAB_INDEX";
    public static final String KEY_SHARED_PREFERENCE_CHAT_TEXT_COLOR = "jp.garrator.couples.KEY_SHARED_PREFERENCE_CHAT_TEXT_COLOR";
    public static final String KEY_SHARED_PREFERENCE_CHARACTER_SIZE = "jp.garrator.couples.KEY_SHARED_PREFERENCE_CHARACTER_SIZE";
    public static final String KEY_SHARED_PREFERENCE_SHOW_TALK_DATE_SEARCH_DIALOG = "jp.garrator.couples.KEY_SHARED_PREFERENCE_SHOW_TALK_DATE_SEARCH_DIALOG";
    /**
     * Keep this text exactly as written, for the same reason as the keys above.
     */
    public static final String KEY_SHARED_PREFERENCE_BACKGROUND_ALREADY_SHARED = "jp.garrator.couples.jp.eure.couples.KEY_SHARED_PREFERENCE_BACKGROUND_ALREADY_SHARED";
    /**
     * These two keys, unlike the ones above, carry no package prefix.
     */
    public static final String KEY_SHARED_PREFERENCE_RESPONDED_AT = "KEY_SHARED_PREFERENCE_RESPONDED_AT";
    public static final String KEY_SHARED_PREFERENCE_PLAYER_LAST_READ_AT = "KEY_SHARED_PREFERENCE_PLAYER_LAST_READ_AT";

    /**
     * Key strings that all share the package prefix. The side that writes a value and the side
     * that reads it must use the same constant.
     */
    public static class Extra {
        public static final String POST_ID = "jp.garrator.couples.POST_ID";
        public static final String COMMENT_ID = "jp.garrator.couples.COMMENT_ID";
        public static final String STICKER_ID = "jp.garrator.couples.STICKER_ID";
        public static final String PACKAGE_ID = "jp.garrator.couples.PACKAGE_ID";
        public static final String TARGET = "jp.garrator.couples.TARGET";
        public static final String POST_TYPE = "jp.garrator.couples.POST_TYPE";
        public static final String EVENT_ID = "jp.garrator.couples.EVENT_ID";
        public static final String CALENDAR_ID = "jp.garrator.couples.CALENDAR_ID";
        public static final String COMMENT_TYPE = "jp.garrator.couples.COMMENT_TYPE";
        public static final String CHAT_DISPLAY_AT = "jp.garrator.couples.CHAT_DISPLAY_AT";
        public static final String PHOTO_ID = "jp.garrator.couples.PHOTO_ID";
        public static final String IMAGES = "jp.garrator.couples.IMAGES";
        public static final String IMAGE_POSITION = "jp.garrator.couples.IMAGE_POSITION";
        public static final String IMAGE_LIST_POSITION = "jp.garrator.couples.IMAGE_LIST_POSITION";
        public static final String IMAGE_LIST_Y_POSITION = "jp.garrator.couples.IMAGE_LIST_Y_POSITION";
        public static final String IMAGE_SHOULD_ALBUM_REFRESH = "jp.garrator.couples.IMAGE_SHOULD_ALBUM_REFRESH";
        public static final String IS_MENU_SHOWN = "jp.garrator.couples.IS_MENU_SHOWN";
        public static final String QUESTION_ID = "jp.garrator.couples.QUESTION_ID";
        public static final String QUESTION_DATE = "jp.garrator.couples.QUESTION_DATE";
        public static final String QUESTION_IDS = "jp.garrator.couples.QUESTION_IDS";
        public static final String QUESTION_TYPE = "jp.garrator.couples.QUESTION_TYPE";
        public static final String QUESTION_IS_TYPE = "jp.garrator.couples.QUESTION_IS_TYPE";
        public static final String QUESTION_CATEGORY = "jp.garrator.couples.QUESTION_CATEGORY";
        public static final String QUESTION_IS_CATEGORY = "jp.garrator.couples.QUESTION_IS_CATEGORY";
        public static final String LOCAL_PATH = "jp.garrator.couples.LOCAL_PATH";
        public static final String PUSH_MESSAGE = "jp.garrator.couples.PUSH_MESSAGE";
        public static final String NOTE_ID = "jp.garrator.couples.NOTE_ID";
    }
}
