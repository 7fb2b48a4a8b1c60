/*
 * Single-button dialog that tells its listener to go on, then closes. Both show methods route to
 * show(FragmentManager), which first closes any showing instance under the same fixed tag. Through
 * these methods, at most one is on screen.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

public class BeforeStartDialog extends BaseDialogFragment implements View.OnClickListener{

    /**
     * Fixed tag used both to add the fragment and to find an earlier instance.
     */
    private static final String TAG = "befor_start_dialog";
    private OnSelectListener mListener;

    public interface OnSelectListener{
        void onNext();
    }

    public static BeforeStartDialog newInstance() {

        return new BeforeStartDialog();
    }

    public void setOnSelectListener(OnSelectListener listener){
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_before_start, container, false);
        View listView = view.findViewById(R.id.welcome_dialog_ok_btn);
        listView.setOnClickListener(this);

        return view;
    }


    @Override
    public void onClick(View v) {
        // The button is not clickable while the listener runs, and is made clickable again before
        // the dialog is dismissed.
        v.setClickable(false);
        switch (v.getId()) {
            case R.id.welcome_dialog_ok_btn: {
                if (mListener != null) {mListener.onNext();}
                v.setClickable(true);
                this.dismiss();
                break;
            }
        }
    }

    @Override
    @Deprecated
    public final void show(FragmentManager manager, String tag) {
        this.show(manager);
    }

    /**
     * 呼び出し元のアクティビティーにこのフラグメントを表示
     *
     * @param manager FragmentManager
     */
    public void show(FragmentManager manager) {
        deleteDialogFragment(manager);
        super.show(manager, TAG);
    }

    /**
     * すでに表示されているダイアログがあれば閉じる
     *
     * @param fragmentManager FragmentManager
     */
    private static void deleteDialogFragment(FragmentManager fragmentManager) {
        BeforeStartDialog prev = (BeforeStartDialog) fragmentManager.findFragmentByTag(TAG);
        if (prev != null) {
            Dialog dialog = prev.getDialog();
            // A found instance is dismissed only when its dialog exists and is showing; otherwise
            // it is left in place.
            if (dialog != null && dialog.isShowing()) {
                prev.dismiss();
            }
        }
    }

}
