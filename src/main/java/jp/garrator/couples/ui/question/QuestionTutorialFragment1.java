/*
 * Shows one tutorial step as a full-screen transparent dialog that points at the "all questions"
 * button. onCreateView fades in the button and background after one second and the balloon after
 * one and a half seconds, then sets the balloon bobbing. Tapping the button opens
 * AllQuestionActivity in tutorial mode and sets a flag that isClicked reports.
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

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.Utils;

public class QuestionTutorialFragment1 extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Set only by a tap on the button and never cleared.
     */
    private boolean mFinish;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_39_question1, container, false);
        View v = view.findViewById(R.id.question_tutorial_all_questions);
        v.setOnClickListener(this);

        // タップ要素を遅れて出すようにする
        ObjectAnimator btnShow = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
        // The button stays transparent for 1000 ms, then fades in over 200 ms.
        btnShow.setDuration(200L);
        btnShow.setStartDelay(1000L);
        btnShow.start();

        View bg = view.findViewById(R.id.question_tutorial_bg);
        // 遅れて表示させる
        ObjectAnimator bgShow = ObjectAnimator.ofFloat(bg, "alpha", 0f, 1f);
        bgShow.setDuration(200L);
        bgShow.setStartDelay(1000L);
        bgShow.start();

        View balloon = view.findViewById(R.id.question_tutorial_all_question_balloon);
        ObjectAnimator balloonShow = ObjectAnimator.ofFloat(balloon, "alpha", 0f, 1f);
        balloonShow.setDuration(200L);
        // The balloon starts fading in 500 ms after the button, at 1500 ms.
        balloonShow.setStartDelay(1500L);
        balloonShow.start();

        // 吹き出しでフワフワ動く様にする
        int animSlide = Utils.dp2px(getActivity(), -8.0f);
        TranslateAnimation anim = new TranslateAnimation(0, 0, animSlide, 0);
        anim.setDuration(500L);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        balloon.startAnimation(anim);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Full screen, with no title and a transparent window background, so only the layout's own
        // background darkens the screen.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_TransparentDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.question_tutorial_all_questions:
                Intent intent = new Intent(getActivity(), AllQuestionActivity.class);
                // Tells AllQuestionActivity to run in tutorial mode.
                intent.putExtra("EXTRA_TUTORIAL", true);
                startActivity(intent);
                mFinish = true;
                break;
        }
    }

    public boolean isClicked() {
        return mFinish;
    }
}
