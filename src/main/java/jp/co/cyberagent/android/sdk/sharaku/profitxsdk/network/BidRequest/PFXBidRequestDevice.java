/*
 * Builds the JSON device object of a bid request, choosing between two templates by whether an
 * advertising ID is available. PFXAdid is initialized first, then queried for the ID and the
 * limit-ad-tracking flag. Without an ID, a UUID is placed under ext instead.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;
import android.os.Build;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXAdid;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;

public class PFXBidRequestDevice {

	/**
	 * dnt is formatted with %d, so it lands as an unquoted JSON number, while hwv, carrier and ifa
	 * are quoted strings.
	 */
	private static final String bidRequestAppDeviceUseIfa = "{\"hwv\":\"%s\",\"carrier\":\"%s\",\"ifa\":\"%s\",\"dnt\":%d}";
	private static final String bidRequestAppDeviceUseUuid = "{\"hwv\":\"%s\",\"carrier\":\"%s\",\"dnt\":%d,\"ext\":{\"uuid\":\"%s\"}}";

	public static String getParameter(Context context, String tagId) {
		String requestParams = "";

		PFXAdid.initialize(context);

		if(PFXAdid.hasIfa(context)) {
			// The same string is formatted twice, once for the debug log and once for the return
			// value, so each PFXAdid getter runs twice per branch.
			Logger.debug(">>>>>>>>>>>>>>>>>>>>Request Params " + String.format(bidRequestAppDeviceUseIfa, getHwv(context),
					getCarrier(context), PFXAdid.getAdid(context), getDnt(PFXAdid.isLimitAdTracking(context))));
			requestParams = String.format(bidRequestAppDeviceUseIfa, getHwv(context),
					getCarrier(context), PFXAdid.getAdid(context), getDnt(PFXAdid.isLimitAdTracking(context)));
		} else {
			Logger.debug(">>>>>>>>>>>>>>>>>>>>Request Params " + String.format(bidRequestAppDeviceUseUuid, getHwv(context),
					getCarrier(context), getDnt(PFXAdid.isLimitAdTracking(context)), PFXAdid.getUuid(context)));
			requestParams = String.format(bidRequestAppDeviceUseUuid, getHwv(context),
					getCarrier(context), getDnt(PFXAdid.isLimitAdTracking(context)), PFXAdid.getUuid(context));
		}

		return requestParams;
	}

	/**
	 * Maps the limit-ad-tracking flag to 0 or 1, e.g. true gives "dnt":1.
	 */
	private static int getDnt(boolean isLimitAdTrackingEnabled) {
		return (isLimitAdTrackingEnabled) ? 1 : 0;
	}

	private static String getHwv(Context context) {
		return Build.MODEL;
	}

	private static String getCarrier(Context context) {
		return Build.BRAND;
	}

}
