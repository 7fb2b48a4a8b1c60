// Stand-in for Google Play's in-app billing service (the Play Store app's side of
// IInAppBillingService), which can't be had here. It answers UNPAID:
// - billing v3 is supported for "inapp" and "subs", so the app's IabHelper sets up;
// - every SKU asked for has details with a price;
// - the user owns nothing: getPurchases lists no purchase;
// - a purchase ends as cancelled by the user (RESPONSE_CODE 1), so nothing is bought.
//
// TEST HOOK: setPaidForTest() makes SKUs owned (paid), each purchase signed with a key the test
// brings; resetForTest() returns to unpaid. Only code among the tests (src/test) may call them: no
// main code, setting, property or start does, and nothing else changes this state. The app's own
// IabHelper still checks each purchase's signature against the public key the app gives it.
//
// On a phone the Play Store binds this service; under Robolectric the host (tests, launcher) hands
// the binder of onBind() to bindService for the intent BIND_ACTION + PACKAGE.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** The price every SKU carries. */
    private static final String PRICE = "¥360";

    /** Owned SKU to its item type; empty unless a test set it (see the top comment). */
    private static final Map<String, String> sOwned = new LinkedHashMap<>();
    private static PrivateKey sSigningKey;

    /** TEST HOOK, for code among the tests alone: the SKUs become owned, signed with signingKey. */
    public static synchronized void setPaidForTest(PrivateKey signingKey, String itemType, String... skus) {
        sSigningKey = signingKey;
        for (String sku : skus) {
            sOwned.put(sku, itemType);
        }
    }

    /** TEST HOOK, for code among the tests alone: back to unpaid. */
    public static synchronized void resetForTest() {
        sOwned.clear();
        sSigningKey = null;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))
                    ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            try {
                for (String sku : skus != null ? skus : new ArrayList<String>()) {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", PRICE).put("title", sku).toString());
                }
            } catch (JSONException e) {
                return response(RESULT_ERROR);
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            synchronized (InAppBillingService.class) {
                return response(sOwned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (InAppBillingService.class) {
                try {
                    for (Map.Entry<String, String> owned : sOwned.entrySet()) {
                        if (!owned.getValue().equals(type)) {
                            continue;
                        }
                        String json = new JSONObject().put("orderId", "stand-in." + owned.getKey())
                                .put("packageName", packageName).put("productId", owned.getKey())
                                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                                .put("purchaseToken", "token." + owned.getKey()).toString();
                        Signature signature = Signature.getInstance("SHA1withRSA");
                        signature.initSign(sSigningKey);
                        signature.update(json.getBytes("UTF-8"));
                        items.add(owned.getKey());
                        data.add(json);
                        signatures.add(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
                    }
                } catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException e) {
                    return response(RESULT_ERROR);
                }
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }
    };

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
