/*
 * Shows the last beginner tutorial page as a transparent full-screen dialog over the answered
 * question. A tap on its background both records the tutorial's end and sends the user back to the
 * main screen.
 */
package jp.garrator.couples.ui.question;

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

import jp.garrator.couples.R;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.ui.MainActivity;

/**
 * 初心者チュートリアルの最後の一枚 (回答した質問の画面の上)。タップで閉じて、チュートリアルを終える。
 * Q&A トップは HOME タブにあるので、チュートリアルで重ねた画面 (回答画面は戻れない) を閉じて HOME へ戻る。
 */
public class QuestionTutorialFragment5 extends BaseDialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.tutorial_30_question5, container, false);
		root.findViewById(R.id.question_tutorial5_bg).setOnClickListener(this);
		return root;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Built like the other tutorial dialogs, with no title, full screen and a transparent
		// window, so the screen underneath shows through.
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_TransparentDialog);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Runs before dismissing, while this fragment still has its activity.
		TutorialHelper.finishBeginnerTutorial(getActivity());
		dismissAllowingStateLoss();
		Intent home = new Intent(getActivity(), MainActivity.class);
		// CLEAR_TOP closes every activity above an existing MainActivity, and SINGLE_TOP delivers
		// the intent to that instance instead of creating a new one, so the screens stacked on it
		// go away.
		home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Asks MainActivity for the HOME tab by its id.
		home.putExtra(MainActivity.EXTRA_TAB_POSITION, ActionBarTabItem.HOME.getId());
		startActivity(home);
	}
}
