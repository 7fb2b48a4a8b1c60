/*
 * Contract for a view that hosts a VideoPlayer: it can set one up or take one given, release it,
 * and expose click, post and layout calls.
 */
package jp.co.dorvalio.ma.sdk.widget;

import android.view.View;

import jp.co.dorvalio.ma.sdk.widget.player.VideoPlayer;

public interface VideoPlayerView {

    void init();

    void init(VideoPlayer videoPlayer);

    void releaseVideoPlayer();

    VideoPlayer getVideoPlayer();

    void setOnClickListener(View.OnClickListener listener);

    boolean post(Runnable action);

    void requestLayout();

}
