/*
 * Lets the user pick the push notification sound from a single-choice list and plays the pick as a
 * preview. The SoundPool is built and loaded in onResume and released in onPause, so it exists
 * only while the screen is in the foreground. The chosen SoundItem id is stored in shared
 * preferences under PUSH_SOUND_ID, which onActivityCreated reads to check the saved row.
 */
package jp.garrator.couples.ui.settings;

import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.SoundHelper;
import jp.garrator.couples.item.SoundItem;
import jp.garrator.couples.ui.BaseListFragment;

public class SoundSettingFragment extends BaseListFragment {

    public static final String SOUND_SELECTED_POSITION = "sound_selected_position";
    public static final String PUSH_SOUND_ID = "push_sound_id";

	private ListView mListView = null;
	private SettingAdapter mSettingAdapter = null;
	private SoundPool mSoundPool;
	private ArrayList<Integer> mSoundIds;

	public static SoundSettingFragment newInstance() {
		return new SoundSettingFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		setTitle(R.string.sound_setting_title);
		
		SoundHelper.convertSoundId(getFragmentActivity());

	}

	@Override
	public void onResume() {
		super.onResume();

		// With one stream allowed, a new preview cuts off one that is still playing.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundIds = new ArrayList<Integer>();
		// mSoundIds follows SoundItem.values() order with NONE skipped; onListItemClick relies on
		// this by indexing with position - 2.
		for(SoundItem item : SoundItem.values()){
			if(item.getId() != SoundItem.NONE.getId()){
				mSoundIds.add(mSoundPool.load(getFragmentActivity(), item.getResId(), 1));
			}
		}
	}

    @Override
    public void onPause() {
        super.onPause();

        // Every loaded sample is unloaded before the pool is released, and the next resume makes a
        // new pool and id list.
        for(int id : mSoundIds){
            mSoundPool.unload(id);
        }

        mSoundPool.release();
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSettingAdapter = new SettingAdapter(getActivity(), getFragmentManager(), 0, getResources().getStringArray(
				R.array.sound_list), true, false, SettingAdapter.SelectType.SELECT);

		mListView = getListView();



		ColorDrawable separate_line_color = new ColorDrawable(getResources().getColor(R.color.couples_number104));
		mListView.setDivider(separate_line_color);
		mListView.setDividerHeight(1);
		mListView.setBackgroundColor(getResources().getColor(R.color.couples_number106));
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// フッター
		mListView.addFooterView(getFragmentActivity().getLayoutInflater().inflate(R.layout.footer_push_setting, null), null, false);
		
		setListAdapter(mSettingAdapter);

		int id = SharedPreferencesHelper.getInteger(getActivity(), PUSH_SOUND_ID);
		// The stored SoundItem id is turned back into a row index through
		// SoundItem.valueOf(id).getPosition().
		mListView.setItemChecked(SoundItem.valueOf(id).getPosition(), true);
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		if (!v.isEnabled()) {
			return;
		}
		
	    // Clearing all rows and then checking the clicked one leaves exactly one row checked. The
	    // count comes from the list's own adapter, which includes the footer.
	    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
	       listView.setItemChecked(i, false);
	    }
	    listView.setItemChecked(position, true);
	    CheckedTextView checkedTextView = (CheckedTextView) v;
	    checkedTextView.toggle();

	    //効果音再生
        if(position != 1){
            mSoundPool.play(mSoundIds.get(position-2), 1.0f, 1.0f,0,0,1);
        }

	    //選択した効果音をsharedPreferencesに保存
		SharedPreferencesHelper.save(getFragmentActivity(), PUSH_SOUND_ID, SoundItem.valueOfPosition(position).getId());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button closes the host activity.
			getActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getGAScreenName() {
		return "通知音設定";
	}

}
