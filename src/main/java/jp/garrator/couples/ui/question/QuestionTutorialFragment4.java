/*
 * Shows a full-screen, transparent tutorial dialog that points at the answered-questions button,
 * with its count fixed to "1". Every animation starts in onCreateView. The button and background
 * fade in over 1000–1200 ms, the balloon over 1500–1700 ms, and the balloon bobs up and down the
 * whole time. Tapping the button opens QuestionPagerActivity on the answered-question list with a
 * tutorial flag, and records the tap for isClicked.
 */
package jp.garrator.couples.ui.question;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.Utils;

public class QuestionTutorialFragment4 extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Set when the answered-questions button is tapped and never cleared.
	 */
	private boolean mFinish;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.tutorial_29_question4, container, false);

		// 回答した質問の表示
		View answeredQuestionsBtn = root.findViewById(R.id.question_tutorial_answered_questions);
		answeredQuestionsBtn.setOnClickListener(this);
		TextView answeredQuestionsCount = (TextView) root.findViewById(R.id.question_tutorial_answered_questions_count);
		// The count shows a fixed "1" rather than a value read from any data.
		answeredQuestionsCount.setText("1");
		ObjectAnimator btnOA = ObjectAnimator.ofFloat(answeredQuestionsBtn, "alpha", 0, 1.0f);
		btnOA.setDuration(200);
		btnOA.setStartDelay(1000);
		btnOA.start();

		// 背景
		View topBg = root.findViewById(R.id.question_tutorial_bg);
		ObjectAnimator bgOA = ObjectAnimator.ofFloat(topBg, "alpha", 0, 1.0f);
		bgOA.setDuration(200);
		bgOA.setStartDelay(1000);
		bgOA.start();

		// 吹き出し
		View balloonView = root.findViewById(R.id.question_tutorial_answerd_balloon);
		ObjectAnimator balloonOA = ObjectAnimator.ofFloat(balloonView, "alpha", 0, 1.0f);
		balloonOA.setDuration(200);
		balloonOA.setStartDelay(1500);
		balloonOA.start();

		// Same -8 dp bob as the balloon on the question-card tutorial: 500 ms each way, repeating
		// in reverse forever, and already running before the balloon fades in.
		int animSlide = Utils.dp2px(getActivity(), -8);
		TranslateAnimation anim = new TranslateAnimation(0, 0, animSlide, 0);
		anim.setDuration(500);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		balloonView.startAnimation(anim);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_TransparentDialog);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.question_tutorial_answered_questions:
			Intent intent = new Intent(getActivity(), QuestionPagerActivity.class);
			// Opens the pager on the answered-question type at initial page 1, with the tutorial
			// flag set.
			intent.putExtra("EXTRA_QUESTION_TYPE", QuestionPagerActivity.Type.ANSWERED_QUESTION);
			intent.putExtra("EXTRA_INITALPAGE", 1);
			intent.putExtra("EXTRA_SHOW_TUTORIAL", true);
			startActivity(intent);
			mFinish = true;
			break;
		}
	}

	/**
	 * Reports whether the tap happened so the host can move the tutorial on.
	 */
	public boolean isClicked() {
		return mFinish;
	}
}
