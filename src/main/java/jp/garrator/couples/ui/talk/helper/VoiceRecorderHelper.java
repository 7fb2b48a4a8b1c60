/*
 * Opens the voice recording panel over a talk screen and drives status views on that screen from
 * the recorder's callbacks. showVoiceRecorderFragment hides the stamp panel, builds a helper bound
 * to the fragment's root view, and gives TalkVoiceFragment a listener that forwards each recording
 * event to a matching private method. Those methods look up the indicator and status texts by id
 * on every call and fade them in or out, sharing the two Animation objects loaded once per helper.
 * A finished recording goes to the fragment's sendVoice before the status views are reset, and
 * onFinished closes the panel.
 */
package jp.garrator.couples.ui.talk.helper;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.File;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.talk.TalkFragment;
import jp.garrator.couples.ui.talk.TalkVoiceFragment;

public class VoiceRecorderHelper {
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;
    private View mFragmentView;

    private VoiceRecorderHelper(Context context, View view) {
        mFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        mFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        // With fill-after off, a view does not hold the animation's last frame once it ends, so
        // the visibility set right after startAnimation decides what stays on screen.
        mFadeInAnimation.setFillAfter(false);
        mFadeOutAnimation.setFillAfter(false);
        mFragmentView = view;
    }

    public static void showVoiceRecorderFragment(Context context, TalkFragment fragment) {
        fragment.getTalkFragmentHandler().hideStampFragment();

        // A new helper with freshly loaded animations is made each time the panel opens; the
        // listener below captures both it and the fragment.
        final VoiceRecorderHelper viewHelper = new VoiceRecorderHelper(context, fragment.getView());

        TalkVoiceFragment voiceFragment = TalkVoiceFragment.newInstance(new TalkVoiceFragment.OnRecordListener() {
            @Override
            public void onRecordStarted() {
                viewHelper.onRecordStarted();
            }

            @Override
            public void onRecordCancel() {
                viewHelper.onRecordCancel();
            }

            @Override
            public void onRecordRestarted() {
                viewHelper.onRecordRestarted();
            }

            @Override
            public void onRecordLimited() {
                viewHelper.onRecordLimited();
            }

            @Override
            public void onRecordCanceled() {
                viewHelper.onRecordCanceled();
            }

            @Override
            public void onRecordFinished(File soundFile, String localUrl, long duration) {
                // The recorded file is handed to sendVoice before the status views are cleared.
                fragment.sendVoice(soundFile);
                viewHelper.onRecordFinished();
            }

            @Override
            public void onFinished() {
                // Only closes the panel through the handler; none of the status views are touched
                // here.
                fragment.getTalkFragmentHandler().hideVoiceFragment();
            }
        });

        fragment.getTalkFragmentHandler().showVoiceFragment(voiceFragment);
    }

    private void onRecordStarted() {
        View indicator = mFragmentView.findViewById(R.id.fragment_talk_voice_indicator);
        // The GONE check makes repeated start events do nothing, so the fade-in is not restarted
        // on an indicator that is already shown.
        if (indicator.getVisibility() == View.GONE) {
            indicator.startAnimation(mFadeInAnimation);
            indicator.setVisibility(View.VISIBLE);
        }
    }

    private void onRecordCancel() {
        View swipeToCancel = mFragmentView.findViewById(R.id.fragment_talk_voice_text_swipe_to_cancel);
        if (swipeToCancel.getVisibility() == View.GONE) {
            swipeToCancel.startAnimation(mFadeInAnimation);
            swipeToCancel.setVisibility(View.VISIBLE);
        }
    }

    private void onRecordRestarted() {
        View swipeToCancel = mFragmentView.findViewById(R.id.fragment_talk_voice_text_swipe_to_cancel);
        // Only a visible hint fades out; a restart while the hint is hidden changes nothing.
        if (swipeToCancel.getVisibility() == View.VISIBLE) {
            swipeToCancel.startAnimation(mFadeOutAnimation);
            swipeToCancel.setVisibility(View.GONE);
        }
    }

    private void onRecordLimited() {
        View limitText = mFragmentView.findViewById(R.id.fragment_talk_voice_text_limited);
        if (limitText.getVisibility() == View.GONE) {
            limitText.startAnimation(mFadeInAnimation);
            limitText.setVisibility(View.VISIBLE);
        }
    }

    private void onRecordCanceled() {
        View textCanceled = mFragmentView.findViewById(R.id.fragment_talk_voice_text_canceled);
        textCanceled.startAnimation(mFadeInAnimation);
        textCanceled.setVisibility(View.VISIBLE);
        if (textCanceled.getVisibility() == View.VISIBLE) {
            textCanceled.startAnimation(mFadeOutAnimation);
            textCanceled.setVisibility(View.GONE);
        }
        // The indicator, swipe hint and limit text are hidden directly, without animation, so the
        // next recording finds them in the GONE state that the other methods check before fading
        // in.
        mFragmentView.findViewById(R.id.fragment_talk_voice_indicator).setVisibility(View.GONE);
        mFragmentView.findViewById(R.id.fragment_talk_voice_text_swipe_to_cancel).setVisibility(View.GONE);
        mFragmentView.findViewById(R.id.fragment_talk_voice_text_limited).setVisibility(View.GONE);
    }

    private void onRecordFinished() {
        View loadingView = mFragmentView.findViewById(R.id.fragment_talk_voice_text_send);
        loadingView.startAnimation(mFadeInAnimation);
        loadingView.setVisibility(View.VISIBLE);
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.startAnimation(mFadeOutAnimation);
            loadingView.setVisibility(View.GONE);
        }
        // The same reset as after a cancel, so the next recording's events again find these views
        // GONE.
        mFragmentView.findViewById(R.id.fragment_talk_voice_indicator).setVisibility(View.GONE);
        mFragmentView.findViewById(R.id.fragment_talk_voice_text_swipe_to_cancel).setVisibility(View.GONE);
        mFragmentView.findViewById(R.id.fragment_talk_voice_text_limited).setVisibility(View.GONE);
    }
}
