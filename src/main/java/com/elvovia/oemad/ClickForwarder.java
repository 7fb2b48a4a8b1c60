/*
 * Relays a click on the player's texture view to the registered ClickListener, passing the player
 * view instead of the clicked view, and does nothing when none is set.
 */
package com.elvovia.oemad;

import android.view.View;

final class ClickForwarder implements View.OnClickListener {
  final VideoPlayerView playerView;

  ClickForwarder(VideoPlayerView playerView) {
    this.playerView = playerView;
  }

  @Override
  public final void onClick(final View v) {
    VideoPlayerView.ClickListener l = playerView.onClickListener.get();
    if (l != null) {
      l.onClick(playerView);
    }
  }
}
