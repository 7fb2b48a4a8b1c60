/*
 * Shows a read-only sample album as a list: a header with a cover image, a blurred backdrop, a
 * title, a date and a photo count, followed by tiles of the sample photos held in a
 * TilePhotoAdapter. The photos are loaded off the UI thread in onCreate and handed to the adapter
 * on the UI thread. The list, header and tutorial overlay are wired up in onActivityCreated. An
 * overlay pointing to the slide show stays up until the tutorial is marked finished, which happens
 * when the slide show is started. Deleting only records a preference flag and finishes the host
 * activity with RESULT_OK.
 */
package jp.garrator.couples.ui.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.TilePhotoAdapter;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.view.RoundedImageView;
import jp.wasabeef.glide.transformations.BlurTransformation;

public class SampleAlbumFragment extends BaseListFragment implements ListDialog.ListDialogListener {

    /**
     * Filled once with the sample photos and attached to the list in onActivityCreated, so photos
     * reach the list through notifyDataSetChanged whichever happens first.
     */
    private TilePhotoAdapter mPhotoAdapter;
    private ListView mPhotoListView;
    private View header;

    private TextView albumTitle;
    private RoundedImageView albumImage;
    /**
     * Tutorial overlay inside the fragment layout; tutorialShow, the scroll listener and the
     * slide-show button all set its visibility.
     */
    private RelativeLayout mSlideShowTutorialLayout;

    public static SampleAlbumFragment newInstance() {
        return new SampleAlbumFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setTitle(" ");

        mPhotoAdapter = new TilePhotoAdapter(getFragmentActivity(), 0);
        // Sample photos are fetched on a background thread, and the adapter is only changed inside
        // the runOnUi callback because adapter changes must happen on the UI thread.
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Photo> photos = Photo.getSamplePhotos(getFragmentActivity());
                ThreadHelper.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        mPhotoAdapter.addAll(photos);
                        mPhotoAdapter.notifyDataSetChanged();
                        tutorialShow();
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sample_album, container, false);
    }

    /**
     * Fills the inflated album header and returns the same view. The cover and the backdrop both
     * use the first sample photo, so the sample list must hold at least one photo or get(0)
     * throws.
     */
    private View makeHeader(View header) {
        Context context = getFragmentActivity();
        albumImage = (RoundedImageView) header.findViewById(R.id.header_detail_album_img);
        ImageView background = (ImageView) header.findViewById(R.id.header_detail_album_background);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 4;

        List<Photo> photos = Photo.getSamplePhotos(context);
        Glide.with(context).load(photos.get(0).getImageUrl()).into(albumImage);
        Glide.with(context).load(photos.get(0).getImageUrl())
                .bitmapTransform(new BlurTransformation(getFragmentActivity()))
                .into(background);

        albumTitle = getTv(header, R.id.header_detail_album_title);
        albumTitle.setText(getString(R.string.sample_album));

        // The date is the current time, so the header always reads today's date, then " - ", then
        // the sample photo count and its suffix, e.g. the date followed by " - 12" for twelve
        // photos.
        Date createdAt = new Date();
        TextView albumDate = getTv(header, R.id.header_detail_album_date);

        String dateStr = CalendarHelper.getStringFromDate(createdAt,getString(R.string.date_yyyy_m_d_format));
        dateStr = dateStr + " - " + Photo.getSamplePhotos(getActivity()).size() + getString(R.string.photos_count);

        albumDate.setText(dateStr);

        // 再生ボタン
        TextView albumSlideShow = getTv(header, R.id.header_detail_album_slide_show);
        albumSlideShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting the slide show counts as finishing the tutorial, so the overlay is
                // hidden now and the scroll listener stops showing it again.
                TutorialHelper.saveAlbumEyecatchTutorialEnd(getFragmentActivity(),true);
                mSlideShowTutorialLayout.setVisibility(View.GONE);
                Intent intent = new Intent(getFragmentActivity(), KenBurnsActivity.class);
                // Tells KenBurnsActivity that it was opened from the sample album, using the FROM
                // enum id.
                intent.putExtra("ken_burns_activity_from", KenBurnsActivity.FROM.SAMPLE_ALBUM.getId());
                startActivity(intent);
            }
        });

        // アルバム投稿ボタン
        TextView add = getTv(header, R.id.header_detail_album_add);
        // Posting to the sample album is not offered: the button stays visible but is disabled and
        // dimmed to half opacity.
        add.setEnabled(false);
        add.setAlpha(0.5f);

        // アルバム削除ボタン
        getIBtn(header, R.id.header_detail_album_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAlbum();
            }
        });

        return header;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        mPhotoListView = getListView();
        mSlideShowTutorialLayout = (RelativeLayout) getView().findViewById(R.id.album_tutorial_eyecatch_check);
        mSlideShowTutorialLayout.setVisibility(View.GONE);

        // While the tutorial is unfinished, the overlay shows only when the first visible row sits
        // exactly at the top (getTop() == 0), meaning the list is not scrolled, and hides as soon
        // as the list moves. Once the tutorial has ended, the listener leaves visibility alone.
        mPhotoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) { }

            @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!TutorialHelper.isAlbumEyecatchTutorialEnd(getFragmentActivity()) && absListView.getChildCount() > 0) {
                    int topYPos = absListView.getChildAt(0).getTop();
                    if (topYPos != 0) {
                        mSlideShowTutorialLayout.setVisibility(View.GONE);
                    } else {
                        mSlideShowTutorialLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The header is added before setAdapter because ListView on older Android versions rejects
        // header views added after an adapter is set.
        header = makeHeader(getFragmentActivity().getLayoutInflater().inflate(R.layout.header_detail_album, null));
        mPhotoListView.addHeaderView(header);
        mPhotoListView.setAdapter(mPhotoAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the host activity with RESULT_OK; the item is still passed on to the
                // superclass afterwards.
                getFragmentActivity().setResult(Activity.RESULT_OK);
                getFragmentActivity().finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void returnContent(String content) {

    }

    @Override
    public void returnPosition(int witch) {

    }

    /* アルバム削除 */
    private void deleteAlbum() {
        // Nothing is removed from storage: confirming only saves the "SampleAlbumIsDeleted" flag
        // as true and closes the activity with RESULT_OK, and declining does nothing.
        TextAlertDialog textDialog = TextAlertDialog.newInstance(getString(R.string.confirm_delete_sample_album_message), "", 0, getString(R.string.remove), getString(R.string.no_label));
        textDialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int type) {
                SharedPreferencesHelper.save(getFragmentActivity(),"SampleAlbumIsDeleted",true);
                getFragmentActivity().setResult(Activity.RESULT_OK);
                getFragmentActivity().finish();
            }

            @Override
            public void onTextNegativeButtonClicked(int type) {

            }
        });
        textDialog.show(getFragmentManager(), "text_alert_dialog");
    }

    /**
     * Shows the overlay while the album eyecatch tutorial is unfinished and hides it otherwise; it
     * uses mSlideShowTutorialLayout, which onActivityCreated assigns.
     */
    private void tutorialShow() {
        if (!TutorialHelper.isAlbumEyecatchTutorialEnd(getFragmentActivity())) {
            mSlideShowTutorialLayout.setVisibility(View.VISIBLE);
        } else {
            mSlideShowTutorialLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fixed screen name that this fragment supplies to BaseListFragment.
     */
    @Override
    protected String getGAScreenName() {
        return "アルバム詳細";
    }
}
