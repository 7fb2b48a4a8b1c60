/*
 * A TextureView that renders a VideoPlayer's output and sizes itself to the video's aspect ratio.
 * The player and the texture can arrive in either order. The listener stores the texture and hands
 * it to any attached player, and init hands over a stored texture to a newly attached player. When
 * the texture is destroyed, the player's surface is cleared before the texture is released.
 * Measuring is delegated to MediaViewUtil whenever the player reports a usable size.
 */
package jp.co.dorvalio.ma.sdk.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import jp.co.dorvalio.ma.sdk.sdk.Logger;
import jp.co.dorvalio.ma.sdk.util.MediaViewUtil;
import jp.co.dorvalio.ma.sdk.widget.player.DACVideoPlayer;
import jp.co.dorvalio.ma.sdk.widget.player.VideoPlayer;

public class DACVideoPlayerView extends TextureView implements VideoPlayerView {

    private static final String TAG = DACVideoPlayerView.class.getSimpleName();

    private VideoPlayer videoPlayer;

    /**
     * Holds the texture from availability until destruction, so a player attached later through
     * init can still be given a surface.
     */
    SurfaceTexture currentSurface;

    private final TextureView.SurfaceTextureListener surfaceTextureListener
            = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable
                (SurfaceTexture surface, int width, int height) {
            Logger.d(TAG, "onSurfaceTextureAvailable");
            currentSurface = surface;
            mightSetSurface(currentSurface);
        }

        @Override
        public void onSurfaceTextureSizeChanged
                (SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logger.d(TAG, "onSurfaceTextureDestroyed");
            // Clearing the player's surface before release keeps the player from drawing into a
            // released texture.
            if (currentSurface != null) {
                mightSetSurface(null);
                currentSurface.release();
                currentSurface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    public DACVideoPlayerView(Context context) {
        super(context);
    }

    public DACVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init() {
        // Attaches a new DACVideoPlayer when the caller supplies none.
        init(new DACVideoPlayer());
    }

    @Override
    public void init(VideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
        internalInit();
    }

    /**
     * Only drops the reference, so later texture callbacks no longer reach this player; the
     * player's surface itself is left as it is.
     */
    @Override
    public void releaseVideoPlayer() {
        videoPlayer = null;
    }

    @Override
    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    /**
     * Runs on every init, so moving a player back to this view reuses a texture that is still
     * alive instead of waiting for a new availability callback.
     */
    private void internalInit() {
        setSurfaceTextureListener(surfaceTextureListener);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        if (currentSurface != null) {
            mightSetSurface(currentSurface);
        }
    }

    /**
     * Does nothing without a player. A null texture passes a null Surface to clear the player's
     * output. requestLayout lets onMeasure run again with the video dimensions.
     */
    private void mightSetSurface(SurfaceTexture surfaceTexture) {
        if (videoPlayer != null) {
            Surface surface = null;
            if (surfaceTexture != null) {
                surface = new Surface(surfaceTexture);
            }
            videoPlayer.setSurface(surface);
            requestLayout();
        }
    }

    /**
     * For example, 1280x720 video in an exact 1080x1920 space measures 1080x607. Without a player
     * or a valid size, the view measures normally.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!validVideoPlayer()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        MediaViewUtil.MediaSize mediaSize = MediaViewUtil.measureMediaSize
                (widthMeasureSpec, heightMeasureSpec
                        , videoPlayer.getVideoWidth(), videoPlayer.getVideoHeight());

        if (mediaSize.invalid()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        setMeasuredDimension(mediaSize.width, mediaSize.height);
    }

    /**
     * Passes only when a player is attached and it reports a positive video width.
     */
    private boolean validVideoPlayer() {
        return (videoPlayer != null
                && videoPlayer.getVideoWidth() > 0 && videoPlayer.getVideoWidth() > 0);
    }
}
