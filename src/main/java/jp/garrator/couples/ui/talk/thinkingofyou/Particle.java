/*
 * Holds one pooled sprite's motion and look: activate sets its start time, life and origin, update
 * derives position and rotation from the time since start and then runs the modifiers, and draw
 * paints it. Initializers and modifiers write the public fields directly.
 */
package jp.garrator.couples.ui.talk.thinkingofyou;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.List;

import jp.garrator.couples.ui.talk.thinkingofyou.modifiers.ParticleModifier;

/**
 * パーティクル1個の状態 (位置・速度・加速度・拡大率・回転・透明度) と描画
 */
public class Particle {

    private final Bitmap mImage;
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint();

    public float mCurrentX;
    public float mCurrentY;
    public float mScale = 1f;
    public int mAlpha = 255;
    public float mInitialRotation = 0f;
    /** 回転速度 (度/秒) */
    public float mRotationSpeed = 0f;
    /** 速度 (px/ms) */
    public float mSpeedX = 0f;
    public float mSpeedY = 0f;
    /** 加速度 (px/ms^2) */
    public float mAccelerationX;
    public float mAccelerationY;

    private float mRotation;
    private float mInitialX;
    private float mInitialY;
    private long mTimeToLive;
    private long mStartingMillisecond;
    private List<ParticleModifier> mModifiers;

    public Particle(Bitmap image) {
        mImage = image;
    }

    /**
     * 発生させる。中心が (emitterX, emitterY) に来る
     */
    public void activate(long startingMillisecond, long timeToLive, float emitterX, float emitterY, List<ParticleModifier> modifiers) {
        mStartingMillisecond = startingMillisecond;
        mTimeToLive = timeToLive;
        // Stores the top-left corner because the bitmap is drawn from there: a 40 px image emitted
        // at x 100 starts at 80.
        mInitialX = emitterX - mImage.getWidth() / 2f;
        mInitialY = emitterY - mImage.getHeight() / 2f;
        mCurrentX = mInitialX;
        mCurrentY = mInitialY;
        mAlpha = 255;
        mModifiers = modifiers;
    }

    /**
     * 経過時間 milliseconds の状態にする
     *
     * @return まだ生きているか
     */
    public boolean update(long milliseconds) {
        long realMilliseconds = milliseconds - mStartingMillisecond;
        // The comparison is strict, so a particle is still alive at exactly its time to live.
        if (realMilliseconds > mTimeToLive) {
            return false;
        }
        // Closed form rather than step by step: speed 0.1 px/ms and acceleration 0.001 px/ms² give
        // 10 + 10 px after 100 ms.
        mCurrentX = mInitialX + mSpeedX * realMilliseconds + mAccelerationX * realMilliseconds * realMilliseconds;
        mCurrentY = mInitialY + mSpeedY * realMilliseconds + mAccelerationY * realMilliseconds * realMilliseconds;
        // Divides by 1000 because the rate is per second and the time is in milliseconds: 90 °/s
        // after 500 ms adds 45°.
        mRotation = mInitialRotation + mRotationSpeed * realMilliseconds / 1000;
        for (ParticleModifier modifier : mModifiers) {
            modifier.apply(this, realMilliseconds);
        }
        return true;
    }

    public long getTimeToLive() {
        return mTimeToLive;
    }

    public void draw(Canvas canvas) {
        mMatrix.reset();
        // Rotates and scales about the bitmap's center first, then moves it into place, so neither
        // step shifts the sprite off its position.
        mMatrix.postRotate(mRotation, mImage.getWidth() / 2f, mImage.getHeight() / 2f);
        mMatrix.postScale(mScale, mScale, mImage.getWidth() / 2f, mImage.getHeight() / 2f);
        mMatrix.postTranslate(mCurrentX, mCurrentY);
        mPaint.setAlpha(mAlpha);
        canvas.drawBitmap(mImage, mMatrix, mPaint);
    }
}
