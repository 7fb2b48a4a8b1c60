/*
 * Bridges the DAC SDK and a DACVideoPlayerView that fills this frame. The SDK drives playback
 * through the VideoAdPlayer object, whose calls go to the inner player, and registers callbacks
 * that are kept in a list here. The inner player's volume and state events become calls on each
 * registered callback. release stops the inner player and empties the list, so later player events
 * reach no callback.
 */
package jp.garrator.couples.view.trend.dac;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.dorvalio.ma.sdk.api.player.DACMASDKVideoProgressUpdate;
import jp.co.dorvalio.ma.sdk.api.player.VideoAdPlayer;
import jp.co.dorvalio.ma.sdk.widget.DACVideoPlayerView;
import jp.co.dorvalio.ma.sdk.widget.player.VideoPlayer;

/**
 * The DAC ad cell's player: a DACVideoPlayerView filling this layout, offered to the SDK as its
 * VideoAdPlayer. Player states are handed on to the SDK's callbacks.
 */
public class VideoPlayerWithAdPlayback extends FrameLayout {

    private DACVideoPlayerView mVideoPlayerView;
    /**
     * Copy-on-write, so callbacks can be added or removed while an event loop iterates; each loop
     * sees the list as it was when the loop began.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mCallbacks = new CopyOnWriteArrayList<>();

    public VideoPlayerWithAdPlayback(Context context) {
        super(context);
        init(context);
    }

    public VideoPlayerWithAdPlayback(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPlayerWithAdPlayback(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs from every constructor, so a view inflated from XML or made in code gets the same inner
     * player.
     */
    private void init(Context context) {
        mVideoPlayerView = new DACVideoPlayerView(context);
        mVideoPlayerView.init();
        addView(mVideoPlayerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVideoPlayerView.getVideoPlayer().registerEventListener(new VideoPlayer.EventListener() {
            @Override
            public void changeVolumeState(boolean isMute) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : mCallbacks) {
                    // Volume is reported only as mute or full: 0 when muted, otherwise 100.
                    callback.onVolumeChanged(isMute ? 0 : 100);
                }
            }

            @Override
            public void changeState(VideoPlayer.VideoPlayerState state) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : mCallbacks) {
                    // Each listed state maps to one callback method; any other state is ignored.
                    switch (state) {
                        case STATE_PREPARED:
                            callback.onPrepared();
                            break;
                        case STATE_PLAYING:
                            callback.onPlay();
                            break;
                        case STATE_RESUME:
                            callback.onResume();
                            break;
                        case STATE_PAUSED:
                            callback.onPause();
                            break;
                        case STATE_PLAYBACK_COMPLETED:
                            callback.onEnded();
                            break;
                        case STATE_ERROR:
                            callback.onError();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /** The view whose taps open the ad's click-through. */
    public View getVideoView() {
        return mVideoPlayerView;
    }

    public VideoAdPlayer getVideoAdPlayer() {
        // Always the same instance, created with this view.
        return mVideoAdPlayer;
    }

    /** Stops playback and lets go of the player. */
    public void release() {
        // The inner player is released but stays attached, and the callback list is emptied so the
        // SDK hears nothing further.
        VideoPlayer player = mVideoPlayerView.getVideoPlayer();
        if (player != null) {
            player.release();
        }
        mCallbacks.clear();
    }

    /**
     * Each SDK command maps directly to the inner player; resumeAd uses play, the same call as
     * playAd.
     */
    private final VideoAdPlayer mVideoAdPlayer = new VideoAdPlayer() {
        @Override
        public void playAd() {
            mVideoPlayerView.getVideoPlayer().play();
        }

        @Override
        public void loadAd(String videoUrl) {
            // Only sets the path; playback waits for playAd.
            mVideoPlayerView.getVideoPlayer().setVideoPath(videoUrl);
        }

        @Override
        public void stopAd() {
            mVideoPlayerView.getVideoPlayer().stop();
        }

        @Override
        public void pauseAd() {
            mVideoPlayerView.getVideoPlayer().pause();
        }

        @Override
        public void resumeAd() {
            mVideoPlayerView.getVideoPlayer().play();
        }

        @Override
        public DACMASDKVideoProgressUpdate getAdProgress() {
            VideoPlayer player = mVideoPlayerView.getVideoPlayer();
            // Without a player, or before a positive duration is known, the SDK gets its not-ready
            // value instead of a zero-length progress.
            if (player == null || player.getDuration() <= 0) {
                return DACMASDKVideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
            return new DACMASDKVideoProgressUpdate(player.getCurrentPosition(), player.getDuration());
        }

        @Override
        public void addCallback(VideoAdPlayerCallback callback) {
            // Duplicates are not filtered, so a callback added twice is called twice per event.
            mCallbacks.add(callback);
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback callback) {
            // Removes only the first matching entry.
            mCallbacks.remove(callback);
        }
    };
}
