/*
 * On preparation, records the duration, marks both states PREPARED and notifies the prepared
 * listener. It then runs one position tick at once unless one is already scheduled, which starts
 * the 200 ms tick loop. Playback itself begins only when resume later finds the player ready.
 */
package com.elvovia.oemad;

import android.media.MediaPlayer;

final class PreparedForwarder implements MediaPlayer.OnPreparedListener {
  final VideoPlayerView playerView;

  PreparedForwarder(VideoPlayerView playerView) {
    this.playerView = playerView;
  }

  @Override
  public final void onPrepared(final MediaPlayer mp) {
    // The duration is in milliseconds. getCurrentPosition returns it once playback has completed.
    playerView.duration = mp.getDuration();
    playerView.playState = VideoPlayerView.STATE_PREPARED;
    playerView.targetState = VideoPlayerView.STATE_PREPARED;
    VideoPlayerView.PreparedListener l = playerView.onPreparedListener.get();
    if (l != null) {
      l.onPrepared();
    }
    // 再生位置の定期更新を開始する。

    PositionTicker pt = new PositionTicker(playerView);
    boolean needUpdate = false;
    synchronized (playerView.lock) {
      if (!playerView.updateScheduled) {
        needUpdate = true;
      }
    }
    if (needUpdate) {
      pt.run();
    }
  }
}
