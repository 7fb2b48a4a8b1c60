/*
 * Builds the JSON ext object that carries the SDK version constant and the string form of the
 * build environment setting.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.ProFitXSDK;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure;

public class PFXBidRequestExt {
	private static String bidRequestExt = "{\"sdk_ver\":\"%s\",\"sdk_env\":\"%s\"}";

	public static String getParameter(Context context, String tagId) {
		return String.format(bidRequestExt, ProFitXSDK.SDK_VERSION, PFXBuildConfigure.PFX_NATIVE_AD_ENV.toString());
	}
}
