/*
 * Hosts one screen chosen from OtherFragment.GridMenuType: createIntent stores the menu's menuId
 * as an extra, and onCreate looks the type back up and puts the matching fragment into the
 * container. The history fragment is added under a tag so that back presses can be forwarded to
 * it, and the home button finishes the activity.
 */
package jp.garrator.couples.ui.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.history.HistoryFragment;
import jp.garrator.couples.ui.note.NoteListFragment;
import jp.garrator.couples.ui.profile.ProfileFragment;
import jp.garrator.couples.ui.settings.PushSettingFragment;
import jp.garrator.couples.ui.settings.SettingsFragment;

public class MenuItemActivity extends BaseActivity {
	private static final String ARGS_MENU = "MENU";

	public static Intent createIntent(Context context, OtherFragment.GridMenuType menu) {
		Intent intent = new Intent(context, MenuItemActivity.class);
		intent.putExtra(ARGS_MENU, menu.menuId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_item);
		// Runs on every onCreate, including recreation after a configuration change, so any
		// restored fragment in the container is replaced by a new one.
		setFragment(getIntent());
	}

	private void setFragment(Intent intent) {
		// Falls back to -1 when the extra is absent.
		int menuIdx = intent.getIntExtra(ARGS_MENU, -1);
		OtherFragment.GridMenuType type = OtherFragment.GridMenuType.find(menuIdx);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// A type without a case here commits an empty transaction and leaves the container as the
		// layout defines it.
		switch (type) {
		case PROFILE:
			setTitle(R.string.menu_profile);
			Fragment fragment = ProfileFragment.newInstance();
			transaction.replace(R.id.activity_menu_item_fragment_container, fragment);
			break;
		case HISTORY:
			// Tagged with its simple class name so that onBackPressed can find it; this case sets
			// no title.
			HistoryFragment historyFragment = new HistoryFragment();
			transaction.replace(R.id.activity_menu_item_fragment_container, historyFragment, HistoryFragment.class.getSimpleName());
			break;
		case SETTING:
			setTitle(R.string.menu_setting);
			transaction.replace(R.id.activity_menu_item_fragment_container, new SettingsFragment());
			break;
		case EVENTCHANNEL:
			setTitle(R.string.menu_events_channel);
			transaction.replace(R.id.activity_menu_item_fragment_container, new PushSettingFragment());
			break;
		case NOTE:
			setTitle(R.string.menu_note);
			Fragment noteFragment = NoteListFragment.newInstance();
			transaction.replace(R.id.activity_menu_item_fragment_container, noteFragment);
			break;
		}
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The home button closes the screen, and the item is still passed to the superclass
			// for the returned result.
			case android.R.id.home:
				finish();
				break;
		}
		result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back presses go to HistoryFragment.onBackPressed while the tagged history fragment is
		// present; the activity's own back handling runs only otherwise.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(HistoryFragment.class.getSimpleName());
		if (fragment != null && fragment instanceof HistoryFragment) {
			((HistoryFragment)fragment).onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
