/*
 * Shows a swipeable pager of photos with a header and footer that fade out for full-screen
 * viewing, plus buttons to favorite a photo, open its comments, save it to storage or use it as
 * the chat background. onCreate lets getFrom fill mPhotos from local models according to the
 * launch source, or for notification and image-intent-service launches fetches from the server
 * first. It then builds mImageUrls in the same order as mPhotos and calls initViews to wire the
 * pager and buttons. Later actions index both lists with the pager's current item, so the two must
 * stay aligned. Leaving through back or home calls finishWithSetResultData, which returns the
 * pager position, the list scroll positions and a refresh flag to the caller.
 */
package jp.garrator.couples.ui.album;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.AlbumPhotoDetailPagerAdapter;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.UrlSchemeHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.ChatBackgroundImage;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.history.FavoriteFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.HackedViewPager;

/**
 * Every public entry point needs a From value under KEY_FROM, because getFrom switches on it
 * without a null check and onCreate branches on it.
 */
public class PhotoDetailActivity extends BaseActivity {
    // Intent extra telling where the activity was opened from
    public static final String KEY_FROM = "photo_activity_from";

    // Query URL
    private static final String QUERY_PHOTO_ID = "photo_id";
    private static final int REQUEST_PHOTO_IMAGE_PAGER = 0;
    /**
     * Request code used when opening PhotoCommentActivity; onActivityResult matches on it to
     * reload the current page's comments when that screen returns.
     */
    private static final int REQUEST_PHOTO_COMMENT = 1;

    /**
     * One page per element of mPhotos; its current item is the index used by getCurrentPhoto and
     * by both bitmap-loading tasks.
     */
    private HackedViewPager mPhotoDetailPager;

    // Activity header Layout
    private LinearLayout mActivityTitleLayout;

    // Activity footer Layout
    private RelativeLayout mActivityFooterLayout;

    /**
     * Found only in initViews, so these stay null until a photo list is ready; on notification and
     * image-intent-service launches that happens inside a network callback.
     */
    private ImageButton mPhotoDownload, mPhotoFavorite;
    private View mPhotoCommentLayout;

    /**
     * Shows the comment count of the current photo, or empty text when it has none.
     */
    private TextView mPhotoComment;

    /**
     * Holds one image URL per photo, in the order of mPhotos, so that pager index i gives the URL
     * of mPhotos.get(i).
     */
    private ArrayList<String> mImageUrls;

    /**
     * Read once in onCreate; a partner id above 0 makes the chat background action ask whether to
     * change the partner's background as well.
     */
    private Myself mMyself;

    /**
     * Made visible while a full-size bitmap loads for saving or for the chat background, and
     * hidden again in each completion path.
     */
    private ProgressBar mProgressBar;

    // Each item of pager
    private List<Photo> mPhotos;

    // ViewPager position
    private int mPosition = 0;

    // ListView position
    private int mListPosition = 0;

    // ListView y position
    private int mListYPosition = 0;

    // Whether the album list should be refreshed
    private boolean shouldAlbumRefresh = false;

    // Whether the photo is shown in full screen mode
    private boolean isFullScreen = false;

    /**
     * Built in initViews around mPhotos; the show and hide callbacks call notifyDataSetChanged on
     * it after their delays so pages can redraw for the new mode.
     */
    private AlbumPhotoDetailPagerAdapter mAlbumPhotoDetailPagerAdapter;

    /**
     * Alpha animators created in initViews, each lasting 300 ms; show fades 0 to 1 and hide fades
     * 1 to 0.
     */
    private ObjectAnimator mTitleShowAnimator, mTitleHideAnimator;
    private ObjectAnimator mFooterShowAnimator, mFooterHideAnimator;

    // Photo id taken from the notification URL
    private long mPhotoId;

    // Intent opened with a URL
    public static Intent createIntent(Context context, String url, From from) {
        Intent intent = new Intent(context, PhotoDetailActivity.class);
        // The URL goes through UrlSchemeHelper and becomes the intent data; getFrom reads the
        // photo_id query parameter from this data in the NOTIFICATION case.
        intent.setData(Uri.parse(UrlSchemeHelper.buildUrlScheme(url)));
        intent.putExtra(KEY_FROM, from);
        return intent;
    }

