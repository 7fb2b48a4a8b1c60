/*
 * Builds ACTION_SEND intents that share an image file, and for some targets text, with Twitter,
 * LINE, Instagram or Facebook. Each builder first resolves the path through FileHelper.createFile,
 * then checks that the target package is installed; either failure shows a toast and returns null,
 * and the caller is left to start any intent returned. Twitter and Facebook intents are pinned to
 * a package, while LINE and Instagram intents are pinned to one activity found by setClassName.
 * The App enum supplies the package names and the name fragments used for that lookup.
 */
package jp.garrator.couples.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import jp.garrator.couples.R;

public class ShareIntentHelper {

	/**
	 * インストールされているかどうかを判別
	 *
	 * @param packageName
	 * @return
	 */
	public static boolean appInstalled(Context context, String packageName) {
		// Any package the PackageManager knows counts as installed; only NameNotFoundException
		// turns the result false.
		boolean launchable = true;
		PackageManager manager = context.getPackageManager();
		try {
			manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			launchable = false;
		}
		return launchable;
	}

	/**
	 * Twitter用のシェアIntentを作成する
	 *
	 * @param context
	 * @param shareText
	 * @param filePath
	 * @return
	 */
	public static Intent createShareIntentToTwitter(Activity context, String shareText, String filePath) {
		Intent twitterIntent = null;
		final File file = FileHelper.createFile(filePath);
		// The file check comes first, so a missing file shows the share-failure toast even when
		// Twitter is also absent.
		if (file == null) {
			// File not found
			ToastHelper.longMessage(context, R.string.share_failure);
		} else if (!appInstalled(context, App.TWITTER.getPackageName())) {
			ToastHelper.shortMessage(context, context.getString(R.string.twitter_not_installed));
		} else {
			Uri contentUri = Uri.fromFile(file);
			twitterIntent = new Intent(Intent.ACTION_SEND)
					.setType("image/*")
					.putExtra(Intent.EXTRA_TEXT, shareText)
					.putExtra(Intent.EXTRA_STREAM, contentUri)
					.setPackage(App.TWITTER.getPackageName());
		}
		return twitterIntent;
	}

	/**
	 * Line用のシェアのIntentを作成する
	 *
	 * @param context
	 * @param filePath
	 * @return
	 */
	public static Intent createShareIntentToLine(Context context, String filePath) {
		Intent lineIntent = null;
		final File file = FileHelper.createFile(filePath);
		if (file == null) {
			// File not found
			ToastHelper.longMessage(context, R.string.share_failure);
		} else if (!appInstalled(context, App.LINE.getPackageName())) {
			ToastHelper.shortMessage(context, context.getString(R.string.setting_introduction_not_installed_line));
		} else {
			Uri contentUri = Uri.fromFile(file);
			lineIntent = new Intent(Intent.ACTION_SEND)
					.setType("image/*")
					.putExtra(Intent.EXTRA_STREAM, contentUri);
			// Narrows the intent to a resolved activity whose class name contains "line", if one
			// matches.
			setClassName(context, lineIntent, App.LINE.getAppName());
		}
		return lineIntent;
	}

	/**
	 * Instagram用のシェアのIntentを作成する
	 *
	 * @param context
	 * @param shareText
	 * @param filePath
	 * @return
	 */
	public static Intent createShareIntentToInstagram(Context context, String shareText, String filePath) {
		Intent instagramIntent = null;
		final File file = FileHelper.createFile(filePath);
		if (file == null) {
			// File not found
			ToastHelper.longMessage(context, R.string.share_failure);
		} else if (!appInstalled(context, App.INSTAGRAM.getPackageName())) {
			ToastHelper.shortMessage(context, context.getString(R.string.instagram_not_installed));
		} else {
			Uri contentUri = Uri.fromFile(file);
			instagramIntent = new Intent(Intent.ACTION_SEND)
					.setType("image/*")
					.putExtra(Intent.EXTRA_STREAM, contentUri);
			if (!TextUtils.isEmpty(shareText)) {
				// テキストが入っている場合は追加
				instagramIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			}
			setClassName(context, instagramIntent, App.INSTAGRAM.getAppName());
		}
		return instagramIntent;
	}

	/**
	 * Facebook用のシェアのIntentを作成する
	 *
	 * @param context
	 * @param filePath
	 * @return
	 */
	public static Intent createShareIntentToFacebook(Context context, String filePath) {
		Intent facebookIntent = null;
		final File file = FileHelper.createFile(filePath);
		if (file == null) {
			// File not found
			ToastHelper.longMessage(context, R.string.share_failure);
		} else if (!appInstalled(context, App.FACEBOOK.getPackageName())) {
			ToastHelper.shortMessage(context, context.getString(R.string.facebook_not_installed));
		} else {
			Uri contentUri = Uri.fromFile(file);
			facebookIntent = new Intent(Intent.ACTION_SEND);
			facebookIntent.setType("image/*");
			facebookIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
			// Pinned by package only, so any image handler inside the Facebook app may receive it.
			facebookIntent.setPackage(App.FACEBOOK.getPackageName());
		}
		return facebookIntent;
	}

	/**
	 * Lists the activities that accept this intent as a default action, then targets the first
	 * whose class name contains className, a case-sensitive substring test; if none matches, the
	 * intent is left unchanged and still resolves implicitly. Action and type must be set before
	 * the call, since they decide which activities are listed.
	 */
	private static void setClassName(Context context, Intent intent, String className) {
		// MIME-Typeにより投稿をリストアップ
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : apps) {
			if (ri.activityInfo.name.contains(className)) {
				intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				break;
			}
		}
	}

	/**
	 * appName is the substring setClassName looks for in activity class names; packageName drives
	 * the install check and setPackage.
	 */
	public static enum App {
		TWITTER("twitter", "com.twitter.android", "com.twitter.android.PostActivity"), // ツイッター
		INSTAGRAM("instagram", "com.instagram.android", "com.instagram.android.activity.MainTabActivity"), // インスタ
		LINE("line", "jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity"), // LINE
		FACEBOOK("facebook", "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler"); // フェイスブック

		private String appName;
		private String packageName;
		private String activityName;

		private App(String appName, String packageName, String activityName) {
			this.appName = appName;
			this.packageName = packageName;
			this.activityName = activityName;
		}

		public String getAppName() {
			return appName;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getActivityName() {
			return activityName;
		}
	}
}
