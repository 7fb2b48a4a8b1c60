/*
 * Drives the Play in-app billing purchase of one stamp pack on its detail screen.
 * initPurchaseManager creates the billing helper and starts setup. When setup succeeds, an
 * inventory query for the pack's product id marks the pack as purchased and refreshes the download
 * button. purchase launches the purchase flow, whose result comes back through onActivityResult
 * into the helper and then to onIabPurchaseFinished, which uploads the receipt and signature
 * before starting the download. Setup and query failures are shown in a toast and logged to
 * Crashlytics. onDestroy disposes and nulls the helper, and the setup and inventory callbacks
 * check it before acting.
 */
package jp.garrator.couples.ui.talk;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

import jp.garrator.couples.R;
import jp.garrator.couples.billing.IabHelper;
import jp.garrator.couples.billing.IabRequest;
import jp.garrator.couples.billing.IabResult;
import jp.garrator.couples.billing.Inventory;
import jp.garrator.couples.billing.Purchase;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public class StampShopDetailActivityForGoogle extends BaseStampShopDetailActivity implements
        IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Request code handed to launchPurchaseFlow for the purchase screen's activity result.
     */
    private static final int REQUEST_GOOGLE_PLAY = 1000;
    private IabHelper mIabHelper;
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // The helper is nulled in onDestroy, so a query that finishes after the activity is
            // gone is ignored.
            if (mIabHelper == null) return;

            if (result.isFailure()) {
                sendCrashlytics(result, "onQueryInventoryFinished");
            } else {
                // Only a positive hasPurchase changes the flag, but the button text is refreshed
                // either way so it matches mIsPurchased.
                if (inventory.hasPurchase(getPack().getProductId())) {
                    mIsPurchased = true;
                }
                setDownloadButtonText();
            }
        }
    };

    @Override
    protected void initPurchaseManager() {
        mIabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mIabHelper.enableDebugLogging(false);
        mIabHelper.startSetup(this);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // On a setup failure the error is reported and no inventory query is made, so the button
        // keeps its initial text.
        if (!result.isSuccess()) {
            sendCrashlytics(result, "onIabSetupFinished");
            return;
        }

        // Without a product id there is nothing to query.
        if (mIabHelper == null || TextUtils.isEmpty(getPack().getProductId())) return;

        mIabHelper.queryInventoryAsync(true,
                Arrays.asList(getPack().getProductId()),
                mGotInventoryListener);
    }

    @Override
    protected void purchase() {
        // There is no null check on mIabHelper here, so this relies on initPurchaseManager having
        // already run.
        mIabHelper.launchPurchaseFlow(this,
                getPack().getProductId(), REQUEST_GOOGLE_PLAY,
                this, "YOUR_DEVELOPER_PAYLOAD");
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // Any response code other than 0 and 7 leaves the screen unchanged, with no toast and no
        // log.
        switch (result.getResponse()) {
            // purchase succeeded
            case 0:
                // The progress bar stays up while the server checks the receipt; here it is hidden
                // only on failure, because success goes straight to startDownload.
                setProgressBarVisibility(View.VISIBLE);
                String receipt = info.getOriginalJson();
                String signature = info.getSignature();
                IabRequest.getInstance(this).sendReceipt(
                        receipt,
                        signature,
                        new RequestListener.SuccessListener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject json) {
                                startDownload(null);
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError couplesError) {
                                setProgressBarVisibility(View.GONE);
                                ToastHelper.longMessage(StampShopDetailActivityForGoogle.this,
                                        getString(R.string.stamp_shop_download_failure));
                            }
                        });
                break;
            // item already owned
            case 7:
                // The pack is already owned, so the receipt upload is skipped and the download
                // starts directly.
                setProgressBarVisibility(View.VISIBLE);
                startDownload(null);
                break;
        }
    }

    /**
     * Shows the billing response code in a short toast, records the billing message as a
     * Crashlytics key and logs a non-fatal exception. The exception is thrown and caught only so
     * that it carries a stack trace from this point.
     */
    private void sendCrashlytics(IabResult result, String methodName) {
        String errorString = getString(R.string.error_play_store,
                result.getResponse());
        ToastHelper.shortMessage(this, errorString);

        try {
            throw new Exception("in-app-billing " + methodName + " was failed.");
        } catch (Exception e) {
            Crashlytics.setString("in-app-billing", result.getMessage());
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the first chance to consume the result, and only results it does not
        // handle reach the base class; once the helper is null, the result is not forwarded at
        // all.
        if (mIabHelper != null &&
                !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection, and nulling the field makes any callbacks that arrive
        // later return early.
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }
}
