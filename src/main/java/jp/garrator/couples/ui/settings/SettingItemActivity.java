/*
 * Hosts one settings screen chosen by the "position" extra set in createIntent. setFragment
 * compares the extra with the positions that the Settings entries report for this context and adds
 * the matching fragment into setting_fragment_content. It runs only on a fresh start, because
 * after recreation the fragment manager restores the fragment added earlier.
 */
package jp.garrator.couples.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class SettingItemActivity extends BaseActivity {

	private static final String INTENT_KEY_POSITION = "position";
	
	public static Intent createIntent(Context context, int position) {
		 Intent intent = new Intent(context, SettingItemActivity.class);
		 intent.putExtra(INTENT_KEY_POSITION, position);
		return intent;
	 }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_item);
		if (savedInstanceState == null) {
			setFragment(getIntent());
		}
	}
	
	private void setFragment(final Intent intent) {
		// A missing extra defaults to 0; a position that matches no entry leaves the container
		// empty and commits an empty transaction.
		int position = intent.getIntExtra(INTENT_KEY_POSITION, 0);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (position == Settings.PASS_CODE.getPosition(this)) {
			ft.add(R.id.setting_fragment_content, new PassCodeSettingFragment(), PassCodeSettingFragment.class.getSimpleName());
		} else if (position == Settings.PUSH.getPosition(this)) {
			ft.add(R.id.setting_fragment_content, new PushSettingFragment(), PushSettingFragment.class.getSimpleName());
		} else if (position == Settings.PARTNER.getPosition(this)) {
			ft.add(R.id.setting_fragment_content, new PartnerSettingFragment(), PartnerSettingFragment.class.getSimpleName());
		} else if (position == Settings.COUPLES.getPosition(this)) {
			ft.add(R.id.setting_fragment_content, new AboutCouplesSettingFragment(), AboutCouplesSettingFragment.class.getSimpleName());
		}
		ft.commit();
	}
	
}
