package jp.garrator.couples.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: the signed JSON and its signature, which the app sends
 * to the server as the receipt.
 */
public class Purchase {
    private final String mSku;
    private final int mPurchaseState;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.getString("productId");
        mPurchaseState = json.optInt("purchaseState");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    String getSku() {
        return mSku;
    }

    /** 0 = purchased, 1 = cancelled, 2 = refunded. */
    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
