/*
 * A FrameLayout that plays one video URL through a MediaPlayer rendered into a child TextureView
 * sized to the width and height given at construction. playState holds what the player is actually
 * doing and targetState what the caller asked for. Both are guarded by lock, along with the
 * player, surface, saved position and retry counters, which the forwarder and listener classes
 * update from MediaPlayer and surface callbacks. The usual order is: attachTextureView, then the
 * surface callback prepares the player asynchronously, then resume starts it once isPlayerReady
 * holds. Pause and completion overlay a bitmap of the current frame, and errors or surface loss
 * flag a seek back to savedPosition.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

class VideoPlayerView extends FrameLayout {
  static final String TAG = VideoPlayerView.class.toString();

  // player states
  static final int STATE_ERROR = -1;
  /**
   * These values are only compared for equality. isPlayerReady treats every state except ERROR,
   * IDLE and PREPARING as ready.
   */
  static final int STATE_IDLE = 0;
  static final int STATE_PREPARING = 1;
  static final int STATE_PLAYING = 3;
  static final int STATE_PREPARED = 2;
  static final int STATE_PAUSED = 4;
  static final int STATE_COMPLETED = 5;

  interface PreparedListener {
    void onPrepared();
  }

  interface PlayListener {
    void onPlay();
  }

  interface CompletionListener {
    void onCompletion(VideoPlayerView playerView);
  }

  interface ClickListener {
    void onClick(VideoPlayerView playerView);
  }

  interface PauseListener {
    void onPause(VideoPlayerView playerView);
  }

  interface ResumeListener {
    void onResume(VideoPlayerView playerView);
  }

  interface FrameListener {
    void onFrame();
  }

  interface ErrorListener {
    void onError(int what, int extra);
  }

  final String videoUrl;
  private final Context context;
  // 各状態へのアクセスを保護するロック
  final Object lock = new Object();

  /**
   * Bound to the main looper, so posted ticks and SnapshotTask run on the UI thread whichever
   * thread posts them.
   */
  final Handler handler;
  // これは適宜変更するため利用時には、synchronized ブロック内部が推奨
  int playState;

  /**
   * Holds the state the caller asked for. resume sets PLAYING, pause sets PAUSED and surface
   * destruction sets IDLE. PreparedForwarder overwrites it with PREPARED.
   */
  int targetState;
  /**
   * Set by the first successful start. It decides whether resume sends the play notification or
   * the resume notification.
   */
  private boolean started;
  // aka eof, end of file
  boolean completed;

  // Surface 破棄後やエラー後の再開時に、保存した再生位置へシークする必要があるか
  boolean needsSeek;

  /**
   * Replaced by prepareMediaPlayer, and set to null by releasePlayer and by surface destruction.
   */
  @Nullable
  MediaPlayer mediaPlayer;
  /**
   * Wraps the current SurfaceTexture. SurfaceListener sets it, and only releasePlayer releases it.
   */
  @Nullable
  Surface surface;
  /**
   * Stays null until attachTextureView runs, and becomes null again after surface destruction.
   * resume and shouldKeepUpdating treat null as having no view.
   */
  @Nullable
  TextureView textureView;
  /**
   * Holds the most recent snapshot overlay, which resume removes.
   */
  @Nullable
  private ImageView snapshotView;

  // これは、適宜変更するが、各種再生を停止後に取得して再生再開時にこの値から再開するため
  // 利用時には、synchronized ブロック内部が推奨
  int savedPosition;
  private boolean audible = true;

  /**
   * True while a PositionTicker post is pending.
   */
  boolean updateScheduled = false;
  private final int viewWidth;
  private final int viewHeight;
  /**
   * A reused buffer for getLocalVisibleRect.
   */
  private final Rect visibleRect = new Rect();
  // ミリ秒
  int duration;

  // エラー時に再準備を試みる残り回数
  int errorRetries = 3;
  // textureView が無い間にフレーム更新を続ける残り回数
  int attachRetries = 3;

  // player event listeners
  final AtomicReference<PreparedListener> onPreparedListener = new AtomicReference<>();
  private final AtomicReference<PlayListener> onPlayListener = new AtomicReference<>();
  final AtomicReference<CompletionListener> onCompletionListener = new AtomicReference<>();
  final AtomicReference<ClickListener> onClickListener = new AtomicReference<>();
  private final AtomicReference<PauseListener> onPauseListener = new AtomicReference<>();
  private final AtomicReference<ResumeListener> onResumeListener = new AtomicReference<>();
  final AtomicReference<FrameListener> onFrameListener = new AtomicReference<>();
  final AtomicReference<ErrorListener> onErrorListener = new AtomicReference<>();

  public VideoPlayerView(
      final Context context,
      final String videoUrl,
      final int width,
      final int height) {
    super(context);
    this.context = context;
    this.videoUrl = videoUrl;
    this.viewWidth = width;
    this.viewHeight = height;
    this.handler = new Handler(Looper.getMainLooper());
    // Puts both states at IDLE and clears the flags and saved position before any view or player
    // exists.
    this.reset();
  }

  // event listener setters
  public final void setPlayListener(final PlayListener listener) {
    this.onPlayListener.set(listener);
  }

  public final void setCompletionListener(final CompletionListener listener) {
    this.onCompletionListener.set(listener);
  }

  public final void setClickListener(final ClickListener listener) {
    this.onClickListener.set(listener);
  }

  public final void setPauseListener(final PauseListener listener) {
    this.onPauseListener.set(listener);
  }

  public final void setResumeListener(final ResumeListener listener) {
    this.onResumeListener.set(listener);
  }

  /**
   * 再生する
   */
  public final void resume() {
    final ResumeListener rl;
    final PlayListener pl;
    boolean notifyPlay = false;
    boolean notifyResume = false;

    final boolean need_create;
    synchronized (this.lock) {
      // A new view is needed when nothing has been requested yet or the view was dropped. In that
      // case this call only attaches a view. Preparation then resets targetState to PREPARED, so
      // another resume is needed to start playback.
      need_create = this.targetState == STATE_IDLE || this.textureView == null;
      this.targetState = STATE_PLAYING;
    }
    if (need_create) {
      this.attachTextureView();
    } else {
      synchronized (this.lock) {
        // Skipped while the player is missing, in error, idle or still preparing.
        if (this.isPlayerReady()) {
          Surface surface = this.surface;
          MediaPlayer mediaPlayer = this.mediaPlayer;
          mediaPlayer.setSurface(surface);
          boolean isPrepared = this.playState != STATE_PREPARING;
          // needsSeek is set after an error or surface loss. savedPosition then holds the last
          // position that was recorded.
          if (isPrepared && this.needsSeek) {
            this.needsSeek = false;
            mediaPlayer.seekTo(savedPosition);
          }
          mediaPlayer.start();
          // Removes the pause or completion overlay, since live frames are rendering again.
          ViewUtils.detach(this.snapshotView);
          this.snapshotView = null;
          this.playState = STATE_PLAYING;
          // savedPosition is set to zero only on the first start, so a value passed to
          // setSavedPosition before the first play has no effect.
          if (!this.started) {
            // 初回の再生開始時は再生位置を0に戻す。
            this.started = true;
            this.savedPosition = 0;
            notifyPlay = true;
          } else {
            notifyResume = true;
          }
        }
        // The play and resume listeners run while lock is held. Java monitors are reentrant, so a
        // listener calling back into this view on the same thread does not block.
        if (notifyPlay) {
          pl = this.onPlayListener.get();
          if (pl != null) pl.onPlay();
        }
        if (notifyResume) {
          rl = this.onResumeListener.get();
          if (rl != null) {
            rl.onResume(this);
          }
        }
      }
    }
  }

  /**
   * 一時停止する
   */
  public final void pause() {
    final PauseListener pl;
    synchronized (this.lock) {
      // Only a player that is actually playing gets a snapshot and is paused. targetState becomes
      // PAUSED regardless, and the pause listener fires even when nothing was playing.
      if (this.isPlayerReady()) {
        if (this.mediaPlayer.isPlaying()) {
          this.showSnapshot();
          this.mediaPlayer.pause();
          this.playState = STATE_PAUSED;
        }
      }
      this.targetState = STATE_PAUSED;
    }
    pl = this.onPauseListener.get();
    if (pl != null) pl.onPause(this);
  }


  /**
   * 変更する
   *
   * @param on the flag
   */
  public final void setAudible(boolean on) {
    synchronized (lock) {
      this.audible = on;
      // Applies at once when a player exists. Otherwise prepareMediaPlayer applies it to the next
      // player.
      this.applyVolume();
    }
  }


  private void applyVolume() {
    if (this.mediaPlayer != null) {
      // Muting sets both channels to 0.0 instead of pausing, so the position keeps advancing.
      float volume = this.audible ? 1.0f : 0.0f;
      this.mediaPlayer.setVolume(volume, volume);
    }
  }

  /**
   * voice ミュートかミュートで無いか
   *
   * @return 状態
   */
  public final boolean isAudible() {
    synchronized (lock) {
      return this.audible;
    }
  }

  /**
   * Releases the player and surface, and clears the states, flags and saved position. The retry
   * counters, duration and listeners keep their values.
   */
  protected final void reset() {
    synchronized (lock) {
      this.releasePlayer();
      this.playState = STATE_IDLE;
      this.targetState = STATE_IDLE;
      this.started = false;
      this.completed = false;
      this.needsSeek = false;
      this.savedPosition = 0;
    }
  }

  /**
   * Callers hold lock. This adds an ImageView showing the texture view's current frame on top of
   * the existing children. It does nothing when there is no view or getBitmap yields null.
   */
  final void showSnapshot() {
    Bitmap bm;
    if (this.textureView != null) {
      bm = this.textureView.getBitmap();
    } else {
      bm = null;
    }
    if (bm != null) {
      this.snapshotView = new ImageView(context);
      this.snapshotView.setImageBitmap(bm);
      this.addView(snapshotView);
    }
  }

  /**
   * 停止する
   */
  public final void stop() {
    // Releases the player and surface but leaves playState and targetState unchanged, unlike
    // reset.
    synchronized (this.lock) {
      this.releasePlayer();
    }
  }

  /**
   * Callers hold lock. The player is reset before release, in the same order SurfaceListener uses.
   */
  final void releasePlayer() {
    if (this.mediaPlayer != null) {
      this.mediaPlayer.reset();
      this.mediaPlayer.release();
      this.mediaPlayer = null;
    }
    ViewUtils.detach(this.textureView);
    if (this.surface != null) {
      this.surface.release();
      this.surface = null;
    }
  }

  /**
   * これは再生中かどうか、つまりステータスが再生状態であるかどうかを示します。
   *
   * @return isMediaPlaying instance status
   */
  public final boolean isPlaying() {
    synchronized (this.lock) {
      return isPlayingNow();
    }
  }

  // synchronized ブロック内部から、読み出すバリエーション
  final boolean isPlayingNow() {
    // The caller must hold lock. The result is true only when isPlayerReady holds and MediaPlayer
    // itself reports that it is playing.
    return this.mediaPlayer != null && this.isPlayerReady() && this.mediaPlayer.isPlaying();
  }

  public final void attachTextureView() {
    SurfaceListener st = new SurfaceListener(this);
    ClickForwarder cf = new ClickForwarder(this);
    synchronized (lock) {
      // Adds at most one texture view at a time. Once playback has completed, no view is attached
      // again, so resume cannot restart a finished video.
      if (textureView == null && !this.completed) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(st);
        textureView.setClickable(true);
        textureView.setOnClickListener(cf);
        // Sized to the width and height given to the constructor, not to the parent's size.
        this.addView(
            this.textureView,
            new FrameLayout.LayoutParams(this.viewWidth, this.viewHeight));
      }
    }
  }

  /**
   * フレーム更新を続けるかどうか。textureView が無い場合は attachRetries 回まで続ける。
   *
   * @return 更新を続けるかどうか
   */
  final boolean shouldKeepUpdating() {
    synchronized (lock) {
      // Has a side effect: each call made while no view exists uses up one attach retry. With 3
      // left, it returns true three times and then false until PositionTicker sees playback and
      // restores the count.
      return this.textureView != null || this.attachRetries-- > 0;
    }
  }

  /**
   * @return 再生されているかどうか
   */
  public final boolean hasStarted() {
    synchronized (this.lock) {
      return started;
    }
  }

  /**
   * @return 正常終了したかどうか
   */
  public final boolean hasCompleted() {
    synchronized (this.lock) {
      return completed;
    }
  }

  /**
   * 状態的にもmediaPlayerの正常さとしても再生できる状態かどうか。再生できる状態（FYI:isPlayingとは違います）。
   * プレーヤーの準備完了状態で使用する
   *
   * @return player が再生状態であるかどうか。
   */
  private boolean isPlayerReady() {
    // The caller must hold lock. PREPARED, PLAYING, PAUSED and COMPLETED all count as ready once
    // both a player and a surface exist.
    return this.mediaPlayer != null
        && this.surface != null
        && this.playState != STATE_ERROR
        && this.playState != STATE_IDLE
        && this.playState != STATE_PREPARING;
  }

  /**
   * Requires isShown, a screen that is on, and VISIBLE for both the view and its window. Every
   * View ancestor must also be visible with an alpha above 0, and the walk stops at the first
   * parent that is not a View.
   */
  public final boolean isViewVisible() {
    synchronized (lock) {
      if (!this.isShown()) {
        return false;
      }

      // ビューのウィンドウが画面の表示されているかをチェック
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      boolean screenOn = powerManager.isScreenOn();

      if (!screenOn) {
        return false;
      }

      if (this.getVisibility() != VISIBLE) {
        return false;
      }

      if (this.getWindowVisibility() != VISIBLE) {
        return false;
      }

      ViewParent current = this;
      while (current != null) {
        if (current instanceof View) {
          View view = (View) current;
          if (view.getAlpha() <= 0 || view.getVisibility() != View.VISIBLE) {
            return false;
          }
          current = current.getParent();
        } else {
          break;
        }
      }

      return true;
    }
  }

  public final boolean isVisibleEnough() {
    synchronized (lock) {
      // getLocalVisibleRect returns false when no part of the view is visible. The rect is filled
      // in the view's own coordinates.
      if (this.getLocalVisibleRect(visibleRect)) {
        boolean accurate =
            visibleRect.left >= 0
                && visibleRect.right >= 0
                && visibleRect.top >= 0
                && visibleRect.bottom >= 0
                && visibleRect.left < this.viewWidth
                && visibleRect.top < this.viewHeight
                && visibleRect.right - visibleRect.left > 0
                && visibleRect.bottom - visibleRect.top > 0;

        // 表示面積がビューの半分を超えているか
        return accurate && ((visibleRect.right - visibleRect.left) * (visibleRect.bottom - visibleRect.top)
            > this.viewWidth * this.viewHeight / 2);
      }
      return false;
    }
  }

  /**
   * This value is used as a resume point only when needsSeek is set.
   */
  public final void setSavedPosition(int savedPosition) {
    synchronized (lock) {
      this.savedPosition = savedPosition;
    }
  }

  /**
   * 現在の再生位置を取得します。再生終了後は動画の長さを返します。
   *
   * @return ms ミリ秒単位の再生位置
   */
  public final int getCurrentPosition() {
    int pos;
    synchronized (lock) {
      // Completed playback reports the duration even though the player has been released. While
      // playing, each call refreshes savedPosition, which a later seek resumes from. When paused
      // or without a player, it returns the last saved value.
      if (this.completed) {
        return this.duration;
      } else if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
        pos = this.mediaPlayer.getCurrentPosition();
        this.savedPosition = pos;
      } else {
        pos = this.savedPosition;
      }
      return pos;
    }
  }

  /**
   * player を生成し、非同期で準備を開始します。
   */
  void prepareMediaPlayer() {

    // Replaces the mediaPlayer field with a new player and starts asynchronous preparation. It
    // does not start playback. A setup failure sets both states to ERROR and calls the error
    // listener.
    PreparedForwarder pf = new PreparedForwarder(this);
    ErrorForwarder ef = new ErrorForwarder(this);
    InfoForwarder inf = new InfoForwarder(this);
    CompletionForwarder cf = new CompletionForwarder(this);
    SeekForwarder sf = new SeekForwarder(this);
    boolean failed = false;

    synchronized (lock) {
      try {
        mediaPlayer = new MediaPlayer();

        // Volume is applied before anything else, so a muted view gets no sound from the new
        // player.
        applyVolume();
        mediaPlayer.setOnPreparedListener(pf);
        mediaPlayer.setOnInfoListener(inf);
        mediaPlayer.setOnCompletionListener(cf);
        mediaPlayer.setOnSeekCompleteListener(sf);
        mediaPlayer.setOnErrorListener(ef);
        // A bad URL surfaces as IOException or IllegalArgumentException here, and both are handled
        // by the catch blocks below.
        mediaPlayer.setDataSource(videoUrl);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setScreenOnWhilePlaying(true);

        // prepareAsync returns at once. PreparedForwarder or ErrorForwarder moves the state on
        // later.
        mediaPlayer.prepareAsync();
        // we don't set the target state here either, but preserve the
        // target state that was there before.
        playState = STATE_PREPARING;
      } catch (IOException ex) {
        playState = STATE_ERROR;
        targetState = STATE_ERROR;
        failed = true;
      } catch (IllegalArgumentException ex) {
        playState = STATE_ERROR;
        targetState = STATE_ERROR;
        failed = true;
      }
    }
    // The error listener is called after leaving the lock, with MEDIA_ERROR_UNKNOWN and extra 0,
    // because no player error code exists for a setup failure.
    if (failed) {
      ErrorListener el = this.onErrorListener.get();
      if (el != null) el.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  @Override
  public void onWindowVisibilityChanged(final int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // When the window becomes visible again, this re-creates the texture view if surface loss
    // dropped it. Playback still waits for resume.
    if (visibility == VISIBLE) {
      this.attachTextureView();
    }
  }

  @Override
  public void onVisibilityChanged(@NonNull final View changedView, final int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Handles visibility changes of this view or an ancestor the same way.
    if (visibility == VISIBLE) {
      this.attachTextureView();
    }
  }
}
