/*
 * Base dialog fragment that tells one optional listener when the dialog closes and reports a
 * screen view to analytics each time the dialog starts.
 */
package jp.garrator.couples.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import jp.garrator.couples.util.GAUtil;

/**
 * アプリの DialogFragment の基底クラス
 */
public abstract class BaseDialogFragment extends AbstractDialogFragment {

    /** 閉じられたことを呼び出し元の画面に伝える */
    public interface OnDismissListener {
        void onDismiss();
    }

    private OnDismissListener mDismissListener;

    public void setDissmissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is called after the superclass handling; with no listener set, only that
        // handling runs.
        if (mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        String gaScreenName = getGAScreenName();
        // getActivity is checked because sendView needs it; an empty name counts as no name.
        if (!TextUtils.isEmpty(gaScreenName) && getActivity() != null) {
            GAUtil.sendView(getActivity(), gaScreenName);
        }
    }

    /**
     * Override to return a screen name. Null disables the automatic view.
     */
    protected String getGAScreenName() {
        return null;
    }
}
