/*
 * Shows the splash layout in a plain Dialog themed with SplashDialogFragmentTheme, which the user
 * cannot cancel.
 */
package jp.garrator.couples.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;

public class SplashDialogFragment extends BaseDialogFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated with a null parent, so the root view's layout parameters are not resolved
		// against a container.
		return inflater.inflate(R.layout.dialog_fragment_splash, null);			

	}
	
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
	    Dialog dialog = new Dialog(getActivity(),R.style.SplashDialogFragmentTheme); 
	
	    setCancelable(false);

	    return dialog; 
	} 
}
