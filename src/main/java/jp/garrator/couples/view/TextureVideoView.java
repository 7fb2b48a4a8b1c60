/*
 * Plays a video through a MediaPlayer that draws onto this TextureView's surface. Player and
 * surface are joined from either side: initPlayer attaches at once if the texture is already
 * available, and otherwise onSurfaceTextureAvailable attaches later. setDataSource applies the
 * stored looping and volume, then starts asynchronous preparation. Once prepared, the texture is
 * scaled to the video's aspect ratio and the listener is told. Play, seek and position calls act
 * only after preparation, and stop or destruction of the texture releases both player and surface.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * 記事の動画を TextureView に再生するビュー。setDataSource で準備を始め、準備ができると
 * MediaPlayerListener.onVideoPrepared を呼ぶ (再生は呼び出し側が play で始める)。
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public enum ScaleType {
        FIT_CENTER, CENTER_CROP
    }

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoCompletion();
    }

    public interface MediaPlayerErrorListener {
        void onError();
    }

    private MediaPlayer mMediaPlayer;
    /**
     * A video fills the view unless FIT_CENTER is set. The type is read only when a scale is
     * applied.
     */
    private ScaleType mScaleType = ScaleType.CENTER_CROP;
    private MediaPlayerListener mListener;
    private MediaPlayerErrorListener mErrorListener;
    /**
     * Set only by the prepared callback and cleared on every release. It gates each call that
     * MediaPlayer allows only after preparation.
     */
    private boolean mPrepared;
    /**
     * Looping and the two volumes are kept here so that values set before a player exists reach
     * the next player in setDataSource.
     */
    private boolean mLooping;
    private float mVolume = 1f;
    private float mRightVolume = 1f;
    /**
     * Wraps the current texture. It is owned here and released whenever it is replaced or the
     * player is released.
     */
    private Surface mSurface;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers itself for texture callbacks, which drive surface attachment, rescaling and
        // release.
        setSurfaceTextureListener(this);
    }

    /** Creates a fresh player; any earlier one is released. */
    public void initPlayer() {
        // Frees any earlier player and its surface before a new one is made.
        release();
        mMediaPlayer = new MediaPlayer();
        mPrepared = false;
        // If the texture is not yet available, the surface is attached later in
        // onSurfaceTextureAvailable.
        if (isAvailable()) {
            attachSurface(getSurfaceTexture());
        }
    }

    public void setDataSource(Context context, Uri uri) {
        // A player is created only when none exists; otherwise the current one is reused.
        if (mMediaPlayer == null) {
            initPlayer();
        }
        try {
            mMediaPlayer.setDataSource(context, uri);
            mMediaPlayer.setLooping(mLooping);
            mMediaPlayer.setVolume(mVolume, mRightVolume);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The flag is set before the listener is told, so the listener can call play
                    // directly.
                    mPrepared = true;
                    // Scaling needs the video size, which is known only once the player is
                    // prepared.
                    applyScale(mp.getVideoWidth(), mp.getVideoHeight());
                    if (mListener != null) {
                        mListener.onVideoPrepared();
                    }
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mListener != null) {
                        mListener.onVideoCompletion();
                    }
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not follow it with a
            // completion callback.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    notifyError();
                    return true;
                }
            });
            // This returns at once; the prepared or error callback follows later.
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            // Failures while setting the source or starting preparation go to the same error
            // listener as playback errors, and the player is kept.
            notifyError();
        }
    }

    private void notifyError() {
        if (mErrorListener != null) {
            mErrorListener.onError();
        }
    }

    public void play() {
        // Ignored until prepared or while already playing, so early or repeated calls do nothing.
        if (mMediaPlayer != null && mPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    /** Stops and releases the player; initPlayer starts over. */
    public void stop() {
        // Nothing is paused: the player and surface are freed, so playback needs a new player and
        // data source afterwards.
        release();
    }

    /**
     * Also used by initPlayer and by destruction of the texture. It leaves mMediaPlayer null, so
     * every guard then treats the view as idle.
     */
    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        mPrepared = false;
    }

    private void attachSurface(SurfaceTexture texture) {
        // The previous surface is released before the new texture is wrapped, so at most one
        // Surface is held at a time.
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = new Surface(texture);
        // Both callers ensure a player exists: initPlayer creates it just before, and
        // onSurfaceTextureAvailable checks for it.
        mMediaPlayer.setSurface(mSurface);
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public int getCurrentPosition() {
        return mMediaPlayer != null && mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /** How far playback has got, 0 to 100. */
    public int playDurationPercentage() {
        // A duration of zero or less returns 0, which also avoids dividing by zero.
        if (mMediaPlayer == null || !mPrepared || mMediaPlayer.getDuration() <= 0) {
            return 0;
        }
        // Uses integer math: at 12,345 ms of 60,000 ms, 12345*100/60000 = 20. The result is capped
        // at 100.
        return Math.min(100, mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration());
    }

    public void setVolume(float left, float right) {
        mVolume = left;
        mRightVolume = right;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left, right);
        }
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public void setScaleType(ScaleType scaleType) {
        // Takes effect at the next scaling, after preparation or a texture size change. The
        // current transform is not redone here.
        mScaleType = scaleType;
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    public void setErrorListener(MediaPlayerErrorListener listener) {
        mErrorListener = listener;
    }

    /** Scales the texture so that the video keeps its aspect ratio: whole (FIT_CENTER) or filling the view (CENTER_CROP). */
    private void applyScale(int videoWidth, int videoHeight) {
        // Nothing is scaled until both the video and the view have a size.
        if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float sx = (float) videoWidth / getWidth();
        float sy = (float) videoHeight / getHeight();
        // For a 1920x1080 video in a 1080x1080 view, sx = 1.78 and sy = 1.0. CENTER_CROP divides
        // by the smaller value, giving an x scale of 1.78, so the sides are cropped. FIT_CENTER
        // divides by the larger, giving a y scale of 0.56, so the whole frame shows with bands
        // above and below.
        float scale = mScaleType == ScaleType.CENTER_CROP ? Math.min(sx, sy) : Math.max(sx, sy);
        Matrix matrix = new Matrix();
        // Scales about the view's centre, so the video stays centred.
        matrix.setScale(sx / scale, sy / scale, getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Attaches only when a player exists; otherwise initPlayer attaches once a player is
        // created.
        if (mMediaPlayer != null) {
            attachSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Rescales for the new view size, but only once the video size is known.
        if (mMediaPlayer != null && mPrepared) {
            applyScale(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the texture now. Player and surface are freed
        // with it, so a new texture needs a new player and data source.
        release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
