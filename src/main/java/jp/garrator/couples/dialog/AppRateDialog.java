/*
 * Rating prompt with three buttons, each of which closes the dialog. Only the review button
 * reaches the listener, and it does so before dismissing.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

/**
 * アプリ評価のダイアログ
 */
public class AppRateDialog extends BaseDialogFragment {

    /**
     * Set through setListener and not kept in the arguments. The review button calls it directly,
     * so it must be set before that button can be tapped.
     */
    private AppRateDailogListener mAppRateDailogListener;

    public interface AppRateDailogListener {
        void onAppRateDailogReview();
    }

    public void setListener(AppRateDailogListener appRateDailogListener) {
        mAppRateDailogListener = appRateDailogListener;
    }

    public static AppRateDialog newInstance() {
        return new AppRateDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_apprate, container, false);
        view.findViewById(R.id.dialog_fragment_apprate_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppRateDailogListener.onAppRateDailogReview();
                dismiss();
            }
        });
        // The cancel and later buttons differ only in which view they sit on; neither reaches the
        // listener.
        view.findViewById(R.id.dialog_fragment_apprate_review_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.dialog_fragment_apprate_review_late).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
