/*
 * Sends in-app billing receipts to the server. A single shared instance, built on first use, posts
 * the receipt and its signature as a two-entry parameter map through the inherited dispatcher. It
 * hands the JSON reply or the failure to the given listeners.
 */
package jp.garrator.couples.billing;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.request.BaseRequest;

import org.json.JSONObject;

public class IabRequest extends BaseRequest {
	public static final String RECEPIT_DATE = "receipt_data";
	public static final String SIGNATURE    = "signature";
    private static IabRequest ourInstance = null;

    /**
     * Only the context given on the first call is used; later calls return the same instance and
     * ignore their argument.
     */
    public static IabRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new IabRequest(context);
        }
        return ourInstance;
    }

    protected IabRequest(Context context) {
        super(context);
    }

	public void sendReceipt(final String receipt, final String signature, RequestListener.SuccessListener<JSONObject> listener, RequestListener.FailureListener failureListener) {
		String url = UrlHelper.Iab.getUrl(UrlHelper.Iab.Type.SEND_RECEIPT);
		Map<String, String> params = new HashMap<String, String>();
		params.put(RECEPIT_DATE, receipt);
		params.put(SIGNATURE, signature);
		this.centralJsonObjectDispatcher(url, params, listener, failureListener);
	}

	/**
	 * Same two parameters as sendReceipt; only the target URL differs.
	 */
	public void restore(final String receipt, final String signature, RequestListener.SuccessListener<JSONObject> listener, RequestListener.FailureListener failureListener) {
		String url = UrlHelper.Iab.getUrl(UrlHelper.Iab.Type.RESTORE);
		Map<String, String> params = new HashMap<String, String>();
		params.put(RECEPIT_DATE, receipt);
		params.put(SIGNATURE, signature);
		this.centralJsonObjectDispatcher(url, params, listener, failureListener);
	}
}
