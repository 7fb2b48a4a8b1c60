/*
 * Starts share and open actions in other apps (Twitter, Facebook, LINE, SMS, mail, browser, plain
 * text) from either a FragmentActivity or a Fragment. Each public share method gets its intent
 * from a private builder, then launches it with startActivityForResult and one of the REQUEST_
 * constants, so the result returns to whichever activity or fragment started it. The Twitter,
 * Facebook and LINE builders first check that the app's package is installed; if it is not, they
 * show a toast and return null, and nothing is launched. showShareListDialog offers four targets
 * in a list and routes the chosen position to the matching method.
 */
package jp.garrator.couples.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.model.ShareText;
import jp.garrator.couples.util.Utils;

/**
 * シェア用のhelper
 *
 */
public class ShareHelper {
	// Request code
	public static final int REQUEST_FACEBOOK = 1;
	/**
	 * Request codes are distinct so onActivityResult can tell which target returned; each is used
	 * by exactly one pair of activity and fragment share methods.
	 */
	public static final int REQUEST_TWITTER  = 2;
	public static final int REQUEST_LINE     = 3;
	public static final int REQUEST_SMS      = 4;
	public static final int REQUEST_MAIL     = 5;
	public static final int REQUEST_BROWSER  = 6;
	public static final int REQUEST_TEXT     = 7;

	// text type
	private static final String TYPE_TEXT_PLAIN = "text/plain";

	/**
	 * シェアするリストのダイアログを表示する。
	 * @param activity
	 */
	public static void showShareListDialog(final FragmentActivity activity) {

		// Twitter, LINE, Mail, SMSのダイアログ表示
		ListDialog shareListDialog = ListDialog.newInstance(activity.getResources().getStringArray(
				R.array.stamp_shop_detail_share));
		// The switch relies on the string array listing the targets in this order; a position
		// outside 0 to 3 matches no case and does nothing.
		shareListDialog.setListener(new ListDialog.ListDialogListener() {
			@Override
			public void returnContent(String content) {
				// no use.
			}

			@Override
			public void returnPosition(int witch) {
				switch (witch) {
				case 0: // Twitter
					shareTwitter(ShareText.getShareTextTwitter(activity), activity);
					break;
				case 1: // Line
					shareLine(ShareText.getShareTextLine(activity), activity);
					break;
				case 2: // mail
					String subject = activity.getString(R.string.introduction_subject);
					String rawText = ShareText.getShareTextMailHtml(activity);
					// The mail body is written as HTML; Html.fromHtml(...).toString() drops the
					// markup, so for example "<b>Hi</b>" reaches the mail app as "Hi".
					String message = Html.fromHtml(rawText).toString();
					shareMail(subject, message, activity);
					break;
				case 3: // sms
					shareSMS(ShareText.getShareTextSms(activity), activity);
					break;
				}
			}
		});
		// The tag is the dialog's simple class name, so the dialog can be looked up again in the
		// fragment manager under that name.
		shareListDialog.show(activity.getSupportFragmentManager(), ListDialog.class.getSimpleName());
	}

	/**
	 * Twitterにシェアする。
	 * @param shareText
	 * @param activity
	 */
	public static void shareTwitter(String shareText, FragmentActivity activity) {
		// A null intent means the builder already showed a missing-app toast or logged an encoding
		// failure, so nothing more is done here.
		Intent intent = getShareTwitterIntent(shareText, activity);
		if (intent != null) {
			try {
				activity.startActivityForResult(intent, REQUEST_TWITTER);
			} catch (android.content.ActivityNotFoundException ex) {
				ToastHelper.shortMessage(activity, activity.getString(R.string.fail_send_twitter));
			}
		}
	}

	/**
	 * Same as the activity variant, but launched through the fragment so the result reaches the
	 * fragment's onActivityResult; the fragment must be attached, since its activity is used for
	 * the install check and the toasts.
	 */
	public static void shareTwitter(String shareText, Fragment fragment) {
		Intent intent = getShareTwitterIntent(shareText, fragment.getActivity());
		if (intent != null) {
			try {
				fragment.startActivityForResult(intent, REQUEST_TWITTER);
			} catch (android.content.ActivityNotFoundException ex) {
				ToastHelper.shortMessage(fragment.getActivity(), fragment.getString(R.string.fail_send_twitter));
			}
		}
	}

