// Stand-in for the au Market licence/receipt client (ALML), which can't be had here.
// It ALWAYS refuses: bind() reports that the market can't be reached (-1), and every receipt
// request calls back with that code and no receipt. Nothing can make it issue a receipt.
package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public class ALMLClient {

    /** The code for "can't reach the au Market". */
    private static final int CONNECT_ERROR = -1;

    public interface IItemReceiptCallback {
        void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);

        void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);

        void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);

        void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo);
    }

    public int bind(Context context) {
        return CONNECT_ERROR;
    }

    public void unbind() {
    }

    public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemId, String extra, String title) {
        callback.onIssueReceiptResult(CONNECT_ERROR, null, null, Collections.<String, Object>emptyMap());
    }

    public void confirmReceipt(String packageName, IItemReceiptCallback callback, String itemId, String payInfoNo,
                               String extra, int validity) {
        callback.onConfirmReceiptResult(CONNECT_ERROR, null, null, Collections.<String, Object>emptyMap());
    }
}
