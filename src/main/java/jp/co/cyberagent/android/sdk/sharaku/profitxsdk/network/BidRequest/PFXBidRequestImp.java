/*
 * Builds a one-element JSON imp array for a native ad. tagId is inserted as given into tagid, and
 * the request asks for one title asset.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;

public class PFXBidRequestImp {

	private static final String bidRequestImpsString = "[{\"id\":\"1\",\"tagid\":\"%s\",\"native\":{\"ver\":\"1\",\"request\":{\"ver\":\"1\",\"assets\":[{\"id\":1,\"title\":{\"len\":0}}]}}}]";

	public static String getParameter(Context context, String tagId) {
		return String.format(bidRequestImpsString, tagId);
	}
}
