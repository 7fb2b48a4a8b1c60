/*
 * Builds a title-less AlertDialog from a layout with a main text and an optional sub text, plus
 * positive and negative buttons. The factories store the texts, an int type and optional labels in
 * the arguments. onCreateDialog reads them back and falls back to string resources for any missing
 * label. Both buttons pass the stored type to a listener set through setListener, so one listener
 * can tell several dialogs apart.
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

public class TextAlertDialog extends DialogFragment
{
    /**
     * 汎用テキストダイアログのリスナー.
     * キャンセルと、設定のボタン用コールバック.
     */
    public interface TextDialogListener {
        /**
         * type is the value given to newInstance, passed back unchanged.
         */
        void onTextPositiveButtonClicked(int type);
        void onTextNegativeButtonClicked(int type);
    }

    /**
     * Optional; with none set, either button only closes the dialog.
     */
    private TextDialogListener mTextDialogListener;
    /**
     * Argument keys shared by the factories and onCreateDialog.
     */
    private static String KEY_TEXT = "text";
    private static String KEY_TYPE = "type";
    private static String KEY_SUB_TEXT = "sub_text";
    private static String KEY_POSITIVE_LABEL = "positive_label";
    private static String KEY_NEGATIVE_LABEL = "negative_label";
    /**
     * Read from the arguments in onCreateDialog; it is 0 before that and when no type was stored.
     */
    private int mType;

    public void setListener(TextDialogListener textDialogListener) {
        mTextDialogListener = textDialogListener;
    }

    /**
     * Writes no label keys, so both buttons use the resource default labels.
     */
    public static TextAlertDialog newInstance(String text, String sub_text,int type) {
        TextAlertDialog instance = new TextAlertDialog();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TEXT,text);
        arguments.putString(KEY_SUB_TEXT,sub_text);
        arguments.putInt(KEY_TYPE,type);
        instance.setArguments(arguments);
        return instance;
    }

    public static TextAlertDialog newInstance(String text,String sub_text,int type, String positive, String negative) {
        TextAlertDialog instance = new TextAlertDialog();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TEXT,text);
        arguments.putString(KEY_SUB_TEXT,sub_text);
        arguments.putInt(KEY_TYPE,type);
        arguments.putString(KEY_POSITIVE_LABEL,positive);
        arguments.putString(KEY_NEGATIVE_LABEL,negative);
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // The result is unused; the AlertDialog built below replaces it.
        super.onCreateDialog(savedInstanceState);

        // With a null parent the root gets no layout params, and the dialog sizes it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_text, null);
        TextView titleTxt = (TextView) view.findViewById(R.id.text_title_text);
        TextView subTxt = (TextView) view.findViewById(R.id.text_sub_text);
        String positive_label = getString(R.string.positive_label);
        String negative_label = getString(R.string.cancel_button_label);

        if(getArguments() != null){
            if(getArguments().getString(KEY_TEXT) != null){
                String text = getArguments().getString(KEY_TEXT);
                titleTxt.setText(text);
            }

            // The sub text is hidden when absent and also when empty; for example,
            // newInstance("Delete?", "", 1) shows only the main text.
            if(getArguments().getString(KEY_SUB_TEXT)!=null){

                String sub_text = getArguments().getString(KEY_SUB_TEXT);
                subTxt.setText(sub_text);

                if(sub_text.equals("")) {
                    subTxt.setVisibility(View.GONE);
                }

            } else {
                subTxt.setVisibility(View.GONE);
            }

            // getInt yields 0 when the key is absent.
            mType = getArguments().getInt(KEY_TYPE);
            if(getArguments().getString(KEY_POSITIVE_LABEL) != null){
                positive_label =  getArguments().getString(KEY_POSITIVE_LABEL);
            }
            if(getArguments().getString(KEY_NEGATIVE_LABEL) != null){
                negative_label = getArguments().getString(KEY_NEGATIVE_LABEL);
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(positive_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog closes itself after the click, so no explicit dismiss is
                        // needed here.
                        if(mTextDialogListener != null){
                            mTextDialogListener.onTextPositiveButtonClicked(mType);
                        }
                    }
                })
                .setNegativeButton(negative_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mTextDialogListener != null){
                            mTextDialogListener.onTextNegativeButtonClicked(mType);
                        }
                    }
                })
                .create();
    }
}
