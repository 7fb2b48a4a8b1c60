package jp.garrator.couples.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from Google Play (the price the user would pay, formatted).
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.getString("productId");
        mPrice = json.optString("price");
    }

    String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
