/*
 * Builds the main settings list. Its rows come from one of four string arrays chosen by locale and
 * plus membership, and each click is matched against Settings positions to open a screen, share
 * the app or toggle weather alerts. On each resume the fragment rebuilds the adapter and calls
 * refresh, which asks the server for login status and push settings and writes them into the
 * adapter and list checks. Sub-screens started with request codes 19 to 22 return through
 * onActivityResult, which refreshes the list or reapplies the theme.
 */
package jp.garrator.couples.ui.settings;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.helper.SettingHelper;
import jp.garrator.couples.helper.ShareHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.model.ShareText;
import jp.garrator.couples.model.Weather;
import jp.garrator.couples.request.SettingRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.PartnerInvitationActivity;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseListFragment {

	private ListView mListView = null;
	private SettingAdapter mSettingAdapter = null;
	/**
	 * Read once in onCreate and not reloaded here; the PARTNER row reads its partner id.
	 */
	private Myself mMyself;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setHasOptionsMenu(true);

		ThemeColorItem themeColor = ThemeColorHelper.getTheme(getFragmentActivity());
		// The host activity's theme is set only when isThemeColorTalkOnly returns false.
		if (!ThemeColorHelper.isThemeColorTalkOnly(getFragmentActivity())) {
			getFragmentActivity().setTheme(themeColor.getThemeResId());
		}
		setTitle(R.string.menu_setting);

		mMyself = Myself.find();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The footer shows the version name from SettingHelper. It is added once here, whereas the
		// adapter is replaced on every resume.
		mListView = getListView();

		// フッター
		View footer = getFragmentActivity().getLayoutInflater().inflate(R.layout.footer_setting, null);
		TextView textView = (TextView) footer.findViewById(R.id.footer_setting_version);
		textView.setText("Version " + SettingHelper.getVersionName(getFragmentActivity()));
		mListView.addFooterView(footer);

	}

	@Override
	public void onResume() {
		super.onResume();

		// A fresh adapter on each resume means getSettingArray reads locale and membership again,
		// so the row set follows any change made while the user was away.
		mSettingAdapter = new SettingAdapter(getFragmentActivity(), getFragmentManager(), 0, getResources()
				.getStringArray(getSettingArray()), true, false, SettingAdapter.SelectType.CHECK);

		ColorDrawable separate_line_color = new ColorDrawable(getResources().getColor(R.color.couples_number104));
		mListView.setDivider(separate_line_color);
		mListView.setDividerHeight(1);
		// Multiple-choice mode keeps a checked state per row, which the WEATHER row uses as its
		// on/off switch.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		setListAdapter(mSettingAdapter);

		// Until refresh's callbacks run, the weather check and area name keep the new adapter's
		// initial values.
		refresh();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes: 19 is the account web screen, 20 comes from startSettingActivity, 21 is
		// the weather area web screen and 22 is the theme color screen.
		switch (requestCode) {
		// Case 21 has no break, so it falls through to refresh right after starting the weather
		// fetch; refresh is not called from the fetch's listeners, which are empty.
		case 21:
			// 地域設定から戻った場合は天気を再取得してから再読込
			Weather.get(getActivity(), new RequestListener.SuccessListener<List<Weather>>() {
				@Override
				public void onResponse(List<Weather> response) {

				}
			}, new RequestListener.FailureListener() {
				@Override
				public void onErrorResponse(CouplesError error) {

				}
			});
		case 19:
		case 20:
			refresh();
			break;
		// After the theme color screen closes, the host reapplies its theme, but only if it is a
		// BaseActivity.
		case 22:
			if(this.getFragmentActivity() instanceof BaseActivity){
				((BaseActivity)this.getFragmentActivity()).reflectTheme();
			}
			
			break;
		}
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// 無効なアイテムなら処理しない
		if (!v.isEnabled()) {
			return;
		}
		// 各項目の処理
		if (position == Settings.ACCOUNT.getPosition(getFragmentActivity())) {
			// アカウント設定
			Intent intent = WebActivity.createIntent(getFragmentActivity(), R.string.setting_account, WebActivity.Urls.SETTINGS);
			getFragmentActivity().startActivityFromFragment(this, intent, 19);
		} else if (position == Settings.PASS_CODE.getPosition(getFragmentActivity())) {
			// パスコード設定
			startSettingActivity(position);
		} else if (position == Settings.THEME_COLOR.getPosition(getFragmentActivity())) {
			// テーマーカラー設定
			Intent intent = ThemeColorSettingActivity.createIntent(getFragmentActivity());
			getFragmentActivity().startActivityFromFragment(this, intent, 22);
		} else if (position == Settings.PUSH.getPosition(getFragmentActivity())) {
			// プッシュ通知設定
			startSettingActivity(position);
		} else if (position == Settings.ARTICLE.getPosition(getFragmentActivity())) {
			// 記事設定
			startArticleSettingActivity();
		} else if (position == Settings.WEATHER.getPosition(getFragmentActivity())) {
			// 天気・気象警報
			SparseBooleanArray checkedList = mListView.getCheckedItemPositions();
			Push push = Push.find();
			push.setWeatherEnabled(checkedList.get(Settings.WEATHER.getPosition(getFragmentActivity())));
			push.updateSettings(getFragmentActivity());

		} else if (position == Settings.WEATHER_AREA.getPosition(getFragmentActivity())) {
			// 地域設定
			startWeatherAreaSettingActivity();
		} else if (position == Settings.GOOGLE_POST.getPosition(getFragmentActivity())) {
			// Googleプラス
			String url = getString(R.string.couples_url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} else if (position == Settings.LINE_POST.getPosition(getFragmentActivity())) {
			// LINE投稿
			String shareString = ShareText.getShareTextLine(getFragmentActivity());
			ShareHelper.shareLine(shareString, this);
		} else if (position == Settings.TWITTER_POST.getPosition(getFragmentActivity())) {
			// Twitter投稿
			String shareString = ShareText.getShareTextTwitter(getFragmentActivity());
			ShareHelper.shareTwitter(shareString, this);
		} else if (position == Settings.FACEBOOK_POST.getPosition(getFragmentActivity())) {
			// Facebook投稿
			String inviteMessage = getString(R.string.couples_url);
			ShareHelper.shareFacebook(inviteMessage, this);
		} else if (position == Settings.MAIL_SEND.getPosition(getFragmentActivity())) {
			// 好きな人にメール送信
			String subject = getString(R.string.introduction_subject);
			String inviteMessage = ShareText.getShareTextMailHtml(getFragmentActivity());
			// ShareText gives the mail text as HTML, so it is converted to plain text before it
			// goes into the mail body.
			inviteMessage = Html.fromHtml(inviteMessage).toString();
			ShareHelper.shareMail(subject, inviteMessage, getFragmentActivity());
		} else if (position == Settings.SMS_SEND.getPosition(getFragmentActivity())) {
			// 好きな人にSMS送信
			String inviteMessage = ShareText.getShareTextSms(getFragmentActivity());
			ShareHelper.shareSMS(inviteMessage, getFragmentActivity());
		} else if (position == Settings.PARTNER.getPosition(getFragmentActivity())) {
			// あのひと設定
			if(mMyself != null && mMyself.getPartnerId() > 0){
				startSettingActivity(position);
			}else{
				startActivity(PartnerInvitationActivity.createIntent(getFragmentActivity()));
			}
		} else if (position == Settings.CANCELLATION.getPosition(getFragmentActivity())) {
			// 退会
			Intent intent = WebActivity.createIntent(getFragmentActivity(), R.string.couples_plus_cancellation, WebActivity.Urls.PLUS_MEMBER_UNSUBSCRIBE);
			startActivity(intent);
		} else if (position == Settings.COUPLES.getPosition(getFragmentActivity())) {
			// COUPLESとは
			startSettingActivity(position);
		}
	}

	// 設定リストの取得
	private int getSettingArray() {
		// Uses the same two conditions as Settings.getPosition, so each array's row order must
		// match the matching index column in Settings.
		int settingArray;

		App app = App.find();
		if (I18nHelper.isDateEnabled(getFragmentActivity())) { // 日本の場合
			if(app.isPlusMember()){
				settingArray = R.array.setting_list_plus_member;
			}else{
				settingArray = R.array.setting_list;
				
			}
		} else { // それ以外の場合
			if(app.isPlusMember()){
				settingArray = R.array.setting_list_except_date_plus_member;
			}else{
				settingArray = R.array.setting_list_except_date;
		
			}
		}
		return settingArray;
	}

	// 設定詳細へ遷移する共通のメソッド
	private void startSettingActivity(int position) {

		// SettingItemActivity receives the raw list position. Only the ARTICLE position is started
		// for a result, with code 20.
		Intent intent = SettingItemActivity.createIntent(getFragmentActivity(), position);
		if (position == Settings.ARTICLE.getPosition(getFragmentActivity())) {
			getFragmentActivity().startActivityFromFragment(this, intent, 20);
		} else {
			getFragmentActivity().startActivity(intent);
		}
	}

	private void startWeatherAreaSettingActivity() {
		Intent intent = WebActivity.createIntent(getFragmentActivity(), R.string.activity_weather_area_setting, WebActivity.Urls.WEATHER_AREA_SETTING);
		// Started from the fragment with code 21, so on return onActivityResult refetches weather
		// and refreshes the list.
		startActivityForResult(intent, 21);
	}

	private void startArticleSettingActivity() {
		Intent intent = WebActivity.createIntent(getFragmentActivity(), R.string.activity_article_setting, WebActivity.Urls.ARTICLE_SETTING);
		// Started without a result, so no refresh follows the article web screen.
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button closes the host activity, not just this fragment.
			getFragmentActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends two separate requests, one for login status and one for push settings. Each callback
	 * checks that the fragment is still attached before touching views, and failures are ignored.
	 */
	private void refresh() {
		Myself.getRegisteredUser(getFragmentActivity(), new RequestListener.SuccessListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// 画面が破棄されていたら処理しない
				if (SettingsFragment.this.getActivity() == null || response == null) {
					return;
				}

				try {
					// "1"の場合ログイン可能
					String str = response.getString("can_login");

					// Only the exact string "1" counts as able to log in.
					boolean canLogin = str != null ? str.equals("1") : false;

					mSettingAdapter.setRegisteredUser(canLogin);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new RequestListener.FailureListener() {
			@Override
			public void onErrorResponse(CouplesError error) {
				// 何もしない
			}
		});

		SettingRequest.getInstance(getFragmentActivity()).getSettingsList(new RequestListener.SuccessListener<Push>() {
			@Override
			public void onResponse(Push response) {
				// 画面が破棄されていたら処理しない
				if (SettingsFragment.this.getActivity() == null) {
					return;
				}
				// The check and area name go to the positions for the current locale and
				// membership, read when the response arrives.
				mListView.setItemChecked(Settings.WEATHER.getPosition(getFragmentActivity()), response.isWeatherEnabled());
				mSettingAdapter.setAreaName(response.getWeatherArea(), Settings.WEATHER_AREA.getPosition(getFragmentActivity()));
			}
		}, new RequestListener.FailureListener() {
			@Override
			public void onErrorResponse(CouplesError error) {
				// 何もしない
			}
		});
	}

	@Override
	protected String getGAScreenName() {
		return "各種設定";
	}

}
