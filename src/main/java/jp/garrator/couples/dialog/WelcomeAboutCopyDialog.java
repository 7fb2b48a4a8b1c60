/*
 * Inflates a layout showing the invite link's expiry, formatted into a string resource, inside an
 * AlertDialog with an OK button. The listener from setListener is told whenever the dialog is
 * dismissed.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import jp.garrator.couples.R;

/**
 * 招待URLをコピーしたことと、その有効期限を伝えるダイアログ。閉じるとリスナーに通知する。
 */
public class WelcomeAboutCopyDialog extends DialogFragment {
    private static final String KEY_EXPIRE_DATE = "expire_date";

    /**
     * A plain field, not saved in the arguments, so after recreation it is null until set again,
     * and onDismiss then tells nobody.
     */
    private WelcomeAboutCopyDialogListener mListener;

    public interface WelcomeAboutCopyDialogListener {
        void onDismiss();
    }

    public static WelcomeAboutCopyDialog newInstance(String expireDate) {
        WelcomeAboutCopyDialog dialog = new WelcomeAboutCopyDialog();
        Bundle args = new Bundle();
        args.putString(KEY_EXPIRE_DATE, expireDate);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(WelcomeAboutCopyDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog.Builder.setView attaches the view
        // itself.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_welcome_about_copy, null);
        TextView limit = (TextView) view.findViewById(R.id.dialog_welcome_about_copy_limit);
        // The expiry text from newInstance is read back from the arguments and passed as the
        // resource's format argument.
        limit.setText(getString(R.string.dialog_welcome_about_copy_limit, getArguments().getString(KEY_EXPIRE_DATE)));
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.positive_label, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss();
        }
    }
}
