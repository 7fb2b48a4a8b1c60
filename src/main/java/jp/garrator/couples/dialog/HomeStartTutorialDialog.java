/*
 * Shows one step of a five-step tutorial: a progress bar, five step markers, and the image and
 * texts for the current step. The step index comes from the arguments as a zero-based value and is
 * reread each time the view is built. It sets the progress, the highlighted markers and the chosen
 * enum entry. The submit button forwards to a listener set from outside, skipping rapid repeat
 * taps.
 */
package jp.garrator.couples.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.Utils;

public class HomeStartTutorialDialog extends BaseDialogFragment implements View.OnClickListener {
	/**
	 * Argument key for the zero-based step index.
	 */
	private static final String SAVE_STEP_INDEX = "save_stepIndex";
	/**
	 * Sizes mStepViews and sets the progress increment; it matches the five step views looked up
	 * below and the five enum entries.
	 */
	private static final int MAX_STEP_CNT = 5;

	private int mShowIndex;
	private View.OnClickListener mSubmitListener;

	private TextView[] mStepViews = new TextView[MAX_STEP_CNT];
	private ImageView mMainImage;
	private ProgressBar mStepProgress;

	/**
	 * Image, title and subtitle resources for each step. An entry's ordinal is the zero-based step
	 * it belongs to, so the order of declaration matters.
	 */
	private enum TutorialDialogResource {
		PRPFILE       (R.drawable.image_tutorial_prof, R.string.tutorial_profile_title, R.string.tutorial_profile_sub_title),
		WALLPAPER     (R.drawable.image_tutorial_wallpaper, R.string.tutorial_wallpaper_title, R.string.tutorial_wallpaper_sub_title),
		TALK          (R.drawable.image_tutorial_talk, R.string.tutorial_talk_title, R.string.tutorial_talk_sub_title),
		QA            (R.drawable.image_tutorial_qa, R.string.tutorial_fun_title, R.string.tutorial_talk_fun_title),
		ALBUM         (R.drawable.image_tutorial_album, R.string.tutorial_album_title, R.string.tutorial_talk_album_title);
		private final int mImageResId;
		private final int mMainTitleId;
		private final int mSubTitleId;
		private TutorialDialogResource(int imageId, int mainTitleId, int subTitleId) {
			mImageResId  = imageId;
			mMainTitleId = mainTitleId;
			mSubTitleId  = subTitleId;
		}
	}


	/**
	 * stepIndex is one-based: newInstance(1) stores 0 and shows the first step, and newInstance(5)
	 * stores 4 and shows the last.
	 */
	public static HomeStartTutorialDialog newInstance(int stepIndex) {
		HomeStartTutorialDialog fragment = new HomeStartTutorialDialog();

		Bundle bundle = new Bundle();
		bundle.putInt(SAVE_STEP_INDEX, stepIndex -1);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment_home_tutorial, container, false);
		mShowIndex = getArguments().getInt(SAVE_STEP_INDEX);

		mMainImage = (ImageView)view.findViewById(R.id.dialog_fragment_home_image_tutorial_header);
		View submit = view.findViewById(R.id.dialog_home_tutorial_submit);
		submit.setOnClickListener(this);

		mStepProgress = (ProgressBar)view.findViewById(R.id.dialog_home_tutorial_step_progress);
		mStepViews[0] = (TextView)view.findViewById(R.id.dialog_home_tutorial_step_1);
		mStepViews[1] = (TextView)view.findViewById(R.id.dialog_home_tutorial_step_2);
		mStepViews[2] = (TextView)view.findViewById(R.id.dialog_home_tutorial_step_3);
		mStepViews[3] = (TextView)view.findViewById(R.id.dialog_home_tutorial_step_4);
		mStepViews[4] = (TextView)view.findViewById(R.id.dialog_home_tutorial_step_5);

		// Integer steps of 100 / 4 = 25: index 0 gives 0, index 2 gives 50 and index 4 gives 100.
		int progress =  (mShowIndex * (100 / (MAX_STEP_CNT - 1)));

		mStepProgress.setProgress(progress);

		for (int i = 0; i < MAX_STEP_CNT; i++) {
			// Markers up to and including the current step are turned on, and later ones keep the
			// layout's look. For index 2, markers 0, 1 and 2 are lit.
			if (i <= mShowIndex) {
				mStepViews[i].setTextColor(0xffffffff);
				mStepViews[i].setBackgroundResource(R.drawable.drw_home_tutorial_step_on);
			}
		}

		TextView textTitle = (TextView)view.findViewById(R.id.dialog_fragment_home_title);
		TextView textSubTitle = (TextView)view.findViewById(R.id.dialog_fragment_home_sub_title);

		// An index outside 0..4 matches no entry, leaving the image and texts as the layout
		// defines them.
		for (TutorialDialogResource resData : TutorialDialogResource.values()) {
			if (resData.ordinal() == mShowIndex) {
				mMainImage.setImageResource(resData.mImageResId);
				textTitle.setText(getString(resData.mMainTitleId));
				textSubTitle.setText(getString(resData.mSubTitleId));
				break;
			}
		}

		return view;
	}


	private void viewScallUpAnim(View view) {
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f).setDuration(300);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f).setDuration(300);
		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.playTogether(scaleX, scaleY);
		animSetXY.start();
	}

	public void setOnClickSubmitListener(View.OnClickListener listener) {
		mSubmitListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_home_tutorial_submit:
				// A tap that Utils.isDoubleClickEvent reports as a double click is dropped before
				// it reaches the listener.
				if (Utils.isDoubleClickEvent()) break;
				// The listener is held only in a field set by setOnClickSubmitListener. Without it
				// the tap does nothing, and the dialog does not dismiss itself here.
				if (mSubmitListener != null) {
					mSubmitListener.onClick(v);
				}
				break;
		}
	}
}
