/*
 * Shows the main settings screen by setting the layout and placing a new SettingsFragment into its
 * frame, which does all the list handling.
 */
package jp.garrator.couples.ui.settings;

import android.os.Bundle;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class SettingsActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_settings);

		SettingsFragment fragment = SettingsFragment.newInstance();
		getSupportFragmentManager().beginTransaction().replace(R.id.settings_frame_content, fragment).commit();
	}
}
