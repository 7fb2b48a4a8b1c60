/*
 * Runs IabHelper against an in-process InAppBillingService. setUp registers that service as the
 * result of binding the billing intent, so the helper's bind from the test Activity reaches it.
 * Each test sets up a helper with a public key, queries the inventory for one subscription SKU and
 * starts the purchase flow. The callbacks write into one-element holders that the test then
 * asserts on. The paid case has the service sign a purchase with a freshly generated key pair, and
 * tearDown calls the service's test reset after each test.
 */
package jp.garrator.couples.billing;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The billing rules the plus and stamp purchase jobs rest on: IabHelper against the Play billing
 * stand-in, bound as the Play Store would be on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StubsBillingTest {

    private static final String SKU = "jp.garrator.couples.v2.plus_member.1month";
    /**
     * Used as the key in the unpaid and no-service tests. As the paid test shows, a purchase
     * signed with the generated key does not verify against it.
     */
    private static final String APP_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * query and buy set mResult back to null first, so a result left over from setup or an earlier
     * step is not taken for the new one.
     */
    private final IabResult[] mResult = new IabResult[1];
    private final Inventory[] mInventory = new Inventory[1];
    private final Purchase[] mPurchase = new Purchase[1];
    private Activity mActivity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.PACKAGE);
        // Maps the bind intent both to the service's component and to the binder returned by
        // onBind, so bindService for this action connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        InAppBillingService.resetForTest();
    }

    private IabHelper setUpHelper(String key) {
        IabHelper helper = new IabHelper(mActivity, key);
        helper.startSetup(result -> mResult[0] = result);
        // Runs the work posted to the main looper, so the setup callback has fired before the
        // helper is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    private void query(IabHelper helper) throws InterruptedException {
        mResult[0] = null;
        helper.queryInventoryAsync(true, Collections.singletonList(SKU), (result, inventory) -> {
            mResult[0] = result;
            mInventory[0] = inventory;
        });
        // Polls for up to 500 rounds of 10 ms, about 5 seconds, and runs the pending main-looper
        // work each round, because the query finishes asynchronously.
        for (int i = 0; i < 500 && mResult[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no inventory result", mResult[0]);
    }

    private void buy(IabHelper helper) {
        mResult[0] = null;
        // Request code 1000 is the one later passed to handleActivityResult. The result is
        // asserted as soon as the call returns, so in these tests the flow ends without waiting on
        // a started activity.
        helper.launchSubscriptionPurchaseFlow(mActivity, SKU, 1000, (result, info) -> {
            mResult[0] = result;
            mPurchase[0] = info;
        }, "payload");
        assertNotNull("purchase flow did not end", mResult[0]);
    }

    @Test
    public void unpaid_setupAndPriceButNoPurchase_purchaseEndsCancelled() throws Exception {
        IabHelper helper = setUpHelper(APP_KEY);
        assertTrue(mResult[0].isSuccess());

        query(helper);
        assertTrue(mResult[0].isSuccess());
        assertFalse(mInventory[0].getSkuDetails(SKU).getPrice().isEmpty());
        assertFalse(mInventory[0].hasPurchase(SKU));
        assertNull(mInventory[0].getPurchase(SKU));

        buy(helper);
        assertEquals(1, mResult[0].getResponse()); // user cancelled
        assertNull(mPurchase[0]);
        // No purchase screen was started in which the user could have cancelled.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // Returns false because no purchase flow is pending for request 1000 after the cancel.
        assertFalse(helper.handleActivityResult(1000, Activity.RESULT_OK, new Intent()));
        helper.dispose();
    }

    @Test
    public void paid_purchaseCountsOnlyWhenSignedForTheAppsKey() throws Exception {
        // A 1024-bit RSA pair is made for each run. The service signs the purchase with the
        // private key, and the helper gets the public key as its app key, so the signature
        // verifies.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        InAppBillingService.setPaidForTest(keys.getPrivate(), IabHelper.ITEM_TYPE_SUBS, SKU);

        // NO_WRAP keeps the Base64 key on one line, with no newline characters.
        IabHelper helper = setUpHelper(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        query(helper);
        assertTrue(mResult[0].isSuccess());
        Purchase purchase = mInventory[0].getPurchase(SKU);
        // Purchase state 0 means purchased in the Play billing data.
        assertEquals(0, purchase.getPurchaseState());
        assertTrue(purchase.getOriginalJson().contains(SKU));
        assertFalse(purchase.getSignature().isEmpty());
        buy(helper);
        assertEquals(7, mResult[0].getResponse()); // already owned

        // The app's own key doesn't match the purchase's signature: nothing counts as bought.
        query(setUpHelper(APP_KEY));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, mResult[0].getResponse());
        // When verification fails, the listener gets no inventory at all, rather than an inventory
        // without the purchase.
        assertNull(mInventory[0]);
    }

    @Test
    public void noBillingService_everyStepFailsWithoutCrashing() throws Exception {
        // Makes binding to the billing action fail. Setup then reports billing unavailable, and
        // the later steps run on a helper that never connected.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(InAppBillingService.BIND_ACTION);
        IabHelper helper = setUpHelper(APP_KEY);
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, mResult[0].getResponse());

        query(helper);
        assertTrue(mResult[0].isFailure());
        buy(helper);
        assertTrue(mResult[0].isFailure());
        helper.dispose();
    }
}
