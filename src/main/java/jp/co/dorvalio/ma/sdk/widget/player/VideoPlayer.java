/*
 * Contract for a video player that loads a path, plays, pauses, seeks and mutes, renders onto a
 * Surface, and reports state and volume changes to registered listeners.
 */
package jp.co.dorvalio.ma.sdk.widget.player;

import android.view.Surface;

public interface VideoPlayer {

    /**
     * States reported through EventListener.changeState; RESUME is reported separately from
     * PLAYING.
     */
    enum VideoPlayerState {
        STATE_ERROR,
        STATE_IDLE,
        STATE_PREPARING,
        STATE_PREPARED,
        STATE_PLAYING,
        STATE_RESUME,
        STATE_PAUSED,
        STATE_PLAYBACK_COMPLETED
    }

    /**
     * Receives every reported state or mute change.
     */
    public interface EventListener {
        void changeVolumeState(boolean isMute);

        void changeState(VideoPlayerState state);
    }

    /**
     * Returned by the time getters when no duration or position is available.
     */
    public final static int UNKNOWN_TIME = -1;

    void registerEventListener(EventListener eventListener);

    void unregisterEventListener(EventListener eventListener);

    void setVideoPath(String videoUrl);

    void play();

    void pause();

    void stop();

    void setSurface(Surface surface);

    void setFrame(int timeMs);

    int getDuration();

    int getCurrentPosition();

    boolean isPlaying();

    boolean isMute();

    void mute();

    void unMute(float volume);

    int getVideoWidth();

    int getVideoHeight();

    void seekTo(int timeMs);

    void release();

}
