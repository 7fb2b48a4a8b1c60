/*
 * Shows a tutorial step as a full-screen transparent dialog that points at the love category.
 * onCreateView fades in the background after one second and the balloon after one and a half
 * seconds, then sets the balloon bobbing. Tapping the target opens the love question list with its
 * tutorial flag and sets a flag that isClicked reports.
 */
package jp.garrator.couples.ui.question;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.Utils;

public class QuestionTutorialFragment2 extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Set only by a tap on the love target and never cleared.
     */
    private boolean mFinish;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_40_question2, container, false);
        View v = view.findViewById(R.id.question_tutorial_love);
        v.setOnClickListener(this);

        View bg = view.findViewById(R.id.question_tutorial_bg);
        // 遅れて表示させる
        ObjectAnimator bgShow = ObjectAnimator.ofFloat(bg, "alpha", 0f, 1f);
        // The background stays transparent for 1000 ms, then fades in over 200 ms.
        bgShow.setDuration(200L);
        bgShow.setStartDelay(1000L);
        bgShow.start();

        View balloon = view.findViewById(R.id.question_tutorial_love_balloon);
        ObjectAnimator balloonShow = ObjectAnimator.ofFloat(balloon, "alpha", 0f, 1f);
        balloonShow.setDuration(200L);
        // The balloon begins fading in at 1500 ms and is fully shown at 1700 ms.
        balloonShow.setStartDelay(1500L);
        balloonShow.start();

        // 吹き出しをふわふわと動かす
        int animStart = Utils.dp2px(getActivity(), 156.0f);
        int animEnd = animStart - Utils.dp2px(getActivity(), 8.0f);
        ObjectAnimator anim = ObjectAnimator.ofFloat(balloon, "y", animStart, animEnd);
        // Starts at 1700 ms, just as the fade-in finishes, and repeats forever.
        anim.setStartDelay(1700L);
        anim.setDuration(500L);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();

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
            case R.id.question_tutorial_love:
                Intent intent = new Intent(getActivity(), QuestionListActivity.class);
                // The list opens on the LOVE category and shows its tutorial.
                intent.putExtra("jp.garrator.couples.QUESTION_CATEGORY", Question.Category.LOVE);
                intent.putExtra("EXTRA_SHOW_TUTORIAL", true);
                startActivity(intent);
                mFinish = true;
                break;
        }
    }

    public boolean isClicked() {
        return mFinish;
    }
}
