/*
 * Shows a title-less confirmation dialog with a title, a message and up to two text buttons, each
 * button appearing only when its label is non-null. The strings live in plain fields set through
 * the setters, so they must be in place before onCreateDialog reads them. A tap on either button
 * reports to the LinearTextDialogListener and then closes the dialog.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import jp.garrator.couples.R;

public class PassCodeConfirmDialog extends DialogFragment implements View.OnClickListener {
	private String mTitle;
	private String mMessage;
	private String mPositiveLabel;
	private String mNegativeLabel;
	private LinearTextDialogListener mListener;
	
	
    public static PassCodeConfirmDialog newInstance(String title,String message,String positiveLabel,String negativeLabel) {
        PassCodeConfirmDialog dialog = new PassCodeConfirmDialog();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveLabel(positiveLabel);
        dialog.setNegativeLabel(negativeLabel);
        return dialog;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature has to be requested before setContentView adds content, or the
        // platform rejects the request.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.dialog_fragment_passcode_confirm);
    	
    	TextView vTitle = (TextView) dialog.findViewById(R.id.dialog_fragment_passcode_confirm_title);
        vTitle.setText(mTitle);
        
        TextView vMessage = (TextView) dialog.findViewById(R.id.dialog_fragment_passcode_confirm_message);
        vMessage.setText(mMessage);
        
        // With a null label the button is left as the layout defines it and gets no click
        // listener, so it can never reach onClick.
        if(mPositiveLabel != null){	
            TextView vPositive = (TextView) dialog.findViewById(R.id.dialog_fragment_passcode_confirm_positive);
        	vPositive.setVisibility(View.VISIBLE);
            vPositive.setText(mPositiveLabel);
            vPositive.setOnClickListener(this);
        }
        
        
        if(mNegativeLabel != null){
	        TextView vNegative = (TextView) dialog.findViewById(R.id.dialog_fragment_passcode_confirm_negative);
	        vNegative.setVisibility(View.VISIBLE);
	        vNegative.setText(mNegativeLabel);
	        vNegative.setOnClickListener(this);
        }
        
        return dialog;
    }
    
    public void setListener(LinearTextDialogListener listener) {
      	mListener = listener;
       }
    
	@Override
	public void onClick(View view) {
        // With no listener set, either button simply closes the dialog.
        if (mListener == null) {
            dismiss();
            return;
        }

        // Only the two button views register this class as their listener, so any other id falls
        // through and the dialog stays open.
        switch (view.getId()) {
            case R.id.dialog_fragment_passcode_confirm_positive:
                // The listener runs before dismiss, so it still sees the dialog attached.
                mListener.onPositiveClick();
                dismiss();
                break;
            case R.id.dialog_fragment_passcode_confirm_negative:
                mListener.onNegativeClick();
                dismiss();
                break;
        }
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setPositiveLabel(String positiveLabel) {
		mPositiveLabel = positiveLabel;
	}

	public void setNegativeLabel(String negativeLabel) {
		mNegativeLabel = negativeLabel;
	}
	
	/**
	 * Callback for the two buttons; each callback is made only when that button's label was
	 * non-null at creation.
	 */
	public interface LinearTextDialogListener {
		public void onPositiveClick();

		public void onNegativeClick();
	}
}
