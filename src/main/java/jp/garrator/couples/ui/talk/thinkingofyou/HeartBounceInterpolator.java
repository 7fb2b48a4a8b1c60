/*
 * Maps animation progress to a value that rises linearly, follows a parabola with its minimum at
 * 0.9, then holds at 1, measured from the first input this instance receives.
 */
package jp.garrator.couples.ui.talk.thinkingofyou;

import android.animation.TimeInterpolator;

public class HeartBounceInterpolator implements TimeInterpolator {

    private static final float SLOPE = 20;
    private float mStartX = -1;
    private float mAdjustX = 0;

    @Override
    public float getInterpolation(float x) {
        if (mStartX == -1) {
            // store the input value when the animation starts
            mStartX = x;
            // For a first input of 0, mAdjustX is (1 - 1) / 20 = 0, so the curve starts at 0.
            mAdjustX = initAdjustX(x);
        }
        x = x + mAdjustX;
        if (x < mStartX + 0.0495f) {
            return (x - mStartX) * SLOPE;
        } else if (x < mStartX + 0.1512f) {
            return bounce(3 * (x - mStartX) - 0.3f) + 0.9f;
        } else {
            return 1;
        }
    }

    private static float bounce(float x) {
        return x * x * 8;
    }

    private float initAdjustX(float x) {
        return (float) (1 - Math.pow(1 - x, 2.8f)) / SLOPE;
    }
}
