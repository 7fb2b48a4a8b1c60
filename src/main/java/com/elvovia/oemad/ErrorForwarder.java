/*
 * Handles player errors. For the what=-38, extra=0 pair, it resets the player, flags a seek back
 * to the saved position and, while retries remain, prepares a fresh player. Any other error, or
 * that pair with no retries left, sets both states to ERROR and informs the error listener.
 */
package com.elvovia.oemad;

import android.media.MediaPlayer;

final class ErrorForwarder implements MediaPlayer.OnErrorListener {
  final VideoPlayerView playerView;

  ErrorForwarder(VideoPlayerView playerView) {
    this.playerView = playerView;
  }

  @Override
  public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
    // what=-38, extra=0 の場合は、残り回数がある限りプレーヤーを作り直す。
    if (what == -38 && extra == 0) {
      mp.setSurface(null);
      mp.reset();
      boolean retry = false;
      synchronized (playerView.lock) {
        // Uses a post-decrement. Starting from 3, the checks pass at 3, 2 and 1 and fail at 0,
        // which leaves the counter at -1. PositionTicker sets it back to 3 once playback runs.
        if (playerView.errorRetries-- > 0) {
          retry = true;
        }
        playerView.needsSeek = true;
      }
      if (retry) {
        playerView.prepareMediaPlayer();
        return true;
      }
    }

    synchronized (playerView.lock) {
      playerView.playState = VideoPlayerView.STATE_ERROR;
      playerView.targetState = VideoPlayerView.STATE_ERROR;
    }

    VideoPlayerView.ErrorListener l = playerView.onErrorListener.get();
    if (l != null) {
      l.onError(what, extra);
    }
    // Returning true tells MediaPlayer the error was handled, so it does not also call the
    // completion listener.
    return true;
  }
}
