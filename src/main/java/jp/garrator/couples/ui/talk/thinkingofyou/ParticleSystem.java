/*
 * Runs a particle pool as one ValueAnimator drawn on a transparent view added to the Activity's
 * content frame. The setters add initializers, applied as a particle leaves the pool, and
 * modifiers, applied on each update. emit, oneShot and increaseSize center the emitter on a view
 * and start the animator; each frame then either spawns, moves and recycles particles by elapsed
 * time or, while growing, rescales the heart from the animated fraction. Animation end removes the
 * overlay and empties the active list, and the caller's listener receives start, cancel and end.
 */
package jp.garrator.couples.ui.talk.thinkingofyou;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.ui.talk.thinkingofyou.initializers.ParticleInitializer;
import jp.garrator.couples.ui.talk.thinkingofyou.modifiers.ParticleModifier;

/**
 * 「想ってるよ」のハートのパーティクル<br>
 * Activity のコンテンツの上に描画面を重ね、emitter View の中心からパーティクルを放出する。
 * increaseSize は1個のハートを timeToLive かけて拡大し、pauseAnimator で止めた大きさを返す
 */
public class ParticleSystem {

    /**
     * The content frame; the overlay fills it, so coordinates relative to it are also overlay
     * coordinates.
     */
    private final ViewGroup mParentView;
    private final int mMaxParticles;
    private final long mTimeToLive;
    private final Random mRandom = new Random();
    /**
     * Free particles: activateParticle takes from the front, and expired ones return to the back.
     */
    private final List<Particle> mParticles = new ArrayList<>();
    private final List<Particle> mActiveParticles = new ArrayList<>();
    private final List<ParticleInitializer> mInitializers = new ArrayList<>();
    private final List<ParticleModifier> mModifiers = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final float mDpToPxScale;

    private ParticleField mDrawingView;
    private ValueAnimator mAnimator;
    private Animator.AnimatorListener mAnimatorListener;
    /**
     * Also read by the growth scaling in startAnimator, not only by the scale initializer.
     */
    private float mMinScale = 1f;
    private float mMaxScale = 1f;
    /** 拡大中のハート (increaseSize) の伸び 0..1 */
    private float mGrowth;
    /**
     * When true, frames scale the active heart instead of moving particles by time.
     */
    private boolean mGrowing;

