/*
 * Lists the strings given to newInstance and reports a tapped item to a listener by its text and
 * position, then dismisses. The items are reread from the arguments each time the dialog is built.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ListDialog extends UnDuplicateDialogFragment implements DialogInterface.OnClickListener {
	public interface ListDialogListener {
		void returnContent(String content);
		void returnPosition(int which);
	}

	protected ListDialogListener mListDialogListener;
	public void setListener(ListDialogListener listener) {
		mListDialogListener = listener;
	}

	protected static final String KEY = "contents";
	protected String[] mContents;

	public static ListDialog newInstance(String[]contents)
	{
		ListDialog instance = new ListDialog();
		Bundle arguments = new Bundle();
		arguments.putStringArray(KEY, contents);
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContents = getArguments().getStringArray(KEY);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(mContents, this);
		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateDialog, so getDialog returns the built dialog. A touch outside
		// cancels it without calling the listener.
		getDialog().setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(mListDialogListener != null){
			// Sends the text first, then the index. Both are skipped when no listener is set, but
			// the dialog still dismisses.
			mListDialogListener.returnContent(mContents[which]);
			mListDialogListener.returnPosition(which);
		}
		dismiss();
	}
}
