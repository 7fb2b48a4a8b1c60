/*
 * Buys a stamp pack through `ALMLClient`: `initPurchaseManager` binds the client, `purchase`
 * requests a receipt and `onDestroy` unbinds it. The receipt callback moves to the main thread and
 * switches on the result code. On success it saves the receipt's `pay_info_no` value under a
 * per-pack key and sends the receipt and signature to the server through `IabRequest`. Code -21
 * asks the client to confirm the receipt with that saved number instead. A successful server send
 * removes the saved number and starts the download, and each failure code shows its own toast
 * message.
 */
package jp.garrator.couples.ui.talk;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.kddi.market.alml.lib.ALMLClient;

import java.io.StringReader;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.billing.IabRequest;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StampShopDetailActivityForAu extends BaseStampShopDetailActivity {

    private static final String TEST01 = "I920910000001";
    private static final String TEST02 = "I920910000002";
    /**
     * XML tag name read from the receipt, and also the prefix of the per-pack preferences key
     * built by `getPayInfoKey`.
     */
    public static final String PAY_INFO_NO = "pay_info_no";
    private ALMLClient mAlmlClient;

    @Override
    protected void initPurchaseManager() {
        mAlmlClient = new ALMLClient();
        String errorStr = null;
        // Starting at -1 means an `IllegalArgumentException` from `bind` is reported as a
        // connection error.
        int result = -1;
        try {
            result = mAlmlClient.bind(this);
        } catch (IllegalArgumentException e) {

        }
        switch (result) {
            case 0:
                errorStr = null;
                break;
            case -1:
            case -2:
                errorStr = getString(R.string.error_au_alml_connect);
                break;
            default:
                errorStr = getString(R.string.error_au_alml_other, result);
                break;
        }
        if (!TextUtils.isEmpty(errorStr)) {
            // The bind error is shown only when the pack has a product ID, which is the ID that
            // `purchase` passes to the client.
            if (!TextUtils.isEmpty(getPack().getProductId())) {
                ToastHelper.shortMessage(getApplicationContext(), errorStr);
            }
        }
    }

    @Override
    protected void purchase() {
        // Requires `initPurchaseManager` to have run first; the result comes back through
        // `onIssueReceiptResult`, with the pack identity passed as a string.
        mAlmlClient.issueReceipt(getPackageName(), mItemReceiptCallback, getPack().getProductId(), String.valueOf(getPack().getIdentity()), getPack().getTitle());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in `initPurchaseManager`.
        mAlmlClient.unbind();
    }

    private ALMLClient.IItemReceiptCallback mItemReceiptCallback = new ALMLClient.IItemReceiptCallback() {
        @Override
        public void onIssueReceiptResult(final int resultCode, final String receipt, final String signature, Map<String, Object> resultInfo) {
            // The background step does nothing; the task only moves the result onto the main
            // thread, where `onPostExecute` can update the progress bar and show toasts.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    String errorStr;
                    switch (resultCode) {
                        case 0:
                            setProgressBarVisibility(View.VISIBLE);

                            // XmlPullParserのインスタンス生成
                            XmlPullParser xmlPullParser = Xml.newPullParser();
                            // If setting the input fails, the error is only logged and the next
                            // block's catch absorbs any parse error, so `sendReceipt` still runs.
                            try {
                                // 解析対象データのセット
                                xmlPullParser.setInput(new StringReader(receipt));
                            } catch (XmlPullParserException e) {
                                LogUtils.LOGD("XmlPullParserSample", "Error");
                            }
                            try {
                                // イベントタイプを取得
                                int eventType = xmlPullParser.getEventType();

                                // pay_info_noタグの値を保存する
                                while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
                                    if (eventType == XmlPullParser.START_TAG && PAY_INFO_NO.equals(xmlPullParser.getName())) {
                                        String payInfoNo = xmlPullParser.nextText();
                                        SharedPreferencesHelper.save(getApplicationContext(), getPayInfoKey(), payInfoNo);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtils.LOGD("XmlPullParserSample", "Error");
                            }

                            // The receipt is sent whether or not a `pay_info_no` value was found.
                            sendReceipt(receipt, signature);
                            break;
                        case -98:
                        case -3:
                        case -2:
                            // サーバー処理エラー
                            errorStr = getString(R.string.error_au_purchase_kddi_server_error, resultCode);
                            if (errorStr != null) {
                                ToastHelper.longMessage(getApplicationContext(), errorStr);
                            }
                            break;
                        case -21:
                            // 保存済みの決済情報番号でレシートを確認
                            int validity = 0;
                            String payInfoId = SharedPreferencesHelper.getString(getApplicationContext(), getPayInfoKey());
                            mAlmlClient.confirmReceipt(getPackageName(), mItemReceiptCallback, getPack().getProductId(), payInfoId, String.valueOf(getPack().getIdentity()), validity);
                            break;
                        case -1:
                            // 接続エラー
                            errorStr = getString(R.string.error_au_purchase_connect_error, resultCode);
                            if (errorStr != null) {
                                ToastHelper.longMessage(getApplicationContext(), errorStr);
                            }
                            break;
                        case -20:
                            //キャンセル
                            ToastHelper.longMessage(getApplicationContext(), R.string.error_au_purchase_cancel);
                            break;
                        case -24:
                            // 未登録
                            errorStr = getString(R.string.error_au_purchase_not_registered, resultCode);
                            if (errorStr != null) {
                                ToastHelper.longMessage(getApplicationContext(), errorStr);
                            }
                            break;
                        case -4:
                            // 認証エラー
                            errorStr = getString(R.string.error_au_purchase_auth_error, resultCode);
                            if (errorStr != null) {
                                ToastHelper.longMessage(getApplicationContext(), errorStr);
                            }
                            break;
                        case -5:
                        case -6:
                            // 更新が必要
                            errorStr = getString(R.string.error_au_purchase_market_update, resultCode);
                            if (errorStr != null) {
                                ToastHelper.longMessage(getApplicationContext(), errorStr);
                            }
                            break;
                        default:
                            // その他エラー
                            errorStr = getString(R.string.error_au_purchase_other, resultCode);
                            if (errorStr != null) {
                                ToastHelper.longMessage(getApplicationContext(), errorStr);
                            }
                            break;
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private String getPayInfoKey() {
            // One key per pack, for example identity 42 gives "pay_info_no_42", so a pending
            // number for one pack never replaces another pack's number.
            return PAY_INFO_NO + "_" + getPack().getIdentity();
        }

        @Override
        public void onUpdateReceiptResult(int i, String s, String s2, Map<String, Object> map) {

        }

        @Override
        public void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> map) {
            // Only result 0 continues to the server send; any other confirmation result ends here
            // without a message.
            if (resultCode == 0) {
                sendReceipt(receipt, signature);
            }
        }

        @Override
        public void onInvalidateItemResult(int i, Map<String, Object> map) {

        }

        private void sendReceipt(String receipt, String signature) {
            IabRequest.getInstance(getApplicationContext()).sendReceipt(receipt, signature, new RequestListener.SuccessListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Removing the saved number after the server accepts the receipt means a later
                    // -21 won't confirm this purchase again.
                    SharedPreferencesHelper.remove(getApplicationContext(), getPayInfoKey());
                    setProgressBarVisibility(View.VISIBLE);
                    startDownload(null);
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    // A server failure uses the generic purchase error with the fixed code -99 and
                    // hides the progress bar.
                    String errorStr = getString(R.string.error_au_purchase_other, -99);
                    if (errorStr != null) {
                        ToastHelper.longMessage(getApplicationContext(), errorStr);
                    }
                    setProgressBarVisibility(View.GONE);
                }
            });
        }
    };
}
