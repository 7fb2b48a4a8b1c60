/*
 * Builds the JSON app object of a bid request. The package name goes into both name and bundle,
 * and the package's integer versionCode goes into ver, all as quoted strings.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PFXBidRequestApp {

	private static final String bidRequestAppString = "{\"name\":\"%s\",\"bundle\":\"%s\",\"ver\":\"%s\"}";

	public static String getParameter(Context context, String tagId) {
		return String.format(bidRequestAppString, getName(context),
				getBundle(context), getVer(context));
	}

	private static String getName(Context context) {
		return getBundle(context);
	}

	private static String getBundle(Context context) {
		return context.getPackageName();
	}

	/**
	 * Looks up the app's own package. If that lookup throws NameNotFoundException, ver falls back
	 * to "0", so it is always a numeric string.
	 */
	private static String getVer(Context context) {
		PackageManager pm = context.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return String.valueOf(0);
		}
		return String.valueOf(versionCode);
	}
}
