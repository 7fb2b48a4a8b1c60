/*
 * Shows a full-screen transparent tutorial dialog in which an add button and a background fade in,
 * followed by a bobbing balloon. onCreateDialog builds the window, and onCreateView inflates
 * tutorial_33 and starts every animator at once, staggered only by start delays. Tapping the add
 * button forwards the click to the listener and sets a flag that isClicked reports, but leaves the
 * dialog open.
 */
package jp.garrator.couples.ui.calendar;

import android.animation.ObjectAnimator;
import android.app.Dialog;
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

public class CalendarTutorialFragment extends BaseDialogFragment implements View.OnClickListener {

    private View.OnClickListener mListener;
    /**
     * False until the add button is tapped, and never reset afterwards.
     */
    private boolean mFinish;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_33, container, false);
        View v = view.findViewById(R.id.calendar_tutorial_add);
        v.setOnClickListener(this);
        // The button and background fade in over 200 ms after a 1500 ms delay. The balloon fades
        // in at 2000 ms, so its bobbing, which starts at 1700 ms, begins while it is still
        // invisible.
        ObjectAnimator btnShow = ObjectAnimator.ofFloat(v, "alpha", 0, 1);
        btnShow.setDuration(200l);
        btnShow.setStartDelay(1500l);
        btnShow.start();

        View bg = view.findViewById(R.id.calendar_tutorial_bg);
        ObjectAnimator bgShow = ObjectAnimator.ofFloat(bg, "alpha", 0, 1);
        bgShow.setDuration(200l);
        bgShow.setStartDelay(1500l);
        bgShow.start();

        View balloon = view.findViewById(R.id.calendar_tutorial_add_balloon);
        ObjectAnimator balloonShow = ObjectAnimator.ofFloat(balloon, "alpha", 0, 1);
        balloonShow.setDuration(200l);
        balloonShow.setStartDelay(2000l);
        balloonShow.start();

        // The balloon's y swings between the pixel count Utils.dp2px returns for 60 and a point
        // higher by what it returns for 8, taking 500 ms each way and reversing forever; if those
        // calls returned 180 and 24, y would run from 180 to 156.
        int animStart = Utils.dp2px(getActivity(), 60);
        int animEnd = animStart - Utils.dp2px(getActivity(), 8);
        ObjectAnimator anim = ObjectAnimator.ofFloat(balloon, "y", animStart, animEnd);
        anim.setStartDelay(1700l);
        anim.setDuration(500l);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.start();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_TransparentDialog);
        // requestFeature must come before content is set, which DialogFragment does only after
        // this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calendar_tutorial_add:
                if (mListener != null) {
                    mListener.onClick(v);
                }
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
