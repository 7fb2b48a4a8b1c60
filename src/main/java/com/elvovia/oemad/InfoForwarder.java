/*
 * Receives MediaPlayer info events and ignores them. Returning false reports each event as not
 * handled.
 */
package com.elvovia.oemad;

import android.media.MediaPlayer;

final class InfoForwarder implements MediaPlayer.OnInfoListener {
  final VideoPlayerView playerView;

  InfoForwarder(VideoPlayerView playerView) {
    this.playerView = playerView;
  }

  @Override
  public final boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
    return false;
  }
}
