/*
 * Plays an article's movie in a VideoView, reports how much of it was watched, and offers a share
 * dialog that sends the article's link to several targets. The Article comes in as a Parcelable
 * extra and is read in an AsyncTask; playback starts once it arrives. Each onPause sends a
 * PLAY_MOVIE action with a watched percentage, saves the position and stops playback, so onResume
 * has to reload the URI and seek back. When the video ends, the flag is set and the screen
 * finishes, which runs onPause and reports 100.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.ShareListDialog;
import jp.garrator.couples.helper.ClipboardHelper;
import jp.garrator.couples.helper.ShareHelper;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.request.ArticleRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.calendar.EventCreateActivity;
import jp.garrator.couples.ui.note.CreatePostActivity;
import jp.garrator.couples.ui.talk.TalkActivity;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.ShareListView;

/**
 * ArticleAd Video Activity
 *
 */
public class ArticleAdVideoActivity extends BaseActivity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        ShareListView.SharableItemClickListener {

    /**
     * Extra key that createIntent writes the Article under and onCreate reads it back from.
     */
    private static final String KEY_BUNDLE_ARTICLE = "KEY_BUNDLE_ARTICLE";

    /**
     * Stays null until the background read delivers an article; onResume and onPause skip all
     * video work while it is null.
     */
    private Article mArticle;

    private VideoView mVideoView;

    private ProgressBar mProgressBar;

    private ShareListDialog mShareListDialog;

    /**
     * Position in milliseconds saved in onPause and passed to seekTo in playMovie, so a resumed
     * screen continues where it stopped; it is 0 on first play.
     */
    private int mVideoCurrentPosition;

    /**
     * Set only by onCompletion and cleared by playMovie; it lets onPause report a full 100 after
     * playback has ended instead of computing from the position.
     */
    private boolean mIsVideoCompleted;

    /**
     * The article travels as a Parcelable extra; if it is missing, onCreate closes the screen.
     */
    public static Intent createIntent(Context context, Article article) {
        Intent intent = new Intent(context, ArticleAdVideoActivity.class);
        intent.putExtra(KEY_BUNDLE_ARTICLE, article);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_video);

        setEmptyTitle();

        // 動画を準備
        mVideoView = (VideoView) findViewById(R.id.activity_date_articlead_video);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mProgressBar = getPb(R.id.activity_date_articlead_video_progress_bar);
        // Stays visible until onPrepared reports the media is ready.
        mProgressBar.setVisibility(View.VISIBLE);

