/*
 * Shows the theme color settings list and keeps its talk-only row in step with ThemeColorHelper.
 * onCreate builds the list, and initCheck sets that row's check from the stored value. A click on
 * that row saves the list's checked state for it. Row indexes come from the private
 * ThemeColorPosition enum, which must match the order of the theme_color_setting_list array.
 */
package jp.garrator.couples.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.ui.BaseActivity;

public class ThemeColorSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private SettingAdapter mAdapter;

	public static Intent createIntent(Context context) {
		return new Intent(context, ThemeColorSettingActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_color_setting);
		setTitle(getString(R.string.setting_themecolor_title));

		mListView = getLv(R.id.activity_theme_color_setting_list_view);
		mAdapter = new SettingAdapter(this, getSupportFragmentManager(), 0, getResources().getStringArray(
				R.array.theme_color_setting_list), true, false, SettingAdapter.SelectType.CHECK);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);

		initCheck();
	}

	private void initCheck() {
		// notifyDataSetChanged makes the adapter redraw its rows after the restored check is set.
		mListView.setItemChecked(ThemeColorPosition.TALK_ONLY.position, ThemeColorHelper.isThemeColorTalkOnly(this));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SparseBooleanArray checkedList = mListView.getCheckedItemPositions();

		if (!view.isEnabled()) {
			return;
		}

		// Only the TALK_ONLY row stores anything; clicks on other rows, such as THEME_COLOR at 1,
		// save nothing here.
		if (position == ThemeColorPosition.TALK_ONLY.position) {
			ThemeColorHelper.saveThemeColorTalkOnly(this, checkedList.get(ThemeColorPosition.TALK_ONLY.position));
		}
	}

	/**
	 * Fixed list indexes for the rows this screen knows about.
	 */
	private enum ThemeColorPosition {
		THEME_COLOR(1), 
		TALK_ONLY(2);
		int position;

		ThemeColorPosition(int position) {
			this.position = position;
		}
	}

	@Override
	protected String getGAScreenName() {
		return "テーマカラー設定";
	}

}
