/*
 * Main-thread ticker that reports elapsed milliseconds to a listener. startTimer resets the time
 * and posts a runnable. Each run calls onCount, adds the duration and posts itself again while the
 * time is within the limit, and calls onLimit once it passes. stopTimer sets a flag that the next
 * run checks, and nothing resets that flag, so after a stop a later startTimer posts a run that
 * does nothing.
 */
package jp.garrator.couples.util;

import jp.garrator.couples.helper.ThreadHelper;

public class Timer {

    private static final int DEFAULT_DURATION_MILLS = 50;

    private boolean mIsStopped;
    private long mCurrentTime;
    private int mDuration;
    private TimerListener mListener;

    public Timer(TimerListener listener) {
        mIsStopped = false;
        mDuration = DEFAULT_DURATION_MILLS;

        mListener = listener;
    }

    /**
     * With a limit of 120 and the default 50 ms step, the runs call onCount(0), onCount(50) and
     * onCount(100), and then the time reaches 150, which passes the limit, so onLimit is called.
     * Calling startTimer again while a run is pending starts a second chain that shares
     * mCurrentTime.
     */
    public void startTimer(final long limit) {
        mCurrentTime = 0;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (!mIsStopped) {
                    if (mListener != null) {
                        mListener.onCount(mCurrentTime);
                    }
                    // A duration changed with setDuration takes effect from the next run. With a
                    // duration of 0 the time never grows, so the timer keeps posting runs until it
                    // is stopped.
                    mCurrentTime += mDuration;
                    if (mCurrentTime <= limit) {
                        ThreadHelper.delayOnMainThread(this, mDuration);
                    } else {
                        if (mListener != null) {
                            mListener.onLimit();
                        }
                    }
                }
            }
        };
        ThreadHelper.runOnUi(runnable);
    }

    public void stopTimer() {
        mIsStopped = true;
    }

    public void setListener(TimerListener listener) {
        mListener = listener;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public interface TimerListener {
        void onLimit();

        void onCount(long claculatedTime);
    }
}
