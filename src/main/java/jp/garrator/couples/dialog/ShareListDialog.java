/*
 * Shows a ShareListView as a title-less dialog that fills the screen, has a transparent background
 * and is anchored to the bottom. The listener and the item list must be set before the view is
 * created, because onCreateView copies them into a new ShareListView; later calls do not change
 * the shown view. Activity results that reach this fragment are passed on to its parent fragment.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.List;

import jp.garrator.couples.view.ShareListView;

public class ShareListDialog extends DialogFragment {

    private ShareListView.SharableItemClickListener mListener;
    private ShareListView mShareListView;
    private List<? extends ShareListView.Sharable> mSharableList;

    public static ShareListDialog newInstance(){
        return new ShareListDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the window content is set, which the base DialogFragment does after this
        // method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Fills the screen in both directions; with the transparent background, only what the list
        // view draws is visible.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Window window = dialog.getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mShareListView = new ShareListView(getActivity());
        mShareListView.setListener(mListener);
        // With no list set, the view is shown with no items.
        if (mSharableList == null) {
            return mShareListView;
        }

        for (ShareListView.Sharable sharable : mSharableList) {
            mShareListView.add(sharable);
        }

        return mShareListView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without a parent fragment, for example when shown straight from an activity, the result
        // stops after the default handling.
        if (getParentFragment() == null) {
            return;
        }

        getParentFragment().onActivityResult(requestCode, resultCode, data);
    }

    public void setSharableList(List<? extends ShareListView.Sharable> sharableList){
        mSharableList = sharableList;
    }

    public void setListener(ShareListView.SharableItemClickListener listener) {
        mListener = listener;
    }
}
