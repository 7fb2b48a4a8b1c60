/*
 * Handles the end of playback. Under the player's lock it marks both states COMPLETED, leaves the
 * last frame on screen as a snapshot image and releases the player, then calls the completion
 * listener outside the lock.
 */
package com.elvovia.oemad;

import android.media.MediaPlayer;

final class CompletionForwarder implements MediaPlayer.OnCompletionListener {
  final VideoPlayerView playerView;

  CompletionForwarder(VideoPlayerView playerView) {
    this.playerView = playerView;
  }

  @Override
  public final void onCompletion(final MediaPlayer mp) {
    synchronized (playerView.lock) {
      playerView.playState = VideoPlayerView.STATE_COMPLETED;
      playerView.targetState = VideoPlayerView.STATE_COMPLETED;
      // completed makes getCurrentPosition report the duration, and it stops attachTextureView
      // from adding a new view, so the video does not restart.
      playerView.completed = true;

      // 最後のフレームを画像として表示する。
      playerView.showSnapshot();

      // Runs after showSnapshot so the frame is captured before the player and its surface are
      // released.
      playerView.releasePlayer();
    }
    VideoPlayerView.CompletionListener l = playerView.onCompletionListener.get();
    if (l != null) {
      l.onCompletion(playerView);
    }
  }
}
