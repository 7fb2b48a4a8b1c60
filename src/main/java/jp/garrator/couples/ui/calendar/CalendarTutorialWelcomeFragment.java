/*
 * Shows a full-screen transparent welcome tutorial dialog from the tutorial_calendar_welcome
 * layout, where an add button and a background fade in at 500 ms and a balloon fades in at 1000 ms
 * while bobbing near the bottom of the display. onCreateDialog sets up the window, and
 * onCreateView starts all animators together, staggered by start delays. Tapping the add button
 * notifies the optional listener, then dismisses the dialog.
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

public class CalendarTutorialWelcomeFragment extends BaseDialogFragment implements View.OnClickListener {

    public static CalendarTutorialWelcomeFragment newInstance() {
        return new CalendarTutorialWelcomeFragment();
    }

    /**
     * Set through setOnClickListener; if it is null, tapping the add button only dismisses the
     * dialog.
     */
    private View.OnClickListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_calendar_welcome, container, false);
        View v = view.findViewById(R.id.calendar_tutorial_add);
        v.setOnClickListener(this);
        ObjectAnimator btnShow = ObjectAnimator.ofFloat(v, "alpha", 0, 1);
        btnShow.setDuration(100l);
        btnShow.setStartDelay(500l);
        btnShow.start();

        View bg = view.findViewById(R.id.calendar_tutorial_bg);
        ObjectAnimator bgShow = ObjectAnimator.ofFloat(bg, "alpha", 0, 1);
        bgShow.setDuration(100l);
        bgShow.setStartDelay(500l);
        bgShow.start();

        View balloon = view.findViewById(R.id.calendar_tutorial_add_balloon);
        ObjectAnimator balloonShow = ObjectAnimator.ofFloat(balloon, "alpha", 0, 1);
        balloonShow.setDuration(100l);
        balloonShow.setStartDelay(1000l);
        balloonShow.start();

        // Anchoring to the display height puts the balloon 128 converted units above the bottom:
        // with a height of 1280 and Utils.dp2px returning 256 for 128 and 16 for 8, y runs from
        // 1024 to 1008, taking 500 ms each way and reversing indefinitely from 700 ms.
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        int animStart = height - Utils.dp2px(getActivity(), 128);
        int animEnd = animStart - Utils.dp2px(getActivity(), 8);
        ObjectAnimator anim = ObjectAnimator.ofFloat(balloon, "y", animStart, animEnd);
        anim.setStartDelay(700l);
        anim.setDuration(500l);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.start();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_TransparentDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The feature request comes before any content is set, as Window requires. The transparent
        // background leaves only the layout's own views visible.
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
                // Dismissing after the listener closes the tutorial on the same tap.
                dismiss();
                break;

            default:
                break;
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

}
