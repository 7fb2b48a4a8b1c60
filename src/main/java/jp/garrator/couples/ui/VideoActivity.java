/*
 * Plays a video from the URI passed to createIntent in a VideoView with media controls. A progress
 * bar shows until the player reports it is prepared, and the back button closes the screen.
 */
package jp.garrator.couples.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import jp.garrator.couples.R;

public class VideoActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, View.OnClickListener {
    private static final String ARGS_URI = "ARGS_URI";

    private ProgressBar mProgressBar;

    public static Intent createIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(ARGS_URI, uri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video);

        Uri uri = getIntent().getParcelableExtra(ARGS_URI);

        View button = findViewById(R.id.activity_video_back_button);
        mProgressBar = (ProgressBar) findViewById(R.id.activity_video_progress_bar);
        final VideoView videoView = (VideoView) findViewById(R.id.activity_video_video_view);

        videoView.setOnPreparedListener(this);
        button.setOnClickListener(this);
        mProgressBar.setVisibility(View.VISIBLE);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(uri);
        // Called before preparation. VideoView holds the start request and begins playback once
        // the media is ready.
        videoView.start();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the back button is registered with this listener, so other ids are ignored.
            case R.id.activity_video_back_button:
                finish();
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mProgressBar.setVisibility(View.GONE);
    }
}
