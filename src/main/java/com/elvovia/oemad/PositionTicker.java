/*
 * A periodic tick, reposted through the view's main-looper handler. While the view is playing,
 * each tick keeps the screen on and restores both retry counters. Each tick records the current
 * position and calls the frame listener. It then posts itself again after 200 ms while
 * shouldKeepUpdating allows. The updateScheduled flag is cleared at the start of each tick and set
 * under the lock before posting, which guards against queueing a second tick.
 */
package com.elvovia.oemad;

final class PositionTicker implements Runnable {
  final VideoPlayerView playerView;

  PositionTicker(VideoPlayerView playerView) {
    this.playerView = playerView;
  }

  @Override
  public final void run() {
    boolean needKeepScreenOn = false;
    synchronized (playerView.lock) {
      playerView.updateScheduled = false;
      if (playerView.isPlayingNow()) {
        needKeepScreenOn = true;
      }
    }
    // 再生中は画面を点灯したままにする。
    if (needKeepScreenOn) {
      playerView.setKeepScreenOn(true);
      synchronized (playerView.lock) {
        // 再生できているのでリトライ回数を戻す。
        playerView.errorRetries = 3;
        playerView.attachRetries = 3;
      }
    }

    int pos = playerView.getCurrentPosition();
    // Only positive values are stored. After completion, getCurrentPosition returns the duration,
    // so the duration is what gets saved.
    if (pos > 0) {
      playerView.savedPosition = pos;
    }

    VideoPlayerView.FrameListener fl = playerView.onFrameListener.get();
    if (fl != null) {
      fl.onFrame();
    }

    synchronized (playerView.lock) {
      // Every call made while no texture view exists uses up one attach retry. With 3 left,
      // ticking continues three more times and then stops.
      if (playerView.shouldKeepUpdating()) {
        if (!playerView.updateScheduled) {
          playerView.updateScheduled = true;
          playerView.handler.postDelayed(this, 200L);
        }
      }
    }
  }
}
