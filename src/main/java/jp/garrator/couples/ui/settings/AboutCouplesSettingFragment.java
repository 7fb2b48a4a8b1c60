/*
 * Shows a list of "about" entries read from the about_couples_list string array, with the app's
 * version name handed to the adapter. Taps on fixed row positions open a web page screen for
 * terms, privacy or commercial transactions, or start the welcome walkthrough. The AboutCouples
 * enum maps each entry to its row index, and onListItemClick compares the tapped position against
 * those indices. The home action finishes the host activity.
 */
package jp.garrator.couples.ui.settings;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.helper.SettingHelper;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.WebActivity;

/**
 * AboutCouplesSettingFragment.
 * 
 * <p>
 * Couplesのついてのフラグメント
 */
public class AboutCouplesSettingFragment extends BaseListFragment {
	private ListView mListView = null;
	private SettingAdapter mSettingAdapter = null;

	/**
	 * Row indices in the list built from about_couples_list. Positions 0 and 2 have no entry here,
	 * so taps on those rows match no branch and do nothing.
	 */
	private enum AboutCouples {
		APP_VERSION(1), TERMS(3), PRIVACY(4), SPECIFIED_COMMERCIAL_TRANSACTIONS(5), BEGINNER(6);
		int position;

		private AboutCouples(int position) {
			this.position = position;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setTitle(R.string.setting_aboutcouples);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter gets the string array for its rows. The version name is set on it separately
		// before the adapter is attached to the list.
		mSettingAdapter = new SettingAdapter(getActivity(), getFragmentManager(), 0, getResources()
		    .getStringArray(R.array.about_couples_list), false, false, null);

		mSettingAdapter.setCurrentVersion(SettingHelper.getVersionName(getFragmentActivity()));

		mListView = getListView();
		ColorDrawable separate_line_color = new ColorDrawable(getResources().getColor(R.color.couples_number104));
		mListView.setDivider(separate_line_color);
		mListView.setDividerHeight(1);
		mListView.setBackgroundColor(getResources().getColor(R.color.couples_number107));
		setListAdapter(mSettingAdapter);
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// Rows whose view is disabled are ignored. The tapped position is matched against the
		// enum's indices in turn.
		if (v.isEnabled()) {
			if (position == AboutCouples.APP_VERSION.position) {

			} else if (position == AboutCouples.TERMS.position) {
				startWebActivity(R.string.setting_terms, WebActivity.Urls.TERMS.getUrl());
			} else if (position == AboutCouples.PRIVACY.position) {
				startWebActivity(R.string.setting_privacy, WebActivity.Urls.PRIVACY.getUrl());
			} else if (position == AboutCouples.SPECIFIED_COMMERCIAL_TRANSACTIONS.position) {
				startWebActivity(R.string.setting_asct, WebActivity.Urls.ASCT.getUrl());
			} else if (position == AboutCouples.BEGINNER.position) {
				startActivity(new Intent(getActivity(), SettingWelcomeWalkThroughActivity.class));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		}
		// After the home action finishes the activity, control still falls through to super, and
		// its result is what gets returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The title is passed as a string resource id under "TITLE", not as resolved text. The address
	 * goes under "url".
	 */
	private void startWebActivity(int title, String url) {
		Intent intent = new Intent(getActivity(), WebActivity.class);
		intent.putExtra("TITLE", title);
		intent.putExtra("url", url);
		startActivity(intent);
	}

    /**
     * Screen name reported for this screen.
     */
    @Override
    protected String getGAScreenName() {
        return "Couplesについて";
    }
}
