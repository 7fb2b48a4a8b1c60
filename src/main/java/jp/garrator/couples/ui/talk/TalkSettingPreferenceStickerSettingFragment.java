/*
 * Shows the sticker settings screen from its own preference XML and makes its one wired entry open
 * MyStampActivity.
 */
package jp.garrator.couples.ui.talk;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import jp.garrator.couples.R;

/**
 * Sticker setting PreferenceFragment
 */
public class TalkSettingPreferenceStickerSettingFragment extends PreferenceFragment {
    /**
     * Create TalkSettingPreferenceStickerSettingFragment
     *
     * @return TalkSettingPreferenceStickerSettingFragment
     */
    public static TalkSettingPreferenceStickerSettingFragment newInstance() {
        return new TalkSettingPreferenceStickerSettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sticker_setting key looked up in onActivityCreated has to exist in this resource.
        addPreferencesFromResource(R.xml.fragment_talk_setting_stamp_setting_preference);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Same list styling as the main talk settings screen, plus a background color resource on
        // the ListView that PreferenceFragment creates.
        ListView list = (ListView) getView().findViewById(android.R.id.list);
        list.setDivider(null);
        list.setBackgroundResource(R.color.couples_number008);
        list.setPadding(0, 0, 0, 0);

        // sticker setting
        Preference openStickerSetting = findPreference(getResources().getString(R.string.sticker_setting));
        // Uses the same key string as the entry in the main talk settings, but here the tap opens
        // MyStampActivity instead of TalkStickerSettingActivity.
        openStickerSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), MyStampActivity.class);
                startActivity(i);
                return false;
            }
        });
    }
}
