/*
 * Shows a photo slideshow. onCreate reads an int extra to choose where the photos come from: an
 * album found by identity, favorite photo streams, or sample photos loaded off the UI thread.
 * initKenBurns turns those photos into image URLs for a KenBurnsView and builds a LoopViewPager
 * with one page per URL. The pager's listener passes each selected page to the KenBurnsView and
 * inflates a frame showing that photo's taken date. Both views are looked up in the layout set
 * last, so initKenBurns must run only after setContentView.
 */
package jp.garrator.couples.ui.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.StreamHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.view.KenBurnsView;
import jp.garrator.couples.view.LoopViewPager;

public class KenBurnsActivity extends BaseActivity {

    /**
     * Callers put getId() under KEY_FROM, and getFrom maps that int back to a constant.
     */
    public enum FROM {
        ALBUM(0),
        FAVORITE(1),
        SAMPLE_ALBUM(2);

        private int id;

        private FROM(int i) {
            id = i;
        }

        public int getId() {
            return id;
        }
    }

    public static final String KEY_FROM = "ken_burns_activity_from";

    private LayoutInflater mInflater;

    /**
     * Any value outside 0 to 2 falls back to ALBUM, the same result as a missing extra; for
     * example, 5 gives ALBUM.
     */
    private FROM getFrom(int i) {
        FROM from;
        switch (i) {
            case 0:
                from = FROM.ALBUM;
                break;
            case 1:
                from = FROM.FAVORITE;
                break;
            case 2:
                from = FROM.SAMPLE_ALBUM;
                break;
            default:
                from = FROM.ALBUM;
                break;
        }
        return from;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and every setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Intent i = getIntent();
        FROM from = getFrom(i.getIntExtra(KEY_FROM, 0)); //from album by default

        if (from == FROM.ALBUM) {

            final List<Photo> photos = new ArrayList<Photo>();
            setContentView(R.layout.activity_ken_burns);
            // A missing album_identity extra reads as 0.
            long albumId = i.getLongExtra("album_identity", 0L);
            Album album = Album.findByIdentity(albumId);
            for (Photo photo : album.photos()) {
                photos.add(photo);
            }
            initKenBurns(photos);
        } else if (from == FROM.FAVORITE) {

            final List<Photo> photos = new ArrayList<Photo>();
            setContentView(R.layout.activity_ken_burns);
            // Only favorite streams of PHOTO type whose photo record is still found are kept, so
            // every page has a Photo behind it.
            List<Stream> streamsFav = StreamHelper.getFavoriteStreams(Stream.findAll());
            for (Stream stream : streamsFav) {
                if (stream.getStreamType() == Stream.Type.PHOTO) {
                    Photo photo = Photo.findByIdentity(stream.getIdentity());
                    if (photo != null) photos.add(photo);
                }
            }
            initKenBurns(photos);
        } else if (from == FROM.SAMPLE_ALBUM) {
            // The progress bar layout is shown only while the sample photos load; the later
            // setContentView replaces it.
            setContentView(R.layout.include_progress_bar);
            final ProgressBar progressBar = getPb(R.id.progress_bar);
            progressBar.setVisibility(View.VISIBLE);

            // Loading runs in the background, and the layout swap and view setup go back to the UI
            // thread, because views may only be touched there.
            ThreadHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final List<Photo> photos = Photo.getSamplePhotos(KenBurnsActivity.this);
                    ThreadHelper.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            setContentView(R.layout.activity_ken_burns_for_sample);
                            initKenBurns(photos);
                        }
                    });
                }
            });
        }
    }

    private void initKenBurns(final List<Photo> photos) {
        List<String> urls = new ArrayList<String>();
        for (Photo p : photos) {
            urls.add(p.getImageUrl());
        }
        final KenBurnsView kenBurnsView = (KenBurnsView) findViewById(R.id.ken_burns_view);
        kenBurnsView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        kenBurnsView.setResize(false);
        kenBurnsView.initUrls(urls);
        LoopViewPager.LoopViewPagerListener loopViewPagerListener = new LoopViewPager.LoopViewPagerListener() {

            @Override
            public void onPageScroll(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the animated image in step with the page the user swiped to.
                kenBurnsView.forceSelected(position);
            }

            @Override
            public void onPageScrollChanged(int position) {
            }

            @Override
            public View OnInstantiateItem(int position) {
                // The position indexes photos directly, which holds because the page count comes
                // from urls.size(), one URL per photo.
                View v = mInflater.inflate(R.layout.layout_ken_burns_frame, null);
                Date takenAt = photos.get(position).getTakenAt();
                if (takenAt != null) {
                    // With "yyyy-M-d", month and day have no leading zero, so a single-digit month
                    // gives a one-character string after the split on "-".
                    String[] dateStrAry = new SimpleDateFormat("yyyy-M-d").format(takenAt).split("-");
                    // The year, month and day views are filled only when all three parts exist;
                    // otherwise they keep their layout defaults.
                    if (dateStrAry.length >= 3) {
                        TextView year = getTv(v, R.id.ken_burns_frame_year);
                        year.setText(dateStrAry[0]);
                        TextView month = getTv(v, R.id.ken_burns_frame_month);
                        month.setText(dateStrAry[1]);
                        TextView day = getTv(v, R.id.ken_burns_frame_day);
                        day.setText(dateStrAry[2]);
                    }
                }

                return v;
            }
        };
        // The page count equals the number of URLs given to the KenBurnsView, so page positions
        // and image indexes match.
        LoopViewPager loopViewPager = new LoopViewPager(this, urls.size(), loopViewPagerListener);
        FrameLayout viewPagerFrame = (FrameLayout) findViewById(R.id.view_pager_frame);
        viewPagerFrame.addView(loopViewPager);
        // The pager is attached before the animation starts, so the view can refer to it from the
        // first frame.
        kenBurnsView.setPager(loopViewPager);
        kenBurnsView.startKenBurnsAnimation();
    }

    @Override
    protected String getGAScreenName() {
        return "スライドショー";
    }
}