    // Intent opened with a list of photo ids
    public static Intent createIntent(Context context, long[] ids, int position, From from) {
        // The ids array is read only in the HISTORY case of getFrom, where each id is looked up
        // locally in order and position picks the starting page.
        Intent intent = new Intent(context, PhotoDetailActivity.class);
        intent.putExtra("jp.garrator.couples.IMAGES", ids);
        intent.putExtra("jp.garrator.couples.IMAGE_POSITION", position);
        intent.putExtra(KEY_FROM, from);
        return intent;
    }

    /**
     * Intent opened with pager and list positions
     */
    public static Intent createIntent(
            Context context, int position, int firstPosition, int listYPosition, From from) {

        // No photo source goes in here, so getFrom builds the list from local models for the
        // source given; the ALBUM case reads an album_identity extra that this method does not
        // set.
        Intent intent = new Intent(context, PhotoDetailActivity.class);
        intent.putExtra("jp.garrator.couples.IMAGE_POSITION", position);
        intent.putExtra("jp.garrator.couples.IMAGE_LIST_POSITION", firstPosition);
        intent.putExtra("jp.garrator.couples.IMAGE_LIST_Y_POSITION", listYPosition);
        intent.putExtra(KEY_FROM, from);
        return intent;
    }

    /**
     * Launch source, sent as a Serializable extra; it selects both the list-building case in
     * getFrom and the loading path in onCreate.
     */
    public enum From {
        ALBUM,
        FAVORITE_PHOTO,
        ALL_PHOTO,
        HISTORY,
        NOTIFICATION,
        IMAGE_INTENT_SERVICE
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);


        // Initialize values
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // getFrom has to run before the null check below so mPhotos is filled from the intent; the
        // check then supplies an empty list for sources with no case in getFrom and for an album
        // launch without an album id.
        getFrom(getIntent());
        mPhotoDetailPager = (HackedViewPager) findViewById(R.id.photo_detail_fragment_pager);
        mActivityTitleLayout = (LinearLayout) findViewById(R.id.activity_title_layout);
        mActivityFooterLayout = (RelativeLayout) findViewById(R.id.photo_detail_footer_layout);
        mProgressBar = getPb(R.id.progress_bar);
        mImageUrls = new ArrayList<>();
        if (mPhotos == null) mPhotos = new ArrayList<>();
        mMyself = Myself.find();

