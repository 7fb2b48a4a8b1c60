package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.view.preference.FontSizePreference;

/**
 * トーク設定画面。閉じるときに背景と文字サイズを変えたかをトーク画面へ返す
 */
public class TalkSettingActivity extends jp.garrator.couples.ui.BaseActivity
        implements TalkSettingPreferenceFragment.OnStartActivityListener {

    private static final int REQUEST_BACKGROUND_IMAGE = 1;
    private static final String STATE_IS_BACKGROUND_CHANGED = "state_is_background_changed";
    private static final String STATE_INITIAL_FONT_SIZE = "state_initial_font_size";

    private boolean mIsBackgroundChanged = false;
    private int mInitialFontSize;

    public static Intent createIntent(Context context) {
        return new Intent(context, TalkSettingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_setting);
        setTitle(getString(R.string.chat_menu_talk_setting));
        if (savedInstanceState != null) {
            mIsBackgroundChanged = savedInstanceState.getBoolean(STATE_IS_BACKGROUND_CHANGED, false);
            mInitialFontSize = savedInstanceState.getInt(STATE_INITIAL_FONT_SIZE, getFontSize());
        } else {
            mInitialFontSize = getFontSize();
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.activity_talk_setting_container, TalkSettingPreferenceFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IS_BACKGROUND_CHANGED, mIsBackgroundChanged);
        outState.putInt(STATE_INITIAL_FONT_SIZE, mInitialFontSize);
    }

    @Override
    public void onStartBackgroundChangeActivity() {
        startActivityForResult(BackgroundImageActivity.createIntent(this), REQUEST_BACKGROUND_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BACKGROUND_IMAGE && resultCode == RESULT_OK) {
            mIsBackgroundChanged = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra(TalkFragment.IS_BACKGROUND_CHANGED, mIsBackgroundChanged);
        data.putExtra(TalkFragment.IS_FONT_SIZE_CHANGED, getFontSize() != mInitialFontSize);
        setResult(RESULT_OK, data);
        super.finish();
    }

    private int getFontSize() {
        return SharedPreferencesHelper.getInteger(this, getString(R.string.key_shared_preference_talk_character_size),
                FontSizePreference.DEFAULT_FONT_SIZE);
    }
}