    private float mEmitterX;
    private float mEmitterY;
    private int mActivatedParticles;
    private int mParticlesPerSecond;
    private long mEmittingTime;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        mParentView = (ViewGroup) activity.findViewById(android.R.id.content);
        mMaxParticles = maxParticles;
        mTimeToLive = timeToLive;
        // Pixels per dp, from horizontal dpi over Android's 160-dpi baseline: 480 xdpi gives 3.
        mDpToPxScale = activity.getResources().getDisplayMetrics().xdpi / 160f;
        // One bitmap is shared by every particle, and the pool never grows beyond maxParticles.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableRes);
        for (int i = 0; i < mMaxParticles; i++) {
            mParticles.add(new Particle(bitmap));
        }
    }

    public ParticleSystem setScaleRange(final float minScale, final float maxScale) {
        mMinScale = minScale;
        mMaxScale = maxScale;
        // Each call appends another initializer, so calling it twice applies both in order and the
        // last one wins.
        mInitializers.add(new ParticleInitializer() {
            @Override
            public void initParticle(Particle p, Random r) {
                p.mScale = minScale + r.nextFloat() * (maxScale - minScale);
            }
        });
        return this;
    }

    /** 回転速度 (度/秒) */
    public ParticleSystem setRotationSpeedRange(final float minRotationSpeed, final float maxRotationSpeed) {
        mInitializers.add(new ParticleInitializer() {
            @Override
            public void initParticle(Particle p, Random r) {
                p.mRotationSpeed = minRotationSpeed + r.nextFloat() * (maxRotationSpeed - minRotationSpeed);
            }
        });
        return this;
    }

    /** 全方向へ、速さ (dp/ms) の範囲で飛ばす */
    public ParticleSystem setSpeedRange(final float speedMin, final float speedMax) {
        mInitializers.add(new ParticleInitializer() {
            @Override
            public void initParticle(Particle p, Random r) {
                float speed = (speedMin + r.nextFloat() * (speedMax - speedMin)) * mDpToPxScale;
                // Direction in whole degrees, uniform over 0 to 359; positive y points down on a
                // canvas.
                double angle = Math.toRadians(r.nextInt(360));
                p.mSpeedX = (float) (speed * Math.cos(angle));
                p.mSpeedY = (float) (speed * Math.sin(angle));
            }
        });
        return this;
    }

    /**
     * 加速度 (dp/ms^2) と向き (度。0 が右、90 が下)
     */
    public ParticleSystem setAcceleration(final float acceleration, final int angle) {
        mInitializers.add(new ParticleInitializer() {
            @Override
            public void initParticle(Particle p, Random r) {
                p.mAccelerationX = (float) (acceleration * mDpToPxScale * Math.cos(Math.toRadians(angle)));
                p.mAccelerationY = (float) (acceleration * mDpToPxScale * Math.sin(Math.toRadians(angle)));
            }
        });
        return this;
    }

    /**
     * 寿命の最後の milliseconds の間に不透明から透明にする
     */
    public ParticleSystem setFadeOut(final long milliseconds, final Interpolator interpolator) {
        mModifiers.add(new ParticleModifier() {
            @Override
            public void apply(Particle particle, long deltaTimeMs) {
                // Example: a life of 1000 ms with a 300 ms fade starts fading at 700; a linear
                // interpolator at 850 gives fraction 0.5 and alpha 127. Before the start, alpha
                // keeps the 255 set in activate.
                long start = particle.getTimeToLive() - milliseconds;
                if (deltaTimeMs >= start) {
                    float fraction = interpolator.getInterpolation((deltaTimeMs - start) / (float) milliseconds);
                    particle.mAlpha = (int) (255 * (1 - Math.min(1f, fraction)));
                }
            }
        });
        return this;
    }

    public void setAnimatorListener(Animator.AnimatorListener listener) {
        mAnimatorListener = listener;
    }

    /**
     * emitter の中心から1秒あたり particlesPerSecond 個を emittingTime ミリ秒の間出し続ける
     */
    public void emit(View emitter, int particlesPerSecond, int emittingTime) {
        configureEmitter(emitter);
        mParticlesPerSecond = particlesPerSecond;
        mEmittingTime = emittingTime;
        // Runs long enough for the last particle, spawned just before emittingTime ends, to live
        // out timeToLive.
        startAnimator(new LinearInterpolator(), emittingTime + mTimeToLive);
    }

    /**
     * emitter の中心から numParticles 個を一度に出す
     */
    public void oneShot(View emitter, int numParticles) {
        configureEmitter(emitter);
        // Zero emitting time turns off spawning in onUpdate, so only these particles move.
        mEmittingTime = 0;
        // Starts them all at time 0, so their ages follow the animator's play time; the count is
        // capped by maxParticles and by the particles left in the pool.
        for (int i = 0; i < numParticles && i < mMaxParticles; i++) {
            activateParticle(0);
        }
        startAnimator(new LinearInterpolator(), mTimeToLive);
    }

    /**
     * ハート1個を emitter の中心に置き、timeToLive かけて拡大する。開始・終了・中断はリスナーに伝える
     */
    public void increaseSize(View emitter, float decelerateFactor) {
        configureEmitter(emitter);
        mGrowing = true;
        mGrowth = 0f;
        activateParticle(0);
        // The decelerate interpolator shapes the animated fraction that becomes the growth, so the
        // heart grows quickly at first and then slowly.
        startAnimator(new DecelerateInterpolator(decelerateFactor), mTimeToLive);
    }

    /**
     * 拡大を止め、その時点の大きさに最も近い {@link TalkMessage.HeartSize} を返す。
     * 止めた結果 (リスナーの onAnimationCancel) はこのメソッドが戻った後に届く
     */
    public TalkMessage.HeartSize pauseAnimator() {
        // Fallback for a growth above every size's scale.
        TalkMessage.HeartSize size = TalkMessage.HeartSize.LARGE;
        // Takes the first size, in declaration order, whose scale is at least the growth.
        for (TalkMessage.HeartSize heartSize : TalkMessage.HeartSize.values()) {
            if (mGrowth <= heartSize.getScale()) {
                size = heartSize;
                break;
            }
        }
        // Posted through the main-looper handler, so the animator is touched on the main thread
        // whatever thread calls this.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAnimator != null && mAnimator.isStarted()) {
                    // ValueAnimator.cancel calls onAnimationCancel and then onAnimationEnd, and
                    // the end callback removes the overlay.
                    mAnimator.cancel();
                } else if (mAnimatorListener != null) {
                    // 拡大しきった後に離した場合も中断として伝える
                    mAnimatorListener.onAnimationCancel(mAnimator);
                    mAnimatorListener.onAnimationEnd(mAnimator);
                }
            }
        });
        return size;
    }

    public void cancel() {
        // Only a running animator is cancelled; its end callback then removes the overlay and
        // passes the end on to the listener.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
    }

    private void configureEmitter(View emitter) {
        int[] location = new int[2];
        emitter.getLocationInWindow(location);
        int[] parentLocation = new int[2];
        mParentView.getLocationInWindow(parentLocation);
        // Subtracting the two window positions gives the emitter's offset within the frame, and
        // adding half its size gives its center.
        mEmitterX = location[0] - parentLocation[0] + emitter.getWidth() / 2f;
        mEmitterY = location[1] - parentLocation[1] + emitter.getHeight() / 2f;
    }

    private void activateParticle(long delay) {
        // With an empty pool the request is dropped silently.
        if (mParticles.isEmpty()) {
            return;
        }
        Particle p = mParticles.remove(0);
        for (ParticleInitializer initializer : mInitializers) {
            initializer.initParticle(p, mRandom);
        }
        // delay is the play time at activation, so the particle's age is measured from then.
        p.activate(delay, mTimeToLive, mEmitterX, mEmitterY, mModifiers);
        mActiveParticles.add(p);
        mActivatedParticles++;
    }

    private void startAnimator(Interpolator interpolator, final long duration) {
        // A fresh overlay for each run; onAnimationEnd removes it.
        mDrawingView = new ParticleField(mParentView.getContext());
        mParentView.addView(mDrawingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(interpolator);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mGrowing) {
                    mGrowth = (float) animation.getAnimatedValue();
                    for (Particle p : mActiveParticles) {
                        // Example: growth 0.5, min 0.2 and max 3 give max(0.2, 0.5 × 3) = 1.5; a
                        // max below 1 counts as 1.
                        p.mScale = Math.max(mMinScale, mGrowth * Math.max(1f, mMaxScale));
                        // Time 0 keeps the heart at the emitter center and applies the rotation
                        // and modifiers at age 0.
                        p.update(0);
                    }
                } else {
                    // Uses raw elapsed play time, not the animated fraction, so particle ages are
                    // unaffected by the interpolator.
                    onUpdate(animation.getCurrentPlayTime());
                }
                mDrawingView.invalidate();
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mAnimatorListener != null) mAnimatorListener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mParentView.removeView(mDrawingView);
                mActiveParticles.clear();
                if (mAnimatorListener != null) mAnimatorListener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (mAnimatorListener != null) mAnimatorListener.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimator.start();
    }

    private void onUpdate(long milliseconds) {
        // 放出中は経過時間に応じた数になるまで追加する
        while (mEmittingTime > 0 && milliseconds < mEmittingTime
                && mActivatedParticles < mParticlesPerSecond * milliseconds / 1000 + 1 && !mParticles.isEmpty()) {
            // Loops until the total activated reaches particlesPerSecond × ms / 1000 + 1 (integer
            // division), the emitting time is over or the pool runs out: at 10 per second and 250
            // ms the target is 2 + 1 = 3.
            activateParticle(milliseconds);
        }
        // Walks backwards so that removing index i leaves the unvisited lower indices in place;
        // expired particles go back to the pool for reuse.
        for (int i = mActiveParticles.size() - 1; i >= 0; i--) {
            Particle p = mActiveParticles.get(i);
            if (!p.update(milliseconds)) {
                mActiveParticles.remove(i);
                mParticles.add(p);
            }
        }
    }

    /** パーティクルを描く透明な View */
    private class ParticleField extends View {
        ParticleField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Particle p : mActiveParticles) {
                p.draw(canvas);
            }
        }
    }
}
