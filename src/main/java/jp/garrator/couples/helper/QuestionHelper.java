/*
 * Picks up to thirty questions the user has not answered yet. It also shows a centered, animated
 * clip toast, keeping only the latest one on screen.
 */
package jp.garrator.couples.helper;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Question;

public class QuestionHelper {
    private static final int NOT_ANSWERED_QUESTION_COUNT = 30;

    /**
     * Keeps input order, skipping deleted questions and those with the user's own answer; a
     * partner's answer does not matter. With fifty matches, only the first thirty are returned.
     */
    public static List<Question> getNotAnsweredQuestions(List<Question> questions) {
        List<Question> result = new ArrayList<>();
        for (Question q : questions) {
            if (q.isDeleted()) {
                continue;
            }
            if (q.getAnswerFromMe() != null) {
                continue;
            }
            result.add(q);
            if (result.size() >= NOT_ANSWERED_QUESTION_COUNT) {
                break;
            }
        }
        return result;
    }

    /**
     * Holds the last toast shown, so the next call can cancel it.
     */
    private static Toast sToast;
    public static void showClipDialog(Context context) {
        if (sToast != null) {
            // Cancelling first makes repeated calls replace the visible toast rather than queue
            // behind it.
            sToast.cancel();
        }
        sToast = makeToast(context);
        sToast.show();
    }

    public static Toast makeToast(Context context) {
        Toast toast = new Toast(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.include_qa_clip, null);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // The animation is started on the inflated view before it is set on the toast, so it is
        // already running when the toast appears.
        Animator anim = AnimatorInflater.loadAnimator(context, R.animator.clip_qa);
        anim.setTarget(v);
        anim.start();
        toast.setView(v);
        return toast;
    }
}
