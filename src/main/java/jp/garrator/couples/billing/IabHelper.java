/*
 * Callers build the helper, call startSetup and wait for its listener before anything else,
 * because launchPurchaseFlow and queryInventoryAsync check mSetupDone and use mService, and only a
 * successful service connection sets those two fields. A purchase runs in two halves:
 * launchPurchaseFlow stores the listener and request code, and the Activity's result later reaches
 * handleActivityResult, which clears the listener so the flow answers only once.
 * queryInventoryAsync reads the same service from a worker thread through queryPurchases. dispose
 * unbinds the service and flags the helper so that a connection callback arriving later does
 * nothing.
 */
package jp.garrator.couples.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.util.LogUtils;

/**
 * Google Play in-app billing (v3) through the Play Store's IInAppBillingService: setup, inventory
 * (product details and owned purchases) and the purchase flow. Every purchase's signature is
 * checked against the app's Base64 public key; one that fails is not counted as owned.
 * Listeners of setup and purchase are called on the caller's thread, inventory results on the main
 * thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // Play billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Besides Play's own meaning, the helper also reports this code when setup has not finished or
     * no service could be bound.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These codes are negative, unlike Play's codes listed above, so IabResult can carry either
     * kind in a single int.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item type strings sent to Play; subs items are only queried or bought when setup found
     * subscriptions supported.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Sent with every service call; setup fails if Play doesn't support this version for in-app
     * items.
     */
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The inventory is null whenever the result is a failure, even if some purchases were read
     * before the error.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Holds the application context rather than the caller's, so the service binding isn't tied to
     * the lifetime of one Activity.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog;
    /**
     * Set only at the end of a successful onServiceConnected and cleared by dispose; purchases and
     * inventory queries check it first.
     */
    private boolean mSetupDone;
    /**
     * Once true, any onServiceConnected that arrives later returns without touching state or
     * calling the listener.
     */
    private boolean mDisposed;
    /**
     * Filled during setup; decides whether inventory includes subscriptions and whether
     * subscription purchases are refused locally.
     */
    private boolean mSubscriptionsSupported;
    private IInAppBillingService mService;
    /**
     * Kept so dispose can unbind with the same instance; null when binding failed or after
     * dispose.
     */
    private ServiceConnection mServiceConn;

    /**
     * State of the one purchase flow in progress; a new flow overwrites whatever an earlier one
     * stored here.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            LogUtils.LOGD(TAG, message);
        }
    }

    /**
     * Binds the Play Store's billing service and checks that it supports billing v3. The listener
     * gets OK, or BILLING_UNAVAILABLE when there is no service.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection is built before binding and kept in mServiceConn, so bindService and a
        // later unbindService use the same object.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // dispose can run between bindService and this callback; returning here keeps a
                // disposed helper from marking itself set up.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required; a non-OK code goes to the listener unchanged as
                    // the setup failure.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer only leaves
                    // mSubscriptionsSupported false, and setup still succeeds.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set only after both checks pass, so after a failed setup every later call
                // reports billing unavailable.
                mSetupDone = true;
                logDebug("Setup successful.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding stays registered, so Android can call onServiceConnected again when
                // the service comes back, which reruns the checks and calls the listener again.
                mService = null;
            }
        };

        // An explicit action limited to the Play Store package, so only its billing service
        // matches.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when nothing matches, for example when no Play Store is
        // installed; the listener hears at once, and mServiceConn is cleared so dispose doesn't
        // unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service; the helper can't be used afterwards. */
    public void dispose() {
        // After this, a late onServiceConnected returns early, and with the listener cleared
        // handleActivityResult returns false for a flow that was still open.
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * The public entry points differ only in item type and share the private method below.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks Play for the buy intent and starts it for a result under requestCode, which the caller
     * hands on to handleActivityResult. A refusal from Play (e.g. 7, already owned) goes straight
     * to the listener.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        // Each failure before the buy screen opens goes to the listener right away, with a null
        // purchase.
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "In-app billing is not set up."), null);
            return;
        }
        // A subscription is refused locally when setup found subscriptions unsupported, without
        // asking Play.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType,
                    extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("Unable to buy item, response: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // BUY_INTENT is read only after Play answered OK.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both fields must be set before startIntentSenderForResult, because
            // handleActivityResult matches the result against them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The screen never opened, so the stored listener is cleared and handleActivityResult
            // won't answer for this request code.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the Play purchase screen's result. Returns false when the result isn't that of the
     * running purchase flow; otherwise the purchase listener gets the outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks are needed: after a flow finishes, mRequestCode still holds its code but the
        // listener is null, so a second result with that code returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        // From here on the result is consumed, and true is returned whatever the outcome.
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // If Play left the code out of the extras, getResponseCode counts it as OK.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Cases in order: RESULT_OK with code 0 and a valid signature gives a Purchase; RESULT_OK
        // with another code passes Play's code on, e.g. 7; RESULT_CANCELED becomes
        // IABHELPER_USER_CANCELLED; any other resultCode is an unknown response.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
            } else if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                // The signature is checked against the constructor's key before any JSON parsing,
                // so data that fails the check never becomes a Purchase.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed."), null);
            } else {
                try {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new Purchase(purchaseData, dataSignature));
                } catch (JSONException e) {
                    // Signed data that isn't JSON with a productId is reported as a bad response
                    // instead of throwing to the caller.
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                            "Failed to parse purchase data."), null);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Reads the owned purchases (in-app items and subscriptions) and, when querySkuDetails is set,
     * the details of moreSkus and of the owned items, on a worker thread. The listener is called
     * on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Created on the calling thread but tied to the main Looper, so the listener runs on the
        // main thread wherever this is called from.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                // mService is read once into a local, so the whole query uses one service even if
                // a disconnect clears the field meanwhile.
                IInAppBillingService service = mService;
                int response;
                // Not set up or disconnected: no service call is made, and the listener gets a
                // failure with a null inventory.
                if (!mSetupDone || service == null) {
                    response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                } else {
                    try {
                        // moreSkus are sent only with the in-app query; subscriptions get details
                        // only for the ones owned.
                        response = queryPurchases(service, inventory, ITEM_TYPE_INAPP,
                                querySkuDetails ? moreSkus : null);
                        // Subscriptions are read only after in-app items succeeded and when setup
                        // found them supported; their code then becomes the result.
                        if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                            response = queryPurchases(service, inventory, ITEM_TYPE_SUBS, null);
                        }
                    } catch (RemoteException e) {
                        // Exceptions turn into response codes, so the listener is still called on
                        // the main thread in every case.
                        response = IABHELPER_REMOTE_EXCEPTION;
                    } catch (JSONException e) {
                        response = IABHELPER_BAD_RESPONSE;
                    }
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Adds the owned purchases of one item type whose signatures hold, then (when detailSkus is
     * given) the details of those SKUs and of the owned ones. A purchase whose signature fails
     * makes the whole query fail with IABHELPER_VERIFICATION_FAILED.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inventory, String itemType, List<String> detailSkus)
            throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        // Collects the SKUs to ask details for, starting with each verified owned item.
        ArrayList<String> skus = new ArrayList<>();
        boolean verificationFailed = false;
        String continueToken = null;
        // Play returns owned purchases in pages; the first call passes a null token, and the loop
        // follows INAPP_CONTINUATION_TOKEN until it is missing or empty.
        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel: signature i belongs to purchase data i.
            if (purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                if (verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
                    inventory.addPurchase(purchase);
                    skus.add(purchase.getSku());
                } else {
                    logDebug("Purchase signature verification FAILED. Not adding item.");
                    // The loop keeps going so every page is still read, but the query fails at the
                    // end; the caller then gets a null inventory because the result is a failure.
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        if (verificationFailed) {
            return IABHELPER_VERIFICATION_FAILED;
        }

        // Requested SKUs are added after the owned ones, skipping duplicates; e.g. owned [a] and
        // detailSkus [a, b] give ITEM_ID_LIST [a, b].
        if (detailSkus != null) {
            for (String sku : detailSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // Nothing owned and nothing requested, so no details call is made.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, packageName, itemType, query);
        // A reply without DETAILS_LIST is an error; if its code still says OK, it is reported as a
        // malformed reply instead of a success.
        if (!details.containsKey("DETAILS_LIST")) {
            int response = getResponseCode(details);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        // A details entry that fails to parse throws JSONException to queryInventoryAsync, which
        // reports IABHELPER_BAD_RESPONSE.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** A missing response code means OK, as Play sends it. */
    private static int getResponseCode(Bundle bundle) {
        // Any Number is accepted, not just one boxed type; a null bundle and a missing key both
        // count as OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /** True only when signature is base64PublicKey's SHA1withRSA signature of signedData. */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, empty data or empty signature gives false without attempting verification.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key string is decoded from Base64 and read as X.509 SubjectPublicKeyInfo, the
            // format X509EncodedKeySpec expects.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes checked are the UTF-8 form of the JSON string exactly as Play sent it, so
            // it must not be rebuilt or reformatted before this check.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return false;
        }
    }
}