        // The extra is read off the main thread, and onPostExecute runs back on the main thread,
        // where the article is stored and played; a null article closes the screen.
        new AsyncTask<Void, Void, Article>() {

            @Override
            protected Article doInBackground(Void... params) {
                return getIntent().getParcelableExtra(KEY_BUNDLE_ARTICLE);
            }

            @Override
            protected void onPostExecute(Article article) {
                super.onPostExecute(article);
                if (article != null) {
                    mArticle = article;
                    playMovie();
                } else {
                    finish();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.date_video_bar, menu);
        MenuItem item = menu.findItem(R.id.date_video_bar_item);
        // The share item uses a custom action view, so its click is wired here to open the share
        // dialog.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareListDialog();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; date_detail_bar_item opens the same share dialog as the action
        // view.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.date_detail_bar_item:
                showShareListDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first start the AsyncTask has not delivered yet, so mArticle is null here and
        // playback begins from onPostExecute; on later resumes onPause has stopped the player, so
        // the video is reloaded and sought.
        if (mArticle != null) {
            if (!mVideoView.isPlaying()) {
                playMovie();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mArticle != null) {
            List<Long> impArticlesIds = new ArrayList<>();
            impArticlesIds.add(mArticle.getArticleId());
            int duration;
            // The value is a percentage from 0 to 100, not a time.
            if (mIsVideoCompleted) {
                duration = 100;
            } else {
                // Example: at 30000 ms of a 120000 ms video, progress is 0.25 and duration becomes
                // 25; the int cast truncates, so 99.9 percent reports 99.
                float videoPosition = (float) mVideoView.getCurrentPosition();
                float videoAll = (float) mVideoView.getDuration();
                float progress = videoPosition / videoAll;
                duration = (int) (100 * progress);
            }
            LogUtils.LOGE("/api/article_actions/create", "duration = " + duration);
            // Sends a PLAY_MOVIE action for this single article id together with the percentage.
            Article.createAction(getApplicationContext(),
                    ArticleRequest.ArticleActionType.PLAY_MOVIE, null, -1, impArticlesIds,
                    duration);
            // The position has to be read before stopPlayback, which releases the player.
            mVideoCurrentPosition = mVideoView.getCurrentPosition();
            mVideoView.stopPlayback();
        }
    }

    /**
     * Requires mArticle to be set. A new MediaController and the URI are set on every call because
     * onPause stopped playback; the seek uses the saved position, and the completion flag is
     * cleared for the new run.
     */
    private void playMovie() {
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setVideoURI(Uri.parse(mArticle.getMovieUrl()));
        mVideoView.seekTo(mVideoCurrentPosition);
        mVideoView.start();
        mIsVideoCompleted = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // finish() leads to onPause, which sees this flag and reports 100.
        mIsVideoCompleted = true;
        finish();
    }

    /**
     * The dialog and its item list are built on the first call only, so removeItems takes effect
     * only then; the calls here pass none, so every ShareItem is offered. Removing and re-adding
     * the cached fragment shows it again, and commitAllowingStateLoss lets the transaction run
     * even after state has been saved.
     */
    protected void showShareListDialog(ShareItem... removeItems) {
        if (mShareListDialog == null) {
            mShareListDialog = ShareListDialog.newInstance();
            mShareListDialog.setListener(this);

            List<ShareItem> items = new ArrayList<ShareItem>(Arrays.asList(ShareItem
                    .values()));
            for (ShareItem item : removeItems) {
                items.remove(item);
            }
            mShareListDialog.setSharableList(items);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(mShareListDialog);
        ft.add(mShareListDialog, null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onShareItemClick(ShareListView.Sharable sharable) {
        // Repeated taps within the double-click window are ignored.
        if (Utils.isDoubleClickEvent()) {
            return;
        }

        Link link = mArticle.getLink();
        // The share target is looked up by the sharable's drawable resource id.
        ShareItem item = ShareItem.valueOf(sharable.getDrawableResId());
        switch (item) {
            case EVENT:
                Intent eventIntent = EventCreateActivity.createIntent(this,
                        3, new Date().getTime(), link
                                .getIdentity());
                startActivity(eventIntent);
                break;
            case TALK:
                Intent talkIntent = new Intent(this, TalkActivity.class);
                talkIntent.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_ID",
                        link.getIdentity());
                startActivity(talkIntent);
                break;
            case NOTE:
                Intent noteIntent = CreatePostActivity.createIntent(this, link
                        .getIdentity());
                startActivity(noteIntent);
                break;
            case BROWSER:
                ShareHelper.shareBrowser(link.getUrl(), this);
                break;
            case URL:
                String toastMessage = getString(R.string.date_detail_share_toast_url_message);
                ClipboardHelper.copyText(getApplicationContext(), link.getUrl(),
                        toastMessage);
                break;
            case MAIL:
                ShareHelper.shareMail(null, link.getShareText(), this);
                break;
            case TWITTER:
                ShareHelper.shareTwitter(link.getShareTextForTwitter(getApplicationContext()), this);
                break;
            case LINE:
                ShareHelper.shareLine(link.getShareText(), this);
                break;
            case FACEBOOK:
                ShareHelper.shareFacebook(link.getUrl(), this);
                break;
            case OTHERS:
                ShareHelper.shareText(link.getUrl(), this);
                break;
        }
    }

    @Override
    protected String getGAScreenName() {
        // Fixed screen name for this screen.
        return "動画記事の再生画面";
    }
}
