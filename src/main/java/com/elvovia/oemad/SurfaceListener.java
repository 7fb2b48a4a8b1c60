/*
 * Links the texture view's surface lifecycle to the player. When a surface becomes available, it
 * wraps it in a Surface and prepares a new MediaPlayer. When the surface is destroyed, it pauses
 * playback if running, drops the target state to IDLE, queues the old view for detachment, flags a
 * seek for the next resume and releases the player.
 */
package com.elvovia.oemad;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

final class SurfaceListener implements TextureView.SurfaceTextureListener {
  private final String tag;
  final VideoPlayerView playerView;

  SurfaceListener(VideoPlayerView playerView) {
    this.playerView = playerView;
    this.tag = TextureView.SurfaceTextureListener.class.toString();
  }

  @Override
  public final void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
    synchronized (playerView.lock) {
      // The surface is set before prepareMediaPlayer runs, because isPlayerReady requires a
      // non-null surface before resume will start playback.
      this.playerView.surface = new Surface(surfaceTexture);
    }
    playerView.prepareMediaPlayer();
  }

  @Override
  public final void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
  }

  @Override
  public final boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
    synchronized (playerView.lock) {
      if (playerView.isPlayingNow()) {
        playerView.pause();
      }
      // IDLE, together with the cleared textureView, makes the next resume attach a fresh texture
      // view instead of reusing this one.
      playerView.targetState = VideoPlayerView.STATE_IDLE;
      TextureView view = playerView.textureView;
      playerView.handler.post(new SnapshotTask(this, view));
      playerView.textureView = null;
      playerView.needsSeek = true;
      if (playerView.mediaPlayer != null) {
        playerView.mediaPlayer.reset();
        playerView.mediaPlayer.release();
        playerView.mediaPlayer = null;
      }
      // Returning true lets the framework release the SurfaceTexture.
      return true;
    }
  }

  @Override
  public final void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
  }
}
