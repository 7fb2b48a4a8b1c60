/*
 * Shows a one-time tutorial overlay for trend categories: the content container pops in after a
 * short delay while a hand image sways in an endless loop. The tutorial is marked finished as soon
 * as the view is built, not when the overlay is dismissed. A tap anywhere on the root view
 * disables further clicks and runs hide, which shrinks the container and then calls the
 * OnHideListener registered through setOnHideListener.
 */
package jp.garrator.couples.ui.trend;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.ui.BaseFragment;

public class TutorialTrendCategory extends BaseFragment implements View.OnClickListener {

    private OnHideListener mListener;
    private View mParentView;
    private AnimatorSet mHandSet;

    public void setOnHideListener(OnHideListener listener) {
        mListener = listener;
    }

    public static TutorialTrendCategory createInstance() {
        return new TutorialTrendCategory();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trend_tutorial_cagetory, container, false);
        view.setOnClickListener(this);
        mParentView = getV(view, R.id.container);

        // The zero-duration animators collapse the container horizontally at once, so it stays
        // invisible during the 800 ms before the pop-in starts.
        ObjectAnimator btnScaleXAnim1 = ObjectAnimator.ofFloat(mParentView, "scaleX", 0.0F).setDuration(0);
        ObjectAnimator btnScaleYAnim1 = ObjectAnimator.ofFloat(mParentView, "scaleY", 1.0F).setDuration(0);
        // The pop-in overshoots: scale goes from 0 to 1.1 and settles at 1 over 400 ms.
        ObjectAnimator btnScaleXAnim2 = ObjectAnimator.ofFloat(mParentView, "scaleX", 0.0F, 1.1F, 1.0F).setDuration(400);
        ObjectAnimator btnScaleYAnim2 = ObjectAnimator.ofFloat(mParentView, "scaleY", 0.0F, 1.1F, 1.0F).setDuration(400);

        btnScaleXAnim2.setStartDelay(800);
        btnScaleYAnim2.setStartDelay(800);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(btnScaleXAnim1, btnScaleYAnim1, btnScaleXAnim2, btnScaleYAnim2);
        animSet.start();

        View handView = getV(view, R.id.hand);
        ObjectAnimator handRotationAnim = ObjectAnimator.ofFloat(handView, "rotation", 30F, -30F).setDuration(800);
        handRotationAnim.setRepeatCount(ValueAnimator.INFINITE);
        handRotationAnim.setRepeatMode(ValueAnimator.REVERSE);
        // Rotation and horizontal sway share an 800 ms period, while the vertical bob runs at 400
        // ms, so the hand bobs twice per sway. REVERSE makes each motion swing back and forth
        // forever.
        ObjectAnimator handTransrateXAnim = ObjectAnimator.ofFloat(handView, "translationX", 50F, -50F).setDuration(800);
        handTransrateXAnim.setRepeatCount(ValueAnimator.INFINITE);
        handTransrateXAnim.setRepeatMode(ValueAnimator.REVERSE);
        ObjectAnimator handTransrateYAnim = ObjectAnimator.ofFloat(handView, "translationY", 5F, -5F).setDuration(400);
        handTransrateYAnim.setRepeatCount(ValueAnimator.INFINITE);
        handTransrateYAnim.setRepeatMode(ValueAnimator.REVERSE);

        AnimatorSet handSet = new AnimatorSet();
        handSet.playTogether(handRotationAnim, handTransrateXAnim, handTransrateYAnim);
        handSet.start();
        // Kept so that onDestroyView can cancel the endless loop; INFINITE animators do not stop
        // by themselves.
        mHandSet = handSet;


        // Recorded at creation, so the tutorial counts as seen even if the overlay is never tapped
        // away.
        TutorialHelper.finishTrendCategoryTutorial(getContext());

        return view;

    }

    @Override
    public void onDestroyView() {
        if (mHandSet != null) {
            mHandSet.cancel();
            mHandSet = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Disabling clicks first keeps repeated taps from starting several hide animations and
        // several onHide calls.
        getView().setClickable(false);
        hide();
    }

    public void hide() {
        // The shrink waits 300 ms and then takes 150 ms, so onHide fires about 450 ms after the
        // tap.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mParentView, "scaleX", 1F, 0F).setDuration(150);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mParentView, "scaleY", 1F, 0F).setDuration(150);

        AnimatorSet set = new AnimatorSet();
        set.setStartDelay(300);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With no listener set, the container only shrinks and nothing else reacts.
                if (mListener != null) {
                    mListener.onHide();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        set.playTogether(scaleX, scaleY);
        set.start();
    }

    public interface OnHideListener {
        void onHide();
    }
}
