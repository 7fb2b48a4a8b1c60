/*
 * Shows a title-less alert with a main text, an optional sub text and one positive button, all
 * read from the arguments bundle that newInstance fills. onCreateDialog inflates the layout,
 * applies whichever arguments are non-null, and wires the button to the listener given through
 * setListener. The listener is held only in a field, so it has to be set on the shown instance
 * before the button is tapped for any callback to happen.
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
 * Dialogで、OK、文字情報のみを表示させます。
 */
public class TextOKAlertDialog extends DialogFragment {

    private TextOKDialogListener mTextOKDialogListener;

    public void setListener(TextOKDialogListener textOKDialogListener) {
        this.mTextOKDialogListener = textOKDialogListener;
    }

    private static String KEY_TEXT = "text";
    private static String KEY_SUB_TEXT = "sub_text";
    private static String KEY_POSITIVE_LABEL = "positive_label";

    /**
     * Any of the three values may be null; onCreateDialog then keeps the layout's own main text,
     * hides the sub text, or falls back to the default button label.
     */
    public static TextOKAlertDialog newInstance(String text, String sub_text, String positive_label) {
        TextOKAlertDialog dialog = new TextOKAlertDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        args.putString(KEY_SUB_TEXT, sub_text);
        args.putString(KEY_POSITIVE_LABEL, positive_label);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 0 keeps the default theme for the no-title style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        //Viewのインスタンスを生成して、テキストの変更を行う
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_text, null);
        TextView titleTxt = (TextView) view.findViewById(R.id.text_title_text);
        TextView subTxt = (TextView) view.findViewById(R.id.text_sub_text);

        // Default label, replaced below only when a non-null label was passed.
        String positive_label = getString(R.string.positive_label);

        if (getArguments() != null) {
            if (getArguments().getString(KEY_TEXT) != null) {
                String text = getArguments().getString(KEY_TEXT);
                //メインのテキストを設定
                titleTxt.setText(text);
            }

            if (getArguments().getString(KEY_SUB_TEXT) != null) {
                String sub_text = getArguments().getString(KEY_SUB_TEXT);
                //サブのテキストを設定
                subTxt.setText(sub_text);

                // Both a null and an empty sub text end with the sub line hidden, so no blank row
                // is left under the main text.
                if (sub_text.equals("")) {
                    subTxt.setVisibility(View.GONE);
                }
            } else {
                subTxt.setVisibility(View.GONE);
            }

            //positive labelメッセージをセット
            if (getArguments().getString(KEY_POSITIVE_LABEL) != null) {
                positive_label = getArguments().getString(KEY_POSITIVE_LABEL);
            }

        }

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(positive_label, new DialogInterface.OnClickListener() {
                    // AlertDialog closes itself after a positive-button click, so with no listener
                    // the tap just dismisses the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mTextOKDialogListener != null) {
                            mTextOKDialogListener.onTextPositiveButtonClicked();
                        }
                    }
                })
                .create();
    }

    public interface TextOKDialogListener {
        void onTextPositiveButtonClicked();
    }

}
