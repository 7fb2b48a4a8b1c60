/*
 * Shows a message with a create button and a cancel button; the create choice is forwarded to the
 * parent fragment, so the dialog has to be shown from that fragment's child fragment manager to
 * reach it.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.garrator.couples.R;

/**
 * アルバムが一つも無い時にフォトブックを開こうとした場合の案内。
 * 「アルバムを作る」は親フラグメントのリスナーへ渡す
 */
public class PhotoBookNoContentsDialog extends DialogFragment {

    public interface PhotoBookNoContentsDialogListener {
        void onAlbumCreateClick();
    }

    public static PhotoBookNoContentsDialog newInstance() {
        return new PhotoBookNoContentsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cancel button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.photo_book_no_contents_message)
                .setPositiveButton(R.string.photo_book_no_contents_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getParentFragment is null when the dialog is shown from an Activity, and
                        // instanceof on null is false, so the click then only closes the dialog.
                        if (getParentFragment() instanceof PhotoBookNoContentsDialogListener) {
                            ((PhotoBookNoContentsDialogListener) getParentFragment()).onAlbumCreateClick();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
