/*
 * Hosts the notification sound settings screen. After setting its layout, it puts a new
 * SoundSettingFragment into the frame, which handles the list and sound previews.
 */
package jp.garrator.couples.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class SettingSoundActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_settings);
		
		// Fragmentをセットする処理呼び出し
		setFragment(getIntent());
		
	}
	

	private void setFragment(Intent intent) {
		SoundSettingFragment fragment = SoundSettingFragment.newInstance();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace removes any fragment already in the frame, so each onCreate leaves a single
		// sound fragment there.
		ft.replace(R.id.sound_settings_frame_content, fragment);
		ft.show(fragment);
		ft.commit();
	}
}
