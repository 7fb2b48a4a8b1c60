/*
 * Shows the anniversary-screen tutorial as a transparent fullscreen dialog that fades in an add
 * button and its background, then a floating balloon. Tapping the add button passes the click to
 * the listener the host set. It also records that the tutorial was used, which the host can read
 * through isClicked.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Color;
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

/**
 * 記念日画面のチュートリアルを表示するDialogFragment
 */
public class AnniversaryTutorialFragment2 extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Host-supplied callback for the add button. It may be null, in which case the tap only sets
     * mFinish.
     */
    private View.OnClickListener mListener;
    /**
     * Becomes true after the add button is tapped. It is never reset.
     */
    private boolean mFinish;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tutorial_32, container, false);

        View anniversaryAdd = layout.findViewById(R.id.anniversary_tutorial_add);
        anniversaryAdd.setOnClickListener(this);

        // The button and its background both wait 1.5 s, then fade in over 200 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(anniversaryAdd, "alpha", 0f, 1f);
        animator.setDuration(200);
        animator.setStartDelay(1500);
        animator.start();

        View bg = layout.findViewById(R.id.anniversary_tutorial_bg);
        ObjectAnimator bgAnim = ObjectAnimator.ofFloat(bg, "alpha", 0f, 1f);
        bgAnim.setDuration(200);
        bgAnim.setStartDelay(1500);
        bgAnim.start();

        // The balloon fades in later, starting at 2 s, so it shows up after the button.
        final View ballon = layout.findViewById(R.id.anniversary_tutorial_add_balloon);
        final ObjectAnimator animatorBalloon = ObjectAnimator.ofFloat(ballon, "alpha", 0f, 1f);
        animatorBalloon.setDuration(200);
        animatorBalloon.setStartDelay(2000);
        animatorBalloon.start();

        // The balloon's y position runs from 60 dp down to 52 dp (start minus 8 dp), using pixel
        // values from Utils.dp2px. It starts at 1.7 s and reverses every 500 ms without end, so it
        // bobs up and down.
        int start = Utils.dp2px(getActivity(), 60f);
        int next = start - Utils.dp2px(getActivity(), 8f);
        ObjectAnimator anim = ObjectAnimator.ofFloat(ballon, "y", start, next);
        anim.setStartDelay(1700);
        anim.setDuration(500);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.start();

        return layout;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // No title, fullscreen flags and a transparent background let the tutorial layout cover
        // the whole screen.
        Dialog dialog =  new Dialog(getActivity(), R.style.Theme_TransparentDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.anniversary_tutorial_add:
                if (mListener != null) {
                    mListener.onClick(v);
                }
                // Set after the listener has run, so a listener that calls isClicked during the
                // callback still sees false.
                mFinish = true;
                break;
            default:
                break;
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    public boolean isClicked() {
        return mFinish;
    }
}