        // Sources other than NOTIFICATION and IMAGE_INTENT_SERVICE already have their photos
        // locally, so only these two wait for a network response before initViews runs.
        From from = (From) getIntent().getSerializableExtra(KEY_FROM);
        // Get picture data from push notification or image intent service
        if (from == From.NOTIFICATION) {
            // In the NOTIFICATION case getFrom adds the result of a local lookup, so this element
            // is null when the photo is not stored locally, and that null triggers the server
            // fetch.
            Photo photo = mPhotos.get(0);
            if (photo == null) {
                // The response list itself is not used; the photo is read back with findByIdentity
                // after the fetch, and a null result is treated as a deleted item: a toast is
                // shown and the activity closes.
                Photo.fetchPhotoFromServer(mPhotoId, getApplicationContext(), new RequestListener.SuccessListener<List<Photo>>() {
                    @Override
                    public void onResponse(List<Photo> response) {
                        Photo p = Photo.findByIdentity(mPhotoId);
                        if (p == null) {
                            ToastHelper.shortMessage(getApplicationContext(), R.string.toast_notification_deleted_item);
                            finish();
                        } else {
                            // A new list replaces the one holding the null placeholder, so index 0
                            // of mPhotos and of mImageUrls refer to the same photo.
                            mPhotos = new ArrayList<>();
                            mPhotos.add(p);
                            mImageUrls.add(p.getImageUrl());
                            initViews();
                        }
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        // A failed fetch closes the activity without a message.
                        finish();
                    }
                });
            } else {
                mImageUrls.add(photo.getImageUrl());
                initViews();
            }
        } else if (from == From.IMAGE_INTENT_SERVICE) {
            Photo.getList(this, new Date(), new Date(0), 1, new RequestListener.SuccessListener<List<Photo>>() {
                @Override
                public void onResponse(List<Photo> response) {
                    // mPhotos takes the whole response, but only the first photo's URL is added,
                    // and get(0) needs the response to hold at least one photo.
                    mPhotos = response;
                    mImageUrls.add(response.get(0).getImageUrl());
                    initViews();
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    ToastHelper.shortMessage(PhotoDetailActivity.this, R.string.photo_detail_error_massage);
                    finish();

                }
            });
        } else {
            // For local sources a null entry, such as a HISTORY id with no local photo, makes
            // getImageUrl throw NullPointerException. The catch shows a toast, logs the exception
            // with the source name, and leaves through onBackPressed, which sets the result and
            // finishes; return skips initViews.
            for (Photo photo : mPhotos) {
                try {
                    mImageUrls.add(photo.getImageUrl());
                }  catch (NullPointerException e) {
                    ToastHelper.shortMessage(this, R.string.photo_detail_error_massage);
                    Crashlytics.setString("From", from.name());
                    Crashlytics.logException(e);
                    onBackPressed();
                    return;
                }
            }
            initViews();
        }
    }

    /**
     * Copies the three position extras, each defaulting to 0, then fills mPhotos for the launch
     * source: an album's photos, favorite photos found through streams, all photos, photos looked
     * up from passed ids, or the one photo named in the notification URL.
     */
    private void getFrom(Intent intent) {
        mPosition = intent.getIntExtra("jp.garrator.couples.IMAGE_POSITION", 0);
        mListPosition = intent.getIntExtra("jp.garrator.couples.IMAGE_LIST_POSITION", 0);
        mListYPosition = intent.getIntExtra("jp.garrator.couples.IMAGE_LIST_Y_POSITION", 0);
        From from = (From) getIntent().getSerializableExtra(KEY_FROM);
        switch (from) {
            case ALBUM:
                long album_id = intent.getLongExtra("album_identity", 0);
                // An album id of 0 or a missing extra leaves mPhotos unset, and onCreate replaces
                // it with an empty list.
                if (album_id > 0) {
                    Album album = Album.findByIdentity(album_id);
                    mPhotos = album.photos();
                }
                break;
            case FAVORITE_PHOTO:
                List<Photo> fPhoto = new ArrayList<>();
                List<Stream> streams = Stream.findAll();

                // Favorites keep the order of Stream.findAll and include only photo-type streams
                // whose photo exists locally and is marked favorite.
                for (Stream stream : streams) {
                    if (stream.getStreamType() == Stream.Type.PHOTO) {
                        Photo photo = Photo.findByIdentity(stream.getIdentity());

                        if (photo == null) {
                            continue;
                        }

                        if (photo.isFavorite()) {
                            fPhoto.add(photo);
                        }
                    }
                }
                mPhotos = fPhoto;
                break;
            case ALL_PHOTO:
                mPhotos = Photo.findPhotos();
                break;
            case HISTORY :
                mPhotos = new ArrayList<>();
                long[] photo_ids = intent.getLongArrayExtra("jp.garrator.couples.IMAGES");
                // Ids keep their order, so the position extra indexes both the array and the list;
                // lookups that find nothing are added as null entries and are handled in onCreate.
                for (long photo_id : photo_ids) {
                    Photo photo = Photo.findByIdentity(photo_id);
                    mPhotos.add(photo);
                }
                break;
            case NOTIFICATION :
                mPhotos = new ArrayList<>();
                Uri uri = intent.getData();
                // Without data the list stays empty and mPhotoId stays 0.
                if (uri != null) {
                    String photoIdStr = uri.getQueryParameter(QUERY_PHOTO_ID);
                    // Long.valueOf throws NumberFormatException when the parameter is missing or
                    // not a number.
                    mPhotoId = Long.valueOf(photoIdStr);
                    Photo photo = Photo.findByIdentity(mPhotoId);
                    mPhotos.add(photo);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PHOTO_COMMENT:
                // Current page
                PhotoDetailFragment photoDetailFragment = (PhotoDetailFragment) mPhotoDetailPager.getAdapter()
                        .instantiateItem(mPhotoDetailPager, mPhotoDetailPager.getCurrentItem());
                if (photoDetailFragment != null) {
                    photoDetailFragment.refreshComments();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Needs mPhotos and mImageUrls to be filled, because the last three calls read getCurrentPhoto
     * right away; it also resets the full-screen flag for a fresh layout.
     */
    private void initViews() {
        isFullScreen = false;

        // show view animation
        mTitleShowAnimator = ObjectAnimator.ofFloat(mActivityTitleLayout, "alpha",
                new float[]{0f, 1f});
        mFooterShowAnimator = ObjectAnimator.ofFloat(mActivityFooterLayout, "alpha",
                new float[]{0f, 1f});
        mTitleShowAnimator.setDuration(300);
        mFooterShowAnimator.setDuration(300);


        // hide view animation
        mTitleHideAnimator = ObjectAnimator.ofFloat(mActivityTitleLayout, "alpha",
                new float[]{1f, 0f});
        mFooterHideAnimator = ObjectAnimator.ofFloat(mActivityFooterLayout, "alpha",
                new float[]{1f, 0f});
        mTitleHideAnimator.setDuration(300);
        mFooterHideAnimator.setDuration(300);

        // ViewPager
        mAlbumPhotoDetailPagerAdapter =
                new AlbumPhotoDetailPagerAdapter(
                        getSupportFragmentManager(),
                        mPhotos,
                        new PhotoDetailFragment.PhotoDetailImageClickListener() {
                            @Override
                            public void show() {
                                // The layouts are made VISIBLE before the fade-in starts so the
                                // alpha change can be seen. The delayed step runs at 500 ms, after
                                // the 300 ms fade has ended, and restores the home arrow and
                                // redraws the pages.
                                isFullScreen = false;

                                mActivityTitleLayout.setVisibility(View.VISIBLE);
                                mActivityFooterLayout.setVisibility(View.VISIBLE);

                                mTitleShowAnimator.start();
                                mFooterShowAnimator.start();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActionBar().setDisplayHomeAsUpEnabled(true);
                                        mAlbumPhotoDetailPagerAdapter.notifyDataSetChanged();
                                    }
                                }, 500);
                            }

                            @Override
                            public void hide() {
                                // The flag changes at once, but the views turn INVISIBLE only
                                // after 300 ms, when the fade has ended; onPageSelected relies on
                                // that INVISIBLE state to detect full-screen mode.
                                isFullScreen = true;

                                mTitleHideAnimator.start();
                                mFooterHideAnimator.start();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActionBar().setDisplayHomeAsUpEnabled(false);
                                        mActivityTitleLayout.setVisibility(View.INVISIBLE);
                                        mActivityFooterLayout.setVisibility(View.INVISIBLE);
                                        mAlbumPhotoDetailPagerAdapter.notifyDataSetChanged();
                                    }
                                }, 300);
                            }

                            @Override
                            public boolean isFullScreen() {
                                // Pages read the current mode through this callback instead of
                                // keeping their own copy.
                                return isFullScreen;
                            }
                        },
                        new PhotoDetailFragment.PhotoDetailRefreshListener() {
                            @Override
                            public void refresh() {
                                // A page refresh redraws the header label and the comment count;
                                // the separate count listener below redraws only the count.
                                setLabel();
                                refreshCommentCount();
                            }
                        },
                        new PhotoDetailFragment.PhotoDetailCommentCountRefreshListener() {
                            @Override
                            public void refresh() {
                                refreshCommentCount();
                            }
                        });

        // ViewPager Initialize
        mPhotoDetailPager.setAdapter(mAlbumPhotoDetailPagerAdapter);
        // The starting page is set before the page-change listener is attached, so it does not
        // fire for the first page; the footer and label for that page are drawn at the end of
        // initViews instead.
        mPhotoDetailPager.setCurrentItem(mPosition);
        mPhotoDetailPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Full-screen mode is worked out again from visibility: it is true only when both
                // layouts are INVISIBLE, which is the case once the delayed step of hide has run.
                // A swipe within 300 ms of hide starting still finds them VISIBLE, so the flag
                // reads false.
                isFullScreen = false;
                if (mActivityTitleLayout != null && mActivityFooterLayout != null) {
                    if (mActivityTitleLayout.getVisibility() ==  View.INVISIBLE
                            && mActivityFooterLayout.getVisibility() ==  View.INVISIBLE) {
                        isFullScreen = true;
                    }
                }
                // Footer and header are redrawn for the photo now shown.
                refreshFavoriteView();
                refreshCommentCount();
                setLabel();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mPhotoDownload = (ImageButton) findViewById(R.id.photo_detail_download);
        mPhotoFavorite = (ImageButton) findViewById(R.id.photo_detail_favorite);
        mPhotoComment = (TextView) findViewById(R.id.photo_detail_comment_number);
        mPhotoCommentLayout = getV(R.id.photo_detail_comment);

        // Each call makes a new listener, so each button keeps its own animator and move-tracking
        // state.
        mPhotoDownload.setOnTouchListener(getOnTouchListener());
        mPhotoFavorite.setOnTouchListener(getOnTouchListener());
        mPhotoCommentLayout.setOnTouchListener(getOnTouchListener());

        // Download image
        mPhotoDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });

        // Favorite image
        mPhotoFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current favorite state is passed in, and favorite turns it the other way.
                favorite(getCurrentPhoto().isFavorite());
            }
        });

        // Add or display image comments
        mPhotoCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoDetailActivity.this, PhotoCommentActivity.class);
                // The comment screen gets the current photo's identity and pager position, and
                // onActivityResult refreshes that page when it comes back.
                intent.putExtra("photo_identity", getCurrentPhoto().getIdentity());
                intent.putExtra("jp.garrator.couples.IMAGE_POSITION", mPhotoDetailPager.getCurrentItem());
                startActivityForResult(intent, REQUEST_PHOTO_COMMENT);
            }
        });

        refreshFavoriteView();
        refreshCommentCount();
        setLabel();
    }

    /**
     * Needs an element of mPhotos at the pager's current index; the adapter was built on the same
     * list reference.
     */
    private Photo getCurrentPhoto() {
        return mPhotos.get(mPhotoDetailPager.getCurrentItem());
    }

    private void refreshFavoriteView() {
        // The active or normal icon follows the favorite flag stored on the current list element.
        if (getCurrentPhoto().isFavorite()) {
            mPhotoFavorite.setImageDrawable(getResources().getDrawable(R.drawable.icon_favorite_active));
        } else {
            mPhotoFavorite.setImageDrawable(getResources().getDrawable(R.drawable.icon_favorite_normal));
        }
    }

    private void refreshCommentCount() {
        // The photo is read back through findByIdentity by identity instead of using the list
        // element, and its count is shown only when hasComment is true.
        Photo photo = Photo.findByIdentity(getCurrentPhoto().getIdentity());
        if (photo.hasComment()) {
            mPhotoComment.setText(String.valueOf(photo.getCount()));
        } else {
            mPhotoComment.setText("");
        }
    }

    /**
     * A second tap caught by Utils.isDoubleClickEvent is dropped. The local flag is changed and
     * saved before the request is sent, and the network callbacks only show toasts, so a failed
     * request leaves the local change in place with no message.
     */
    private void favorite(boolean isFavorite) {
        if (Utils.isDoubleClickEvent()) {
            return;
        }

        if (isFavorite) {
            getCurrentPhoto().setFavorite(false);
            getCurrentPhoto().save();
            PhotoRequest.getInstance(this).favorite_destroy(getCurrentPhoto().getIdentity(), new RequestListener.SuccessListener() {
                @Override
                public void onResponse(Object response) {
                    ToastHelper.shortMessage(PhotoDetailActivity.this,
                            getString(R.string.deleted_from_favorites));
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                }
            });
        } else {
            getCurrentPhoto().setFavorite(true);
            getCurrentPhoto().save();
            // Converts milliseconds to whole seconds with integer division; for example 12,345,678
            // ms becomes 12,345.
            long now = System.currentTimeMillis() / 1000;
            PhotoRequest.getInstance(this).favorite_create(
                    getCurrentPhoto().getIdentity(), 1000, now, 0, new RequestListener.SuccessListener<List<Photo>>() {
                        @Override
                        public void onResponse(List<Photo> photos) {
                            ToastHelper.shortMessage(PhotoDetailActivity.this,
                                    getString(R.string.added_to_favorites));
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                        }
                    }
            );
        }
        // Runs right after the local save, without waiting for the server, so the icon and the
        // broadcast reflect the new flag at once.
        refreshFavoriteView();
        intentFavoriteChange();
    }

    /**
     * The title is the photo's taken-at date formatted by DateUtils.getYearMonthDay; the subtitle
     * is the album title, or the unset string when the photo has no album.
     */
    private void setLabel() {
        Photo photo = getCurrentPhoto();
        if (photo.getAlbum() != null) {
            Album album = photo.getAlbum();
            String date = DateUtils.getYearMonthDay(photo.getTakenAt().getTime());

            ((TextView) findViewById(R.id.activity_image_title)).setText(date);
            ((TextView) findViewById(R.id.activity_image_sub_title)).setText(album.getTitle());
        } else {
            String date = DateUtils.getYearMonthDay(photo.getTakenAt().getTime());

            ((TextView) findViewById(R.id.activity_image_title)).setText(date);
            ((TextView) findViewById(R.id.activity_image_sub_title)).setText(getString(R.string.unset));
        }
    }

    /**
     * Broadcast a favorite change
     */
    private void intentFavoriteChange() {
        // Lets FavoriteFragment learn that a favorite flag changed through the broadcast intent it
        // builds.
        sendBroadcast(FavoriteFragment.createIntent());
    }

    /**
     * Returns the pager position and the list positions passed in at launch so the caller can
     * restore its scroll; the refresh flag is true only after setAlbumShouldRefresh has been
     * called.
     */
    public void finishWithSetResultData() {
        Intent data = new Intent();
        data.putExtra("jp.garrator.couples.IMAGE_POSITION", mPhotoDetailPager.getCurrentItem());
        data.putExtra("jp.garrator.couples.IMAGE_SHOULD_ALBUM_REFRESH", shouldAlbumRefresh);
        data.putExtra("jp.garrator.couples.IMAGE_LIST_POSITION", mListPosition);
        data.putExtra("jp.garrator.couples.IMAGE_LIST_Y_POSITION", mListYPosition);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always ends with RESULT_OK and the position data instead of the default finish.
        finishWithSetResultData();
    }

    public void setAlbumShouldRefresh() {
        // Marks the result so the caller is told to reload the album, and redraws the header label
        // for the current photo.
        shouldAlbumRefresh = true;
        setLabel();
    }

    /**
     * On press the view grows to 1.2 times its size over 200 ms. On release without movement it
     * pulses 1.1, 1.0, 1.1, 1.0 over 300 ms, and after movement or a cancel it returns to 1.0 over
     * 100 ms.
     */
    private View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {
            // Each event cancels the running scale and plays the next in a new set.
            AnimatorSet scaleAnimation = new AnimatorSet();
            boolean isMove = false;
            float eventX = 0, eventY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    isMove = false;
                    // The press point is stored so later move events can measure the distance from
                    // it.
                    eventX = Math.abs(event.getX());
                    eventY = Math.abs(event.getY());

                    // The running animation is cancelled before a new set starts, so two sets
                    // never animate the same scale properties together.
                    scaleAnimation.cancel();
                    scaleAnimation = new AnimatorSet();
                    scaleAnimation.playTogether(
                            ObjectAnimator.ofFloat(v, "scaleX", new float[]{1.2f}),
                            ObjectAnimator.ofFloat(v, "scaleY", new float[]{1.2f})
                    );
                    scaleAnimation.setDuration(200).start();
                } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    float move_eventX = Math.abs(event.getX());
                    float move_eventY = Math.abs(event.getY());

                    float movedX = Math.abs(eventX - move_eventX);
                    float movedY = Math.abs(eventY - move_eventY);

                    // Both axes must move more than 20 px; a drag of 30 px across and 5 px down
                    // does not count as movement.
                    if (movedX > 20 && movedY > 20) isMove = true;

                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    scaleAnimation.cancel();
                    scaleAnimation = new AnimatorSet();

                    if (!isMove) {
                        scaleAnimation.playTogether(
                                ObjectAnimator.ofFloat(v, "scaleX", new float[]{1.1f, 1.0f, 1.1f, 1.0f}),
                                ObjectAnimator.ofFloat(v, "scaleY", new float[]{1.1f, 1.0f, 1.1f, 1.0f})
                        );
                        scaleAnimation.setDuration(300).start();
                    } else {
                        scaleAnimation.playTogether(
                                ObjectAnimator.ofFloat(v, "scaleX", new float[]{1.0f}),
                                ObjectAnimator.ofFloat(v, "scaleY", new float[]{1.0f})
                        );
                        scaleAnimation.setDuration(100).start();
                    }
                } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                    scaleAnimation.cancel();
                    scaleAnimation = new AnimatorSet();
                    scaleAnimation.playTogether(
                            ObjectAnimator.ofFloat(v, "scaleX", new float[]{1.0f}),
                            ObjectAnimator.ofFloat(v, "scaleY", new float[]{1.0f})
                    );
                    scaleAnimation.setDuration(100).start();
                }
                // Returning false leaves the event unconsumed, so the click listeners set in
                // initViews still fire.
                return false;
            }
        };
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Sets the result and finishes, then still passes the item to the superclass.
                finishWithSetResultData();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showPhotoDialog() {
        // Nothing is shown when canStorage returns false.
        if (!canStorage()) {
            return;
        }

        // show dialog
        ListDialog listDialogFragment = ListDialog.newInstance(
                getResources().getStringArray(R.array.show_download_list));
        listDialogFragment.setListener(new ListDialog.ListDialogListener() {
            @Override
            public void returnContent(String content) {
            }

            @Override
            public void returnPosition(int witch) {
                // Positions follow the order of R.array.show_download_list: 0 saves the image and
                // 1 sets it as chat background; any other position does nothing.
                switch (witch) {
                    case 0:
                        photoDownload();
                        break;
                    case 1:
                        showChatBackgroundDialog();
                        break;
                    default:
                        break;
                }
            }
        });
        listDialogFragment.show(getSupportFragmentManager(), "list_dialog");
    }

    private void photoDownload() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Glide's get() blocks until the bitmap is loaded, so it runs on the thread-pool executor.
        // A failure leaves the bitmap null, nothing is saved, and the progress bar is still
        // hidden.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                try {
                    // The URL is picked by the pager index read on the background thread when the
                    // task runs.
                    bitmap = Glide.with(PhotoDetailActivity.this)
                            .load(mImageUrls.get(mPhotoDetailPager.getCurrentItem()))
                            .asBitmap()
                            .into(-1, -1)
                            .get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);
                if (bmp !=  null) {
                    // ImageHelper supplies the storage path and derives the file name from it
                    // before the bitmap is saved.
                    String path = ImageHelper.getImagePath(PhotoDetailActivity.this);
                    String title = ImageHelper.getImageName(path);
                    ImageHelper.saveBitmapImage(PhotoDetailActivity.this, bmp, path, title);
                }
                mProgressBar.setVisibility(View.GONE);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showChatBackgroundDialog() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Loads the full-size bitmap the same way as photoDownload, then applies it as the chat
        // background.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                try {
                    bitmap = Glide.with(PhotoDetailActivity.this)
                            .load(mImageUrls.get(mPhotoDetailPager.getCurrentItem()))
                            .asBitmap()
                            .into(-1, -1)
                            .get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap bmp) {
                super.onPostExecute(bmp);
                if (bmp !=  null) {
                    // With a partner set, a dialog asks whether to change the partner's background
                    // too. Both answers apply the image, differing only in withPartner; without a
                    // partner it is applied for the user alone.
                    if (mMyself != null && mMyself.getPartnerId() > 0) {
                        TextAlertDialog dialog = TextAlertDialog.newInstance(
                                getString(R.string.chat_backgroundimage_partner_change_message),
                                "",
                                0,
                                getString(R.string.yes_label),
                                getString(R.string.no_label)
                        );
                        dialog.setListener(new TextAlertDialog.TextDialogListener() {
                            @Override
                            public void onTextPositiveButtonClicked(int type) {
                                updateTopImageWithData(bmp, true);
                            }

                            @Override
                            public void onTextNegativeButtonClicked(int type) {
                                updateTopImageWithData(bmp, false);
                            }
                        });
                        dialog.show(getSupportFragmentManager(), TextAlertDialog.class.getSimpleName());
                    } else {
                        updateTopImageWithData(bmp, false);
                    }
                }
                // Hidden as soon as the dialog opens or the update starts; updateTopImageWithData
                // hides it again in its own callbacks.
                mProgressBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateTopImageWithData(Bitmap bitmap, boolean withPartner) {
        // Both callbacks hide the progress bar and show a toast, one for a changed background and
        // one for a failed change.
        ChatBackgroundImage.updateBackgroundImageWithBitmap(
                this,
                bitmap,
                withPartner,
                new RequestListener.SuccessListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mProgressBar.setVisibility(View.GONE);
                        ToastHelper.shortMessage(PhotoDetailActivity.this, R.string.changed_chat_background_image);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        mProgressBar.setVisibility(View.GONE);
                        ToastHelper.shortMessage(PhotoDetailActivity.this, R.string.failed_chang_chat_background_image);
                    }
                });
    }
}
