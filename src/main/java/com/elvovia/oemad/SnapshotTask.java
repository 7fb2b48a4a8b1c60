/*
 * A Runnable that SurfaceListener posts when the surface is destroyed. When run, it passes the
 * texture view it captured to ViewUtils.detach.
 */
package com.elvovia.oemad;

import android.view.TextureView;

final class SnapshotTask implements Runnable {
  final SurfaceListener listener;
  final TextureView texture;

  SnapshotTask(SurfaceListener listener, TextureView view) {
    this.listener = listener;
    this.texture = view;
  }

  @Override
  public final void run() {
    // メインスレッドで textureView を取り外す。
    ViewUtils.detach(texture);
  }
}
