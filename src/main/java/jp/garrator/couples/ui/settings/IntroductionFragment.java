/*
 * Lists ways to tell friends about the app and starts a share path for the tapped row: Facebook,
 * Twitter, LINE, mail or SMS through ShareHelper, or opening the app's address in a viewer. Row
 * labels come from one of two string arrays chosen by Config.MARKET, but the same position
 * constants apply to both. ShareText is asked to refresh its master data at creation, before any
 * share text is read on a tap.
 */
package jp.garrator.couples.ui.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import jp.garrator.couples.Config;
import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.helper.ShareHelper;
import jp.garrator.couples.model.ShareText;
import jp.garrator.couples.ui.BaseListFragment;

/**
 * IntroductionFragment.
 * 
 * <p>
 * 友達に教えるフラグメント
 */
public class IntroductionFragment extends BaseListFragment {

	/**
	 * Fixed row positions in whichever array is shown. Positions 0 and 6 have no action, so both
	 * arrays must keep these rows at these indices.
	 */
	private static final int FACEBOOK = 1;
	private static final int TWITTER = 2;
	private static final int LINE = 3;
	private static final int MAIL = 4;
	private static final int SMS = 5;
	private static final int GOOGLE_PLAY = 7;

	private ListView mListView = null;
	private SettingAdapter mSettingAdapter = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setHasOptionsMenu(true);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		// Enabling home-as-up routes the home action to onOptionsItemSelected, where it finishes
		// the activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		ShareText.refreshMaster(getFragmentActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] array;
		// The Google market build uses its own label array. The tap handling below is the same for
		// both arrays.
		if (Config.MARKET == Config.Market.GOOGLE) {
			array = getResources().getStringArray(R.array.introduction_list_google);
		} else {
			array = getResources().getStringArray(R.array.introduction_list);
		}
		mSettingAdapter = new SettingAdapter(getActivity(), getFragmentManager(), 0, array, false, true, null);

		mListView = getListView();
		ColorDrawable separate_line_color = new ColorDrawable(getResources().getColor(R.color.couples_number104));
		mListView.setDivider(separate_line_color);
		mListView.setDividerHeight(1);
		mListView.setBackgroundColor(getResources().getColor(R.color.couples_number106));
		setListAdapter(mSettingAdapter);
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// Rows whose view is disabled are ignored.
		if (v.isEnabled()) {
			if (position == FACEBOOK) {
				// Facebook receives only the app's address string, not a share text. Like Twitter
				// and LINE, it is handed this fragment rather than the activity.
				String inviteMessage = getString(R.string.couples_url);
				ShareHelper.shareFacebook(inviteMessage, this);
			} else if (position == TWITTER) {
				String shareString = ShareText.getShareTextTwitter(getFragmentActivity());
				ShareHelper.shareTwitter(shareString, this);
			} else if (position == LINE) {
				String shareString = ShareText.getShareTextLine(getFragmentActivity());
				ShareHelper.shareLine(shareString, this);
			} else if (position == MAIL) {
				String subject = getString(R.string.introduction_subject);
				String inviteMessage = ShareText.getShareTextMailHtml(getFragmentActivity());
				// The mail text comes as HTML and is turned into plain text with Html.fromHtml,
				// which drops the markup before the text is handed to the mail share.
				inviteMessage = Html.fromHtml(inviteMessage).toString();
				ShareHelper.shareMail(subject, inviteMessage, getFragmentActivity());
			} else if (position == SMS) {
				String inviteMessage = ShareText.getShareTextSms(getFragmentActivity());
				ShareHelper.shareSMS(inviteMessage, getFragmentActivity());
			} else if (position == GOOGLE_PLAY) {
				String url = getString(R.string.couples_url);
				// ACTION_VIEW with the parsed address lets the system choose an app to open it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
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
		// After the home action finishes the activity, the event is still passed on to super.
		return super.onOptionsItemSelected(item);
	}

    /**
     * Screen name reported for this screen.
     */
    @Override
    protected String getGAScreenName() {
        return "友達に教える";
    }
}
