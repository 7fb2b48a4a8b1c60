/*
 * Shows a borderless dialog whose button opens the share list and whose background dismisses it.
 * onCreateDialog builds a transparent, themed window that closes on an outside touch, and
 * onCreateView inflates the content and connects both click handlers, each of which ends by
 * dismissing the dialog.
 */
package jp.garrator.couples.ui.album;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ShareHelper;

public class UploadLimitDialog extends DialogFragment {
    private FragmentActivity mContext;

    /**
     * The activity is set directly on the field rather than passed in a Bundle.
     */
    public static UploadLimitDialog newInstance(FragmentActivity fragmentActivity) {
        UploadLimitDialog uploadLimitDialog = new UploadLimitDialog();
        uploadLimitDialog.mContext = fragmentActivity;
        return uploadLimitDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BlankDialogTheme);
        // The transparent background lets the inflated layout give the dialog its whole visible
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflater gets a null parent, so layout parameters on the root of the layout are not
        // applied by the inflater.
        View rootView = inflater.inflate(R.layout.dialog_fragment_album_limit, null);

        TextView goButton = (TextView) rootView.findViewById(R.id.increase_uploads);
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.dialog_album_limit_layout);

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the share list before dismissing, using the hosting
                // activity.
                ShareHelper.showShareListDialog(getActivity());
                UploadLimitDialog.this.dismiss();
            }
        });

        // A tap on the layout that the button does not handle closes the dialog without sharing.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadLimitDialog.this.dismiss();
            }
        });

        return rootView;
    }
}
