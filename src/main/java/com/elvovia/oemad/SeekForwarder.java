/*
 * Listens for seek completion and takes no action beyond briefly acquiring the player's lock.
 */
package com.elvovia.oemad;

import android.media.MediaPlayer;

final class SeekForwarder implements MediaPlayer.OnSeekCompleteListener {
  final VideoPlayerView playerView;

  SeekForwarder(final VideoPlayerView playerView) {
    this.playerView = playerView;
  }

  @Override
  public final void onSeekComplete(final MediaPlayer mp) {
    synchronized (playerView.lock) {
      // done seek
    }
  }
}
