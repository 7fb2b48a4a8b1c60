/*
 * Sells the monthly plus subscription to non-members through in-app billing. onCreate starts
 * IabHelper setup; when it succeeds, an inventory query fills the price label and, if the account
 * already owns the item, stores its receipt and signature. The landing page itself is a WebView
 * posted the session id, with a back bar, a submit button and a terms link around it. Submit
 * checks with the server that the user is registered, via AccountRegistrationDialog if not, and
 * startBillingProcess then restores the stored purchase or launches the purchase flow, whose
 * outcome onIabPurchaseFinished sends to the server before reopening PlusMenuActivity.
 */
package jp.garrator.couples.ui.plus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

import jp.garrator.couples.R;
import jp.garrator.couples.billing.IabHelper;
import jp.garrator.couples.billing.IabRequest;
import jp.garrator.couples.billing.IabResult;
import jp.garrator.couples.billing.Inventory;
import jp.garrator.couples.billing.Purchase;
import jp.garrator.couples.dialog.AccountRegistrationDialog;
import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.ServerUrlHolder;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlusMenuLPFragment extends BaseFragment
        implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener, View.OnClickListener,
        AccountRegistrationDialog.AccountRegistrationDialogListener {

    /**
     * Request code for the purchase flow; because the flow is launched from the host activity, the
     * result reaches PlusMenuActivity first, which forwards it to onActivityResult here.
     */
    public static final int REQUEST_IAB_PURCHASE = 1000;

    /**
     * パブリックID(APIキー)。BASE64EncodeしてGoogle Playから確認する。
     */
    private static final String PUBLIC_ID = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * 商品アイテムID。Google Playに登録したもの。
     */
    private static final String ITEM_ID = "jp.garrator.couples.v2.plus_member.1month";

    /**
     * IAB。
     */
    private IabHelper mIabHelper;

    private TextView mPriceTextView;

    private ProgressBar mProgressBar;

    /**
     * Google Playから取得した、購入済みデータ。
     */
    private String mPurchasedReceipt;

    /**
     * Google Playから取得した、購入済み署名。
     */
    private String mPurchasedSignature;

    private WebView mWebView;

    /**
     * インスタンスを新規作成します。
     * @return インスタンス
     */
    public static Fragment newInstance() {
        return new PlusMenuLPFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs asynchronously and reports to onIabSetupFinished; the inventory query and the
        // purchase flow are usable only after it succeeds.
        mIabHelper = new IabHelper(getFragmentActivity(), PUBLIC_ID);
        mIabHelper.enableDebugLogging(false);
        mIabHelper.startSetup(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_plus_menu_lp, container, false);
        getTv(root, R.id.title).setText(R.string.couples_plus);
        View actionbarContainer = getV(root, R.id.fragment_plus_menu_lp_actionbar_container);
        View actionbar = getV(root, R.id.fragment_plus_menu_lp_actionbar);
        actionbar.setOnClickListener(this);
        // Same theme rule as PlusMenuActivity: talk-only uses the default theme's color, otherwise
        // the user's theme's on-tap color.
        if (ThemeColorHelper.isThemeColorTalkOnly(getContext())) {
            actionbarContainer.setBackgroundResource(ThemeColorHelper.getDefaultTheme()
                    .getColorResId());
            actionbar.setBackgroundResource(ThemeColorHelper.getDefaultTheme()
                    .getColorResId());
        } else {
            actionbarContainer.setBackgroundResource(ThemeColorHelper.getTheme(getContext())
                    .getColorOnTapResId());
            actionbar.setBackgroundResource(ThemeColorHelper.getTheme(getContext())
                    .getColorOnTapResId());
        }
        mWebView = (WebView) root.findViewById(R.id.fragment_plus_menu_lp_webview);
        // The landing page is requested by POST with the session id parameter string as the body,
        // encoded by getBytes with the platform default charset.
        mWebView.postUrl(ServerUrlHolder.getInstance().getBaseServerUrl() + WebActivity.Urls
                .PLUS_MEMBERS_LP.getOriginalUrl(), ParameterHelper.getSessionIdParameter()
                .getBytes());

        mPriceTextView = getTv(root, R.id.fragment_plus_menu_lp_monthly_fee);

        getV(root, R.id.fragment_plus_menu_lp_submit_container).setOnClickListener(this);
        getTv(root, R.id.fragment_plus_menu_lp_agreement).setOnClickListener(this);
        mProgressBar = getPb(root, R.id.progress_bar);
        return root;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // On failure the error is only reported, with no retry, so the price stays unset and no
        // stored purchase exists; a later submit then goes to the purchase flow. On success both
        // price and purchase data are requested for ITEM_ID.
        if (result.isFailure()) {
            sendCrashlytics(result, "onIabSetupFinished");
        } else {
            // セットアップが完了したら、インベントリの取得を開始。商品情報と復元するための購入データを取得する。
            mIabHelper.queryInventoryAsync(true,
                    Arrays.asList(new String[]{ITEM_ID}), mGotInventoryListener);
        }
    }

    /**
     * インベントリ取得完了リスナ。 商品情報と購入データを保持する。
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new
            IabHelper.QueryInventoryFinishedListener() {
                // Counts consecutive queries that returned an empty price and is reset when a
                // price arrives. Starting from 0, an empty result re-queries while the count is
                // below 3, so at most three retries follow the first query, four queries in all,
                // before the label is left as is.
                private int errorLoopCnt = 0;
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // onDestroy disposes and nulls the helper, so a result arriving afterwards is
                    // dropped before it touches any views.
                    if (mIabHelper == null) {
                        return;
                    }
                    if (result.isFailure()) {
                        sendCrashlytics(result, "onQueryInventoryFinished");
                    } else {
                        String price = inventory.getSkuDetails(ITEM_ID).getPrice();
                        if (!TextUtils.isEmpty(price)) {
                            // The label reads an opening parenthesis, the monthly_fee string, the
                            // store's price text, then a closing parenthesis.
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append("(");
                            stringBuffer.append(getString(R.string.monthly_fee));
                            stringBuffer.append(price);
                            stringBuffer.append(")");
                            mPriceTextView.setText(stringBuffer.toString());
                            errorLoopCnt = 0;
                        } else if (errorLoopCnt < 3) {
                            // 価格情報が取れなかった場合は再び取得しに行く
                            errorLoopCnt++;
                            mIabHelper.queryInventoryAsync(true, Arrays.asList(new String[]{ITEM_ID}), mGotInventoryListener);
                        }
                        // 購入履歴があれば復元用に保持
                        Purchase purchase = inventory.getPurchase(ITEM_ID);
                        // Checked on every successful query, retries included; only a purchase in
                        // state 0 is kept. The stored receipt and signature decide in
                        // startBillingProcess whether to restore instead of buying, and feed the
                        // already-owned branch of onIabPurchaseFinished.
                        if (purchase != null && purchase.getPurchaseState() == 0) {
                            mPurchasedReceipt = purchase.getOriginalJson();
                            mPurchasedSignature = purchase.getSignature();
                        }
                    }
                }
            };

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // Branches on the billing response code as the case comments describe. Both server calls
        // show the progress bar and hide it again in either listener; on success they start a new
        // PlusMenuActivity and finish the current one, so the new one fetches the status again and
        // can show the member menu.
        switch (result.getResponse()) {
            case 0:
                // 購入成功
                // Google Playから取得したデータをサーバへ送信する。
                String receipt = info.getOriginalJson();
                // The receipt and signature of this new purchase are sent, not the stored pair.
                String signature = info.getSignature();
                mProgressBar.setVisibility(View.VISIBLE);
                IabRequest.getInstance(getFragmentActivity()).sendReceipt(receipt, signature,
                        new RequestListener.SuccessListener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                mProgressBar.setVisibility(View.GONE);
                                startActivity(PlusMenuActivity.createIntent(getFragmentActivity()));
                                getFragmentActivity().finish();
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                break;
            case 7:
                // すでに購入済み。復元する
                mProgressBar.setVisibility(View.VISIBLE);
                // Restores with the pair stored by the inventory query rather than with data from
                // this callback.
                IabRequest.getInstance(getFragmentActivity()).restore(mPurchasedReceipt,
                        mPurchasedSignature, new RequestListener.SuccessListener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                mProgressBar.setVisibility(View.GONE);
                                startActivity(PlusMenuActivity.createIntent(getFragmentActivity()));
                                getFragmentActivity().finish();
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                break;
            case -1005:
                // ユーザがキャンセル
                break;
            default:
                // その他エラー。ログを取る。
                sendCrashlytics(result, "onIabPurchaseFinished");
                break;
        }
    }

    /**
     * handleActivityResult returns true when the result belongs to the purchase flow it started;
     * only other results go to super. Once onDestroy has nulled the helper, results are neither
     * handled nor passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IAB。Google Playのアクティビティからの途中経過を処理する。
        if (mIabHelper != null && !mIabHelper.handleActivityResult(requestCode,
                resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Returns early when Utils.isDoubleClickEvent reports a repeated tap.
        if (Utils.isDoubleClickEvent()) {
            return;
        }
        switch (v.getId()) {
            case R.id.fragment_plus_menu_lp_actionbar:
                getFragmentActivity().finish();
                break;
            case R.id.fragment_plus_menu_lp_submit_container:
                // 登録済み会員か否かの判定
                Myself.getRegisteredUser(getFragmentActivity(),
                        new RequestListener.SuccessListener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A can_login of "1" goes straight to billing; any other value
                                    // opens AccountRegistrationDialog with this fragment as
                                    // listener, and onAccountRegistered resumes billing. A missing
                                    // key makes getString throw JSONException, which is only
                                    // printed, so nothing happens.
                                    if (response.getString("can_login").equals("1")) {
                                        startBillingProcess();
                                    } else {
                                        AccountRegistrationDialog dialog = AccountRegistrationDialog.newInstance
                                                (PlusMenuLPFragment.this);
                                        // The dialog is added without a tag, allowing state loss
                                        // because this runs in a network callback that may come
                                        // after state is saved.
                                        getFragmentActivity().getSupportFragmentManager()
                                                .beginTransaction()
                                                .add(dialog, null)
                                                .commitAllowingStateLoss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                            }
                        }
                );
                break;
            case R.id.fragment_plus_menu_lp_agreement:
                Intent intent = WebActivity.createIntent(getFragmentActivity(),
                        R.string.plus_member_tos, WebActivity.Urls.TOS_FOR_PLUS_MEMBER);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onAccountRegistered() {
        // Registration finished in the dialog, so billing continues as it would for a registered
        // user.
        startBillingProcess();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dispose releases the billing service binding; the null field is what the inventory
        // listener and onActivityResult test for.
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    /**
     * A stored receipt means the account already owns the item, so it is restored on the server
     * instead of bought again; on success a toast is shown and PlusMenuActivity is reopened,
     * guarded against a null activity because the fragment may be detached by then. Without one,
     * the subscription purchase flow starts and ends in onIabPurchaseFinished.
     */
    private void startBillingProcess() {
        // すでに購入済みの場合
        if (mPurchasedReceipt != null) {
            IabRequest.getInstance(getFragmentActivity()).restore(mPurchasedReceipt,
                    mPurchasedSignature, new RequestListener.SuccessListener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (getFragmentActivity() != null) {
                                ToastHelper.shortMessage(getFragmentActivity(), R.string.restored);
                                startActivity(PlusMenuActivity.createIntent(getFragmentActivity()));
                                getFragmentActivity().finish();
                            }
                        }
                    },
                    new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                        }
                    });
        } else { // これから購入へ。
            mIabHelper.launchSubscriptionPurchaseFlow(getFragmentActivity(), ITEM_ID,
                    REQUEST_IAB_PURCHASE, this, "ZyeqEknvp1XN57h162JC7fPWYZJZZfQQ");
        }
    }

    /**
     * Shows a toast with the response code formatted into error_play_store, then throws and at
     * once catches an exception only to get a stack trace naming the failing step; Crashlytics
     * logs it as a non-fatal with the result message under the in-app-billing key.
     */
    private void sendCrashlytics(IabResult result, String methodName) {
        String errorString =
                getString(R.string.error_play_store, result.getResponse());
        ToastHelper.shortMessage(getFragmentActivity(), errorString);
        try {
            throw new Exception("in-app-billing " + methodName + " was failed.");
        } catch (Exception e) {
            Crashlytics.setString("in-app-billing", result.getMessage());
            Crashlytics.logException(e);
        }
    }

    @Override
    protected String getGAScreenName() {
        return "plus会員LP画面";
    }
}
