/*
 * Runs a hold-to-record voice control: pressing the record button starts the recorder and an
 * on-screen timer, and releasing it either delivers the recording or discards it. A release under
 * one second, or one made after the finger has been dragged more than SWIPE_DIST from the press
 * point, discards the recording. The timer caps a recording at TIMER_LIMIT and stops the recorder
 * itself. The shared flags tell the release handler whether the recorder still needs stopping, and
 * they are reset after every handled release.
 */
package jp.garrator.couples.ui.talk;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.VoiceRecorder;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.Timer;

public class TalkVoiceFragment extends BaseFragment {

    /**
     * Order seen by the listener: onRecordStarted on press, then onRecordCancel or
     * onRecordRestarted on each move, then onRecordFinished or onRecordCanceled on release;
     * onRecordLimited comes from the timer, and onFinished from the cancel button.
     */
    public interface OnRecordListener {

        void onRecordStarted();

        void onRecordFinished(File data, String filepath, long duration);

        void onRecordCancel();

        void onRecordRestarted();

        void onRecordLimited();

        void onRecordCanceled();

        void onFinished();
    }

    /**
     * Set while the finger is beyond SWIPE_DIST and cleared when it moves back, so only its
     * position at release decides the outcome.
     */
    private boolean mIsCanceled;

    /**
     * Set by the timer's onLimit after it has already stopped the recorder, so release and
     * cancel() skip a second stopRecord.
     */
    private boolean mIsLimited;

    /**
     * True from a successful start until release; blocks a second start on a repeated ACTION_DOWN.
     */
    private boolean mIsLongPressed;

    private OnRecordListener mListener;

    private Timer mTimer;

    private VoiceRecorder mVoiceRecorder;

    private boolean mHasPermission;

    /**
     * Press point, with preY, from which drag distance is measured.
     */
    private float preX;

    private float preY;

    /**
     * While true, touches are consumed and cancel clicks ignored.
     */
    private boolean mDuringAnimation;

    private static final int SECOND_MILLS = 1000;

    private static final int SWIPE_DIST = 100;

    /**
     * 180 * 1000 = 180000 ms, given to both the recorder and the timer.
     */
    private static final int TIMER_LIMIT = 180 * SECOND_MILLS;

    public static TalkVoiceFragment newInstance(OnRecordListener l) {
        TalkVoiceFragment instance = new TalkVoiceFragment();
        instance.setListener(l);
        return instance;
    }

    public void setListener(OnRecordListener l) {
        mListener = l;
    }

    public void setDuringanimation(boolean isDuring) {
        mDuringAnimation = isDuring;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice_record, null);
        final View recordBtn = view.findViewById(R.id.fragment_voice_record_record_button);
        final View cancelBtn = view.findViewById(R.id.fragment_voice_record_cancel_button);

        // Reset on every view creation so a recreated view starts idle.
        mIsCanceled = false;
        mIsLongPressed = false;
        mIsLimited = false;
        mHasPermission = true;

        mVoiceRecorder = VoiceRecorder.newInstance(getFragmentActivity());
        recordBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the button's own handling is skipped too.
                if (mDuringAnimation) {
                    return true;
                }
                if (mListener == null) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!mIsCanceled && !mIsLongPressed) {
                            try {
                                // A SecurityException here is treated as lost permission; the
                                // flags below are set only after the start succeeds, so
                                // mIsLongPressed stays false and later events are ignored.
                                mVoiceRecorder.startRecord(null, TIMER_LIMIT);
                                startTimer();
                                mListener.onRecordStarted();

                                mIsLongPressed = true;
                                mHasPermission = true;
                                preX = event.getX();
                                preY = event.getY();
                            } catch (SecurityException e) {
                                mHasPermission = false;
                                ToastHelper.longMessage(getFragmentActivity(), R.string.voicerecord_failure);
                            }
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        // mHasPermission stays false after a SecurityException until a later start
                        // succeeds, so releases and moves in between are ignored.
                        if (mIsLongPressed && mHasPermission) {
                            Log.v("time", String.valueOf(event.getEventTime() - event.getDownTime()));
                            // Held time measured from the down event, e.g. 800 ms is under 1000,
                            // so a toast is shown and the recording discarded.
                            if (event.getEventTime() - event.getDownTime() < SECOND_MILLS) {
                                ToastHelper.shortMessage(getFragmentActivity(),
                                    getString(R.string.voice_too_short_recorded));
                                cancel();
                            }
                            else if (mIsCanceled) {
                                cancel();
                            }
                            else {
                                // Read before stopTimer runs below.
                                long duration = mTimer.getCurrentTime();
                                // When limited, onLimit has already stopped the recorder; the
                                // recording is still delivered.
                                if (!mIsLimited) {
                                    mVoiceRecorder.stopRecord(null);
                                }
                                mListener.onRecordFinished(mVoiceRecorder.getVoiceData(), mVoiceRecorder
                                    .getFilePath(), duration);
                            }

                            // Resetting here lets the next press start a fresh recording.
                            stopTimer();
                            mIsLongPressed = false;
                            mIsCanceled = false;
                            mIsLimited = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mIsLongPressed && mHasPermission) {
                            // E.g. press at (0,0), move to (80,70): sqrt(6400 + 4900) ≈ 106.3 >
                            // 100, so the recording is marked for cancel.
                            if (getDist(preX, event.getX(), preY, event.getY()) > SWIPE_DIST) {
                                mListener.onRecordCancel();
                                mIsCanceled = true;
                            }
                            else {
                                // Fires on every in-range move, not only after a cancel.
                                mListener.onRecordRestarted();
                                recordBtn.setPressed(true);
                                mIsCanceled = false;
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Returning false leaves the button's own touch handling in place.
                return false;
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDuringAnimation) {
                    return;
                }

                if (mListener != null) {
                    mListener.onFinished();
                }
            }
        });

        return view;
    }

    /**
     * Does not reset the flags or the timer; the release handler and onDetach do that.
     */
    private void cancel() {
        if (!mIsLimited) {
            mVoiceRecorder.stopRecord(null);
        }

        if (mListener != null) {
            mListener.onRecordCanceled();
        }
    }

    @Override
    public void onDetach() {
        // A running recording is discarded, not delivered; the timer is stopped separately because
        // cancel() leaves it running.
        if (mVoiceRecorder.isRecording()) {
            cancel();
        }
        if (mTimer != null) {
            mTimer.stopTimer();
        }
        super.onDetach();
    }

    private double getDist(double pX, double nX, double pY, double nY) {
        return Math.sqrt(Math.pow(nX - pX, 2) + Math.pow(nY - pY, 2));
    }

    /**
     * A new Timer is made per press, bound to the time label of the current view.
     */
    private void startTimer() {
        final TextView time = getTv(getView(), R.id.fragment_voice_record_time);
        time.setVisibility(View.VISIBLE);

        mTimer = new Timer(new Timer.TimerListener() {
            @Override
            public void onCount(long mills) {
                time.setText(String.valueOf(TimeHelper.getMSExpressionFromMills(mills)));
            }

            @Override
            public void onLimit() {
                // The flag is set before stopping so the release handler does not stop the
                // recorder again.
                mIsLimited = true;
                mVoiceRecorder.stopRecord(null);
                if (mListener != null) {
                    mListener.onRecordLimited();
                }
            }
        });

        mTimer.startTimer(TIMER_LIMIT);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.stopTimer();
        }

        // INVISIBLE keeps the label's layout space.
        getTv(getView(), R.id.fragment_voice_record_time).setVisibility(View.INVISIBLE);
    }

}
