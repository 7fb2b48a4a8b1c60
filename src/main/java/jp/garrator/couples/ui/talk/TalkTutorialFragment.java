/*
 * Controls chat tutorial overlays: a talk hint (normal or reply image) over a background shadow,
 * and a menu hint whose visibility comes from tutorial flags. showFirstChatTutorialPopup fades the
 * shadow and hint in, then starts an endless vertical bob; removeChatTutorial hides the shadow,
 * fades the hint out and clears mShowTalkTutorial, which getTalkTutorialShown reports. The menu
 * hint starts hidden in onCreateView; checkMenuTutorial may show it and removeMenuTutorial hides
 * it. removeChatTutorial, removeMenuTutorial and checkMenuTutorial return early before
 * onCreateView has run.
 */
package jp.garrator.couples.ui.talk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.Utils;

public class TalkTutorialFragment extends BaseFragment {

    private View mRootView;

    /**
     * Set when the talk hint is shown and cleared by removeChatTutorial, which does nothing while
     * it is false.
     */
    private boolean mShowTalkTutorial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_chat_tutorial, null);
        getIv(mRootView, R.id.fragment_chat_tutorial_menu_tutorial).setVisibility(View.GONE);
        return mRootView;
    }

    /**
     * Needs onCreateView to have run, since mRootView is used unchecked.
     */
    public void showFirstChatTutorialPopup(boolean isReply) {
        mShowTalkTutorial = true;

        // チュートリアルタイミング
        final View bgShadow = getV(mRootView, R.id.fragment_chat_tutorial_bg_shadow);

        final ImageView talkView;
        int timingSpace = 100;

        if (isReply) {
            talkView = getIv(mRootView, R.id.fragment_chat_tutorial_talk_tutorial_reply);
            // 返信の場合には遅らせる
            timingSpace = 1000;
        } else {
            talkView = getIv(mRootView, R.id.fragment_chat_tutorial_talk_tutorial);
        }
        // 表示&初期値の設定
        talkView.setVisibility(View.VISIBLE);
        bgShadow.setVisibility(View.VISIBLE);
        // Zero-duration animators in the same set start both views at alpha 0 before the delayed
        // fade-ins.
        ObjectAnimator hideAnimTalk = ObjectAnimator.ofFloat(talkView, "alpha", 1, 0).setDuration(0);
        ObjectAnimator hideAnimShadow = ObjectAnimator.ofFloat(bgShadow, "alpha", 1, 0).setDuration(0);

        // 表示アニメーション
        ObjectAnimator showAnimTalk = ObjectAnimator.ofFloat(talkView, "alpha", 0, 1).setDuration(300);
        ObjectAnimator showAnimShadow = ObjectAnimator.ofFloat(bgShadow, "alpha", 0, 1).setDuration(100);
        // 順番の調整
        showAnimTalk.setStartDelay(timingSpace + 300);
        showAnimShadow.setStartDelay(timingSpace);

        // 連結
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(hideAnimTalk, hideAnimShadow, showAnimTalk, showAnimShadow);

        // 表示後のアニメーションリスナー
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The hint slides from 8 dp above back to rest in 500 ms and reverses forever
                // until removeChatTutorial clears the animation.
                int animSlide = -Utils.dp2px(getFragmentActivity(), 8);
                TranslateAnimation slideAnim = new TranslateAnimation(0, 0, animSlide, 0);
                slideAnim.setDuration(500);
                slideAnim.setRepeatCount(Animation.INFINITE);
                slideAnim.setRepeatMode(Animation.REVERSE);
                talkView.startAnimation(slideAnim);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animSet.start();
    }

    /**
     * The menu hint is allowed only while none of the three completion flags is set.
     */
    private boolean isMenuTutorialVisible(Context context) {
        if (TutorialHelper.isTappedChatMenuPullDown(context)
                || TutorialHelper.isBackgroundChange(context)
                || SharedPreferencesHelper.getBoolean(context, "update_chat_background_image")) {
            return false;
        } else {
            return true;
        }
    }

    public void removeChatTutorial() {
        if (mRootView == null || !mShowTalkTutorial) {
            return;
        }
        View bgShadow = getV(mRootView, R.id.fragment_chat_tutorial_bg_shadow);
        bgShadow.setVisibility(View.GONE);

        View talkView = mRootView.findViewById(R.id.fragment_chat_tutorial_talk_tutorial);
        View replyView = mRootView.findViewById(R.id.fragment_chat_tutorial_talk_tutorial_reply);

        // Fades whichever hint view is visible, checking the normal view first; visibility stays
        // VISIBLE with alpha at 0.
        if (talkView.getVisibility() == View.VISIBLE) {
            talkView.clearAnimation();
            // アニメーションで消す
            ObjectAnimator.ofFloat(talkView, "alpha", 1, 0).setDuration(300).start();
        } else if (replyView.getVisibility() == View.VISIBLE) {
            replyView.clearAnimation();
            // アニメーションで消す
            ObjectAnimator.ofFloat(replyView, "alpha", 1, 0).setDuration(300).start();
        }
        mShowTalkTutorial = false;
    }

    public void removeMenuTutorial(Context context) {
        if (mRootView == null) {
            return;
        }
        if (!isMenuTutorialVisible(context)) {
            mRootView.findViewById(R.id.fragment_chat_tutorial_menu_tutorial).setVisibility(View.GONE);
        }
    }

    public void checkMenuTutorial(Context context) {
        if (mRootView == null) {
            return;
        }

        // 背景などのポップアップがでていなければMenuTutorialを表示
        if (!isMenuTutorialVisible(context) || TutorialHelper.showChatTutorial(getFragmentActivity())) {
            mRootView.findViewById(R.id.fragment_chat_tutorial_menu_tutorial).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.fragment_chat_tutorial_menu_tutorial).setVisibility(View.VISIBLE);
        }
    }

    public boolean getTalkTutorialShown() {
        return mShowTalkTutorial;
    }
}
