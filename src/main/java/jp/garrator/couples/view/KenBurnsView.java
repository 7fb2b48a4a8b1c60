/*
 * Cross-fades between two stacked ImageViews. show loads the next URL with Glide into the hidden
 * view, fades it in over the other, starts a slow random zoom and pan, and posts mNext to run
 * after DURATION. mNext either turns the linked pager or moves to the next index itself, so each
 * photo schedules the next. Call initUrls before startKenBurnsAnimation; the pending callback is
 * removed on detach.
 */
package jp.garrator.couples.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 写真を一枚ずつゆっくり拡大・移動させながら切り替えて見せるスライドショー。
 * ページャーを渡すと、写真の切り替えでページャーもめくる
 */
public class KenBurnsView extends FrameLayout {

    /** 一枚を見せる時間 */
    private static final long DURATION = 6000;
    private static final long FADE_DURATION = 500;
    /**
     * Upper bound of the zoom; every scale is drawn between 1.0 and 1.3.
     */
    private static final float MAX_SCALE = 1.3f;

    /**
     * Bound to the main looper, so mNext and the view calls it makes run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private final ImageView[] mImageViews = new ImageView[2];
    /**
     * Index into mImageViews of the view showing the current photo; show flips it between 0 and 1.
     */
    private int mActiveImage;
    private List<String> mUrls = new ArrayList<String>();
    private int mIndex;
    private boolean mResize = true;
    private LoopViewPager mPager;

    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            // With one photo or none there is nothing to switch to, so the loop stops here and the
            // current photo stays.
            if (mUrls.size() < 2) {
                return;
            }
            if (mPager != null) {
                // ページャーの onPageSelected から forceSelected が呼ばれる
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            } else {
                // Wraps to 0 after the last photo: with 3 URLs, index 2 goes to 0.
                forceSelected((mIndex + 1) % mUrls.size());
            }
        }
    };

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < mImageViews.length; i++) {
            mImageViews[i] = new ImageView(context);
            // Both views start transparent; show fades in whichever one becomes active.
            mImageViews[i].setAlpha(0f);
            addView(mImageViews[i], new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        for (ImageView imageView : mImageViews) {
            imageView.setScaleType(scaleType);
        }
    }

    /** false なら画像を元の大きさのまま読み込む */
    public void setResize(boolean resize) {
        mResize = resize;
    }

    public void initUrls(List<String> urls) {
        // Copies the list, so later changes to the caller's list are not seen; nothing is shown
        // until a start or a forced selection.
        mUrls = new ArrayList<String>(urls);
        mIndex = 0;
    }

    public void setPager(LoopViewPager pager) {
        mPager = pager;
    }

    public void startKenBurnsAnimation() {
        show(mIndex);
    }

    /** position の写真に切り替え、そこから続ける */
    public void forceSelected(int position) {
        // Skips a reload when that photo is already current and its image has loaded. The drawable
        // check lets the first call after initUrls still show index 0.
        if (position == mIndex && mImageViews[mActiveImage].getDrawable() != null) {
            return;
        }
        show(position);
    }

    private void show(int position) {
        // Cancels any pending switch, so a forced selection restarts the full display time instead
        // of being cut short.
        mHandler.removeCallbacks(mNext);
        if (mUrls.isEmpty()) {
            return;
        }
        // Folds positions past the end into range: with 4 URLs, position 9 shows index 1.
        mIndex = position % mUrls.size();
        ImageView previous = mImageViews[mActiveImage];
        // Flips to the other view, leaving the previous photo in place under the fade.
        mActiveImage = (mActiveImage + 1) % mImageViews.length;
        ImageView current = mImageViews[mActiveImage];

        if (mResize) {
            Glide.with(getContext()).load(mUrls.get(mIndex)).into(current);
        } else {
            Glide.with(getContext()).load(mUrls.get(mIndex)).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(current);
        }
        // Raises the incoming view above the outgoing one so its fade-in covers it.
        current.bringToFront();
        ObjectAnimator.ofFloat(previous, View.ALPHA, 0f).setDuration(FADE_DURATION).start();
        ObjectAnimator.ofFloat(current, View.ALPHA, 0f, 1f).setDuration(FADE_DURATION).start();
        animate(current);
        mHandler.postDelayed(mNext, DURATION);
    }

    /** 拡大率と位置を乱数で決め、見せている間ゆっくり変える */
    private void animate(ImageView view) {
        // Both ends of the zoom are random between 1.0 and MAX_SCALE, so a photo may zoom in or
        // out.
        float fromScale = 1f + mRandom.nextFloat() * (MAX_SCALE - 1f);
        float toScale = 1f + mRandom.nextFloat() * (MAX_SCALE - 1f);
        view.setScaleX(fromScale);
        view.setScaleY(fromScale);
        view.setTranslationX(translation(getWidth(), fromScale));
        view.setTranslationY(translation(getHeight(), fromScale));
        // Runs for the display time plus the fade, so movement continues until the next switch has
        // faded this view out.
        view.animate().scaleX(toScale).scaleY(toScale)
                .translationX(translation(getWidth(), toScale)).translationY(translation(getHeight(), toScale))
                .setDuration(DURATION + FADE_DURATION);
    }

    /** 拡大ではみ出した分の範囲で位置をずらす */
    private float translation(int size, float scale) {
        // Half of the overflow on one side: a 1000 px width at scale 1.2 gives 100 px, so the
        // offset falls in -100..100 and the view's edges stay covered. Before layout the size is 0
        // and there is no offset.
        float room = size * (scale - 1f) / 2f;
        return (mRandom.nextFloat() * 2f - 1f) * room;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so a detached view does not keep switching and loading photos.
        mHandler.removeCallbacks(mNext);
        super.onDetachedFromWindow();
    }
}
