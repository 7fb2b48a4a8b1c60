/*
 * Wraps an Android MediaPlayer behind the VideoPlayer contract and tracks two states:
 * currentState, what the player is doing now, and targetState, what callers last asked for.
 * setVideoPath builds a new muted MediaPlayer and prepares it asynchronously. A play or pause call
 * made before preparation only records targetState, and onPrepared replays that request once the
 * player is ready. A Surface passed to setSurface while no MediaPlayer exists is held in
 * waitingSurface and attached in onPrepared. State and mute changes are reported to each
 * registered EventListener only when the value actually differs.
 */
package jp.co.dorvalio.ma.sdk.widget.player;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DACVideoPlayer implements VideoPlayer, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String TAG = DACVideoPlayer.class.getSimpleName();

    /**
     * Null before setVideoPath and after release, so methods check it directly or through
     * isInPlaybackState before using it.
     */
    MediaPlayer mediaPlayer;

    /**
     * A copy-on-write list lets listeners be added or removed while setState or setMute iterates
     * over it; duplicates are kept, so a listener registered twice is notified twice.
     */
    final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile because setFrame's worker thread polls it while waiting for a surface.
     */
    volatile Surface currentSurface;

    private Surface waitingSurface;

    /**
     * Written through setState so listeners hear of it, except in seekTo and release, which assign
     * it directly.
     */
    VideoPlayerState currentState = VideoPlayerState.STATE_IDLE;

    /**
     * onPrepared and setSurface read this to resume playback once the player or surface becomes
     * ready.
     */
    VideoPlayerState targetState = VideoPlayerState.STATE_IDLE;

    /**
     * Starts true because internalSetVideoPath sets the volume of every new MediaPlayer to zero.
     */
    boolean isMute = true;

    @Override
    public void registerEventListener(EventListener eventListener) {
        eventListeners.add(eventListener);
    }

    @Override
    public void unregisterEventListener(EventListener eventListener) {
        // Only the first occurrence is removed if the listener was registered more than once.
        if (eventListeners.contains(eventListener)) {
            eventListeners.remove(eventListener);
        }
    }

    @Override
    public void setVideoPath(String videoUrl) {
        try {
            internalSetVideoPath(videoUrl);
            // Reached only if setup did not throw; otherwise the state goes to ERROR, as in
            // onError.
            setState(VideoPlayerState.STATE_PREPARING);
        } catch (Exception e) {
            // Any setup failure, such as an IOException from setDataSource, moves both states to
            // ERROR. isInPlaybackState then stays false, so play, seekTo and the getters have no
            // effect until a new path succeeds.
            e.printStackTrace();
            targetState = VideoPlayerState.STATE_ERROR;
            setState(VideoPlayerState.STATE_ERROR);
        }
    }

    private void internalSetVideoPath(String videoUrl) throws IOException {
        // release also resets both states to IDLE before the new player is built.
        if (mediaPlayer != null) {
            release();
        }

        mediaPlayer = new MediaPlayer();
        // Reattaches the surface from the previous player, so the new one renders without another
        // setSurface call.
        if (currentSurface != null) {
            mediaPlayer.setSurface(currentSurface);
        }
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setDataSource(videoUrl);
        mediaPlayer.setLooping(false);
        // Preparation completes later in onPrepared; until then currentState is PREPARING and
        // isInPlaybackState is false.
        mediaPlayer.prepareAsync();

        // isMute is assigned directly rather than through setMute, so listeners get no volume
        // event here.
        mediaPlayer.setVolume(0f, 0f);
        isMute = true;
    }

    @Override
    public void play() {
        // Playback starts only once the player is prepared and has a surface. Otherwise only
        // targetState records the request, and onPrepared or setSurface call play again later.
        VideoPlayerState playState = VideoPlayerState.STATE_PLAYING;

        if (isInPlaybackState() && currentSurface != null) {
            mediaPlayer.start();
            // Checked after start but before setState, so currentState still holds the pre-play
            // value. For example, PAUSED leads to RESUME and PREPARED leads to PLAYING.
            if (isPlayedLeastOnce()) {
                playState = VideoPlayerState.STATE_RESUME;
            }
            setState(playState);
        }

        targetState = playState;
    }

    @Override
    public void pause() {
        // Both states stay PLAYBACK_COMPLETED here, so a later play reports RESUME.
        if (currentState == VideoPlayerState.STATE_PLAYBACK_COMPLETED && mediaPlayer != null) {
            mediaPlayer.pause();
            return;
        }

        if (isPlaying()) {
            mediaPlayer.pause();
            setState(VideoPlayerState.STATE_PAUSED);
        }

        // Recorded even when nothing is playing, so onPrepared does not start playback when
        // preparation finishes.
        targetState = VideoPlayerState.STATE_PAUSED;
    }

    @Override
    public void stop() {
        // Seeks before pausing: seekTo turns PLAYBACK_COMPLETED into PAUSED, so pause takes the
        // normal path instead of the completed-state early return.
        seekTo(0);
        pause();
    }

    @Override
    public void setSurface(final Surface surface) {
        if (mediaPlayer == null) {
            // Store surface because of mediaPlayer is null.
            waitingSurface = surface;
        } else {
            // A direct call supersedes any surface stored earlier.
            waitingSurface = null;

            if (surface == null) {
                // Passing null only detaches the old Surface; it is not released.
                if (currentSurface != null) {
                    mediaPlayer.setSurface(null);
                }
                currentSurface = null;
            } else {
                if (currentSurface != null) {
                    // The replaced surface is detached and then released, so callers must not
                    // reuse it afterwards.
                    mediaPlayer.setSurface(null);
                    currentSurface.release();
                }

                mediaPlayer.setSurface(surface);

                currentSurface = surface;

                // Playback video after change surface.
                if (isInPlaybackState() && !isPlaying()) {
                    // Only a PLAYING or RESUME target restarts playback; any other target leaves
                    // the player stopped on the new surface.
                    switch (targetState) {
                        case STATE_PLAYING:
                        case STATE_RESUME:
                            play();
                            break;
                    }
                }
            }

        }

    }

    /**
     * Shows a single frame by seeking, starting, and pausing again after about 16 ms on a worker
     * thread. Times within 16 ms of the end are pulled back a further 80 ms. For example, with
     * duration 10000 and timeMs 9990, 10000 - 16 < 9990, so the seek goes to 9904. Negative times
     * and calls made before preparation are ignored.
     */
    @Override
    public void setFrame(int timeMs) {
        if (timeMs >= 0 && isInPlaybackState()) {
            final int duration = getDuration();

            final int _timeMs;
            final int threadInerval = 80;

            if (duration - 16 < timeMs) {
                _timeMs = duration - 16 - threadInerval;
            } else {
                _timeMs = timeMs;
            }

            // Runs on its own thread because it sleeps. It waits up to five 200 ms rounds, about
            // one second, for a surface, and proceeds even if none arrives.
            final Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Play by surface ready.
                    for (int i = -5; i < 0 && currentSurface == null; i++) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }

                    // Uses the same monitor as release, so release cannot run between the seek,
                    // start and pause.
                    synchronized (DACVideoPlayer.this) {
                    if (isInPlaybackState()) {
                        mediaPlayer.seekTo(_timeMs);
                        mediaPlayer.start();

                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Checked again because unlocked calls and callbacks may have changed the
                        // state during the sleep.
                        if (isInPlaybackState()) {
                            mediaPlayer.pause();
                        }
                    }
                    }
                }
            });
            thread.start();
        }

    }

    @Override
    public int getDuration() {
        // Before preparation, after an error or after release, this returns UNKNOWN_TIME (-1)
        // instead of querying the player.
        if (!isInPlaybackState()) {
            return UNKNOWN_TIME;
        }

        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        if (!isInPlaybackState()) {
            return UNKNOWN_TIME;
        }

        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        // Based on the tracked state, not MediaPlayer.isPlaying; both PLAYING and RESUME count.
        return mediaPlayer != null ? (currentState == VideoPlayerState.STATE_PLAYING || currentState == VideoPlayerState.STATE_RESUME) : false;
    }

    @Override
    public boolean isMute() {
        return isMute;
    }

    @Override
    public void mute() {
        // Has no effect without a player, but each new player starts muted anyway.
        if (!isMute() && mediaPlayer != null) {
            mediaPlayer.setVolume(0f, 0f);
            setMute(true);
        }
    }

    @Override
    public void unMute(float volume) {
        // The same volume goes to both channels, and MediaPlayer expects a value from 0 to 1. If
        // the player is already unmuted, the volume is left as it is.
        if (isMute() && mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
            setMute(false);
        }
    }

    @Override
    public int getVideoWidth() {
        // Returns 0 rather than UNKNOWN_TIME when no prepared player exists.
        if (!isInPlaybackState()) {
            return 0;
        }

        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        if (!isInPlaybackState()) {
            return 0;
        }

        return mediaPlayer.getVideoHeight();
    }

    @Override
    public void seekTo(int position) {
        if (isInPlaybackState()) {
            // Leaving completion makes both states PAUSED. currentState is assigned directly, so
            // listeners get no PAUSED event.
            if (targetState == VideoPlayerState.STATE_PLAYBACK_COMPLETED) {
                targetState = VideoPlayerState.STATE_PAUSED;
            }

            if (currentState == VideoPlayerState.STATE_PLAYBACK_COMPLETED) {
                currentState = VideoPlayerState.STATE_PAUSED;
            }

            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public void release() {
        // Both states return to IDLE without a listener event. currentSurface is kept, so the next
        // setVideoPath reattaches it.
        synchronized (this) {
            currentState = VideoPlayerState.STATE_IDLE;
            targetState = VideoPlayerState.STATE_IDLE;

            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion after an error or release is ignored. A COMPLETED target also stops
        // setSurface from restarting playback.
        if (isInPlaybackState()) {
            targetState = VideoPlayerState.STATE_PLAYBACK_COMPLETED;
            setState(VideoPlayerState.STATE_PLAYBACK_COMPLETED);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Must come first, because setSurface and play both require isInPlaybackState.
        setState(VideoPlayerState.STATE_PREPARED);

        // Apply the surface stored while mediaPlayer was null.
        if (waitingSurface != null) {
            setSurface(waitingSurface);
        }

        // Replays the last play or pause request made during preparation; any other target leaves
        // the player prepared but stopped.
        switch (targetState) {
            case STATE_PLAYING:
            case STATE_RESUME:
                play();
                break;
            case STATE_PAUSED:
                pause();
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        targetState = VideoPlayerState.STATE_ERROR;
        setState(VideoPlayerState.STATE_ERROR);
        // Returning false makes MediaPlayer also call the completion listener, and onCompletion
        // then does nothing because the state is already ERROR.
        return false;
    }

    /**
     * Listeners are notified only when the value really changes.
     */
    private void setMute(boolean mute) {
        if (this.isMute != mute) {
            this.isMute = mute;
            for (EventListener listener : eventListeners) {
                listener.changeVolumeState(this.isMute);
            }
        }
    }

    /**
     * Listeners run on whichever thread called setState, and only when the state differs from the
     * current one.
     */
    private void setState(VideoPlayerState state) {
        if (currentState != state) {
            currentState = state;
            for (EventListener listener : eventListeners) {
                listener.changeState(currentState);
            }
        }
    }

    /**
     * True for PREPARED, PLAYING, RESUME, PAUSED or PLAYBACK_COMPLETED, provided a MediaPlayer
     * exists.
     */
    private boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != VideoPlayerState.STATE_ERROR &&
                currentState != VideoPlayerState.STATE_IDLE &&
                currentState != VideoPlayerState.STATE_PREPARING);
    }

    /**
     * Lets play tell a resume from a first start, so it must be read before currentState changes.
     */
    private boolean isPlayedLeastOnce() {
        return mediaPlayer != null ? (currentState == VideoPlayerState.STATE_PAUSED || currentState == VideoPlayerState.STATE_PLAYBACK_COMPLETED) : false;
    }
}
