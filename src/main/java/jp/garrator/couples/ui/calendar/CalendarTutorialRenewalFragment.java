/*
 * Shows a full-screen transparent tutorial dialog from the tutorial_calendar_renewal layout: an
 * add button and a background fade in, then a balloon near the bottom of the display fades in and
 * bobs. Tapping the add button calls the optional listener and then dismisses the dialog. The
 * repeating balloon animator is kept so that onDestroyView can cancel it.
 */
package jp.garrator.couples.ui.calendar;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.Utils;

public class CalendarTutorialRenewalFragment extends BaseDialogFragment implements View.OnClickListener {

	public static CalendarTutorialRenewalFragment newInstance() {
		return new CalendarTutorialRenewalFragment();
	}

	private View.OnClickListener mListener;

	/**
	 * Holds the endless bobbing animator from onCreateView; it is null before that and again after
	 * onDestroyView.
	 */
	private ObjectAnimator mBalloonAnim;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_calendar_renewal, container, false);
		View v = view.findViewById(R.id.calendar_tutorial_add);
		v.setOnClickListener(this);
		ObjectAnimator btnShow = ObjectAnimator.ofFloat(v, "alpha", 0, 1);
		btnShow.setDuration(100l);
		btnShow.setStartDelay(500l);
		btnShow.start();

		View bg = view.findViewById(R.id.calendar_tutorial_bg);
		ObjectAnimator bgShow = ObjectAnimator.ofFloat(bg, "alpha", 0, 1);
		bgShow.setDuration(100l);
		bgShow.setStartDelay(500l);
		bgShow.start();

		View balloon = view.findViewById(R.id.calendar_tutorial_add_balloon);
		ObjectAnimator balloonShow = ObjectAnimator.ofFloat(balloon, "alpha", 0, 1);
		balloonShow.setDuration(100l);
		balloonShow.setStartDelay(1000l);
		balloonShow.start();

		// The position is measured from the full display height, so the balloon bobs 128 converted
		// units above the bottom; with a height of 1920 and Utils.dp2px giving 384 for 128 and 24
		// for 8, y runs from 1536 to 1512.
		int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		int animStart = height - Utils.dp2px(getActivity(), 128);
		int animEnd = animStart - Utils.dp2px(getActivity(), 8);
		ObjectAnimator anim = ObjectAnimator.ofFloat(balloon, "y", animStart, animEnd);
		// Bobbing starts at 700 ms, so the balloon is already moving when its fade-in begins at
		// 1000 ms.
		anim.setStartDelay(700l);
		anim.setDuration(500l);
		anim.setRepeatCount(ObjectAnimator.INFINITE);
		anim.setRepeatMode(ObjectAnimator.REVERSE);
		anim.start();
		mBalloonAnim = anim;

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_TransparentDialog);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calendar_tutorial_add:
			if (mListener != null) {
				mListener.onClick(v);
			}
			// Dismissing after notifying means a single tap both reports the click and closes the
			// tutorial.
			dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Cancelled before super so that the infinite repeat stops driving the balloon once the
		// view is torn down.
		if (mBalloonAnim != null) {
			mBalloonAnim.cancel();
			mBalloonAnim = null;
		}
		super.onDestroyView();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

}