	/**
	 * TwitterアプリのIntentを取得する。
	 * @param shareText シェアする文字列
	 * @param activity Context
	 * @return Intent
	 */
	private static Intent getShareTwitterIntent(String shareText, FragmentActivity activity) {
		if (!Utils.appInstalled(activity, activity.getString(R.string.twitter_package))) {
			ToastHelper.shortMessage(activity, activity.getString(R.string.twitter_not_installed));
		} else {
			String shareString;
			try {
				shareString = URLEncoder.encode(shareText, "UTF-8");
				String shareUrl = "twitter://post?message=" + shareString;
				return new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Reached when the app is missing or encoding failed; callers treat null as a signal to
		// launch nothing.
		return null;
	}

	/**
	 * Facebookにシェアする
	 *
	 * @param shareText シェアする文字列
	 * @param activity
	 */
	public static void shareFacebook(String shareText, FragmentActivity activity) {
		Intent intent = getShareFacebookIntent(shareText, activity);
		if (intent != null) {
			try {
				activity.startActivityForResult(intent, REQUEST_FACEBOOK);
			} catch (android.content.ActivityNotFoundException ex) {
				ToastHelper.shortMessage(activity, activity.getString(R.string.fail_send_facebook));
			}
		}
	}

	public static void shareFacebook(String shareText, Fragment fragment) {
		Intent intent = getShareFacebookIntent(shareText, fragment.getActivity());
		if (intent != null) {
			try {
				fragment.startActivityForResult(intent, REQUEST_FACEBOOK);
			} catch (android.content.ActivityNotFoundException ex) {
				ToastHelper.shortMessage(fragment.getActivity(), fragment.getString(R.string.fail_send_facebook));
			}
		}
	}

	/**
	 * FacebookアプリのIntentを取得する。
	 * @param shareText シェアする文字列
	 * @param activity Context
	 * @return Intent
	 */
	private static Intent getShareFacebookIntent(String shareText, FragmentActivity activity) {
		// Stays null when Facebook is not installed, which tells the caller to skip launching.
		Intent intent = null;
		if (!Utils.appInstalled(activity, activity.getString(R.string.facebook_package))) {
			ToastHelper.shortMessage(activity, activity.getString(R.string.facebook_not_installed));
		} else {
			intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			// setPackage limits the send to the Facebook package, so no other app is offered; if
			// that package has no text/plain ACTION_SEND handler, the caller catches
			// ActivityNotFoundException and shows a toast.
			intent.setPackage(activity.getString(R.string.facebook_package));
			intent.setType(TYPE_TEXT_PLAIN);
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
		}
		return intent;
	}

	/**
	 * LINEにシェアする
	 * @param shareText
	 * @param activity
	 */
	public static void shareLine(String shareText, FragmentActivity activity) {
		Intent intent = getShareLineIntent(shareText, activity);
		if (intent != null) {
			try {
				activity.startActivityForResult(intent, REQUEST_LINE);
			} catch (android.content.ActivityNotFoundException ex) {
				ToastHelper.shortMessage(activity, activity.getString(R.string.setting_introduction_fail_send_line));
			}
		}
	}

	public static void shareLine(String shareText, Fragment fragment) {
		Intent intent = getShareLineIntent(shareText, fragment.getActivity());
		if (intent != null) {
			try {
				fragment.startActivityForResult(intent, REQUEST_LINE);
			} catch (android.content.ActivityNotFoundException ex) {
				ToastHelper.shortMessage(fragment.getActivity(), fragment.getString(R.string.setting_introduction_fail_send_line));
			}
		}
	}

	/**
	 * LINEにシェアするintentを取得する
	 * @param shareText
	 * @param activity
	 */
	private static Intent getShareLineIntent(String shareText, FragmentActivity activity) {
		if (!Utils.appInstalled(activity, activity.getString(R.string.line_package))) {
			ToastHelper.shortMessage(activity, activity.getString(R.string.setting_introduction_not_installed_line));
		} else {
			try {
				return Intent.parseUri("line://msg/text/" + URLEncoder.encode(shareText, "UTF-8"), Intent.URI_INTENT_SCHEME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 *　SMSを送る
	 * @param shareText
	 * @param activity
	 */
	public static void shareSMS(String shareText, FragmentActivity activity) {
		// SMS has no install check and its builder never returns null, so the only failure handled
		// is the absence of an SMS handler.
		Intent sendIntent = getShareSMSIntent(shareText);
		try {
			activity.startActivityForResult(sendIntent, REQUEST_SMS);
		} catch (android.content.ActivityNotFoundException ex) {
			ToastHelper.shortMessage(activity, activity.getString(R.string.setting_introduction_not_installed_sms));
		}
	}

	public static void shareSMS(String shareText, Fragment fragment) {
		Intent sendIntent = getShareSMSIntent(shareText);
		try {
			fragment.startActivityForResult(sendIntent, REQUEST_SMS);
		} catch (android.content.ActivityNotFoundException ex) {
			ToastHelper.shortMessage(fragment.getActivity(), fragment.getString(R.string.setting_introduction_not_installed_sms));
		}
	}

	/**
	 *　SMSを送るintentを取得する
	 * @param shareText
	 * @return
	 */
	private static Intent getShareSMSIntent(String shareText) {
		// A bare smsto: URI opens the composer with no recipient, leaving the user to pick one;
		// the text travels in the sms_body extra.
		Uri smsNumber = Uri.parse("smsto:");
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsNumber);
		sendIntent.putExtra("sms_body", shareText);
		return sendIntent;
	}

	/**
	 * mailを送る
	 * @param subject
	 * @param restMessage 本文
	 * @param activity
	 */
	public static void shareMail(String subject, String restMessage, FragmentActivity activity) {
		// getShareMailIntent always returns a new intent, so this null check always passes.
		final Intent emailIntent = getShareMailIntent(subject, restMessage);
		if (emailIntent != null) {
			try {
				// Wrapping the intent in a chooser titled "Email:" makes the user pick an app each
				// time instead of using a saved default.
				activity.startActivityForResult(Intent.createChooser(emailIntent, "Email:"), REQUEST_MAIL);
			} catch (android.content.ActivityNotFoundException ex) { // if no mail client, show toast
				ToastHelper.shortMessage(activity, activity.getString(R.string.setting_introduction_not_installed_mail));
			}
		}
	}

	public static void shareMail(String subject, String restMessage, Fragment fragment) {
		final Intent emailIntent = getShareMailIntent(subject, restMessage);
		if (emailIntent != null) {
			try {
				fragment.startActivityForResult(Intent.createChooser(emailIntent, "Email:"), REQUEST_MAIL);
			} catch (android.content.ActivityNotFoundException ex) { // if no mail client, show toast
				ToastHelper.shortMessage(fragment.getActivity(), fragment.getString(R.string.setting_introduction_not_installed_mail));
			}
		}
	}

	/**
	 * mailを送るintentを取得する
	 * @param subject
	 * @param restMessage
	 */
	private static Intent getShareMailIntent(String subject, String restMessage) {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		if (!TextUtils.isEmpty(subject)) { // 件名が入ってたら
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		emailIntent.putExtra(Intent.EXTRA_TEXT, restMessage);
		return emailIntent;
	}

	/**
	 * ブラウザでURLを開く
	 * @param url
	 * @param activity
	 */
	public static void shareBrowser(String url, FragmentActivity activity) {
		// Uri.parse does not validate the string; a url that no installed app can view ends in the
		// ActivityNotFoundException toast.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			activity.startActivityForResult(intent, REQUEST_BROWSER);
		} catch (ActivityNotFoundException e) {
			ToastHelper.shortMessage(activity, activity.getString(R.string.setting_introduction_not_installed_browser));
		}
	}

	public static void shareBrowser(String url, Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			fragment.startActivityForResult(intent, REQUEST_BROWSER);
		} catch (ActivityNotFoundException e) {
			ToastHelper.shortMessage(fragment.getActivity(), fragment.getString(R.string.setting_introduction_not_installed_browser));
		}
	}

	/**
	 * テキストをシェアする。
	 * @param shareText シェアする文字列
	 * @param activity
	 */
	public static void shareText(String shareText, FragmentActivity activity) {
		// Unlike the other targets, a missing handler here is only logged and no toast is shown.
		Intent intent = getShareTextIntent(shareText);
		try {
			activity.startActivityForResult(intent, REQUEST_TEXT);
		} catch (android.content.ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	public static void shareText(String shareText, Fragment fragment) {
		Intent intent = getShareTextIntent(shareText);
		try {
			fragment.startActivityForResult(intent, REQUEST_TEXT);
		} catch (android.content.ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * テキストシェアのIntentを取得する。
	 * @param shareText シェアする文字列
	 * @return Intent
	 */
	private static Intent getShareTextIntent(String shareText) {
		// Plain ACTION_SEND with no package set, so the system offers any app that accepts
		// text/plain.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}
}
