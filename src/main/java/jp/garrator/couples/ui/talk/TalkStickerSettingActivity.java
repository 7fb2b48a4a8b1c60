package jp.garrator.couples.ui.talk;

import android.os.Bundle;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

/**
 * トーク設定のスタンプ設定 (TalkSettingPreferenceStickerSettingFragment) の Activity.
 */
public class TalkStickerSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setTitle(R.string.sticker_setting);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_host_container, TalkSettingPreferenceStickerSettingFragment.newInstance())
                    .commit();
        }
    }
}
