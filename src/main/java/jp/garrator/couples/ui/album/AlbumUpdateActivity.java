/*
 * Lets the user edit one album's title, cover photo and date, then sends the edits to the server.
 * onCreate loads the album whose identity comes in the intent and fills the views from it. Tapping
 * the cover opens a grid of the album's photos, and the pick replaces cover_photo_id and the
 * preview. The date button opens a picker, and the pick is held in tempAlbumDate. None of these
 * picks are written to mAlbum; only updateAlbum sends them, and it runs from the done item when
 * the title is not empty and no request is pending. On success the screen returns RESULT_OK and
 * closes.
 */
package jp.garrator.couples.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.AlbumPhotosGridDialog;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.request.AlbumRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;

public class AlbumUpdateActivity extends BaseActivity implements View.OnClickListener {
    private Album mAlbum;
    private TextView albumDate;
    private EditText mTitleEditText;
    /**
     * Cover identity to send: the album's current cover, or the long default 0 when it has none,
     * and replaced by a pick from the grid.
     */
    private long cover_photo_id;
    private ProgressBar mProgressBar;
    private Button mDateEditButton;
    /**
     * Date picked in the dialog but not yet saved; null means no pick, so showDateDialog and
     * updateAlbum fall back to the album's own date.
     */
    private Date tempAlbumDate;
    /**
     * Together these cap the date picker at 2037-12-31; see the Calendar.set call in
     * showDateDialog.
     */
    private final int MAX_YEAR = 2037;
    private final int MAX_MONTH = 12;
    private final int MAX_DAY = 31;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_edit_title);
        mProgressBar = getPb(R.id.progress_bar);
        setTitle(R.string.album_setting_title);

        getAlbum(getIntent());
        initView();
    }

    private void getAlbum(Intent intent) {
        // A missing extra gives 0. If no album is found, it was deleted, so the screen closes as
        // the album's detail screen does; initView leaves the fields empty and sets no cover click
        // listener.
        long album_id = intent.getLongExtra("album_identity", 0);
        mAlbum = Album.findByIdentity(album_id);
        if (mAlbum == null) {
            ToastHelper.shortMessage(this, R.string.toast_notification_deleted_item);
            finish();
        }
    }

    private void initView() {
        mTitleEditText = getEt(R.id.album_edit_title_text);
        final ImageView albumImage = getIv(R.id.album_edit_album_image);
        albumDate = getTv(R.id.album_edit_album_date);
        TextView albumTitle = getTv(R.id.album_edit_album_title);
        mDateEditButton = getBtn(R.id.album_edit_date_button);
        // The listener is set before the null check below, so the button is wired even when the
        // fields stay empty.
        mDateEditButton.setOnClickListener(this);

        if(mAlbum != null) {
            mTitleEditText.setText(mAlbum.getTitle());
            if(mAlbum.getCoverPhoto() != null) {
                cover_photo_id = mAlbum.getCoverPhoto().getIdentity();
                Glide.with(this)
                        .load(mAlbum.getCoverPhoto().getImageUrl())
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(albumImage);
            }
            if(mAlbum.getAlbumDate() != null) {
                // The same formatted string goes to the summary label and the button; setDate
                // later keeps the two in step the same way.
                String dateStr = CalendarHelper.getStringFromDate(mAlbum.getAlbumDate(), getString(R.string.date_yyyy_m_d_format));
                albumDate.setText(dateStr);
                mDateEditButton.setText(dateStr);
            }

            albumTitle.setText(mAlbum.getTitle());

            // Tapping the cover lets the user pick a new cover from the album's photos
            albumImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View views ) {
                        // photos() is read at tap time, so photos added since the screen opened
                        // are counted.
                        if(mAlbum.photos().size() <= 0) {
                            ToastHelper.shortMessage(
                                    getApplicationContext(),
                                    getString(R.string.album_update_lets_add_photos)
                            );
                        } else {
                            AlbumPhotosGridDialog albumPhotosGridDialog =
                                    AlbumPhotosGridDialog.newInstance(mAlbum.getIdentity());
                            albumPhotosGridDialog.setListener(
                                    new AlbumPhotosGridDialog.GridDialogListener() {
                                        @Override
                                        public void onGridSelectItemPosition(int position) {
                                            // The grid position indexes a new call to
                                            // mAlbum.photos(), so the grid must list photos in the
                                            // same order as that list.
                                            cover_photo_id = mAlbum.photos().get(position).getIdentity();
                                            Glide.with(AlbumUpdateActivity.this)
                                                    .load(mAlbum.photos().get(position).getImageUrl())
                                                    .placeholder(R.color.image_placeholder)
                                                    .error(R.drawable.image_placeholder)
                                                    .centerCrop()
                                                    .into(albumImage);
                                        }
                                    }
                            );
                            albumPhotosGridDialog.show(getSupportFragmentManager(), "media_image_grid_dialog");
                        }
                    }
                }
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes without setting a result, unlike a successful save, so the caller does not
            // see RESULT_OK.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_update_title_bar, menu);
        // The done button is a custom action view inside the menu item with id badge, so its taps
        // reach onClick below rather than onOptionsItemSelected.
        View actionItem = menu.findItem(R.id.badge).getActionView();
        TextView doneText = (TextView) actionItem.findViewById(R.id.item_done);
        doneText.setOnClickListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_edit_date_button:
                // The stored date is passed, but showDateDialog prefers tempAlbumDate, so
                // reopening the picker shows the last pick.
                showDateDialog(mAlbum.getAlbumDate());
                break;
            case R.id.item_done:
                // Only an empty field is refused; a title of just spaces passes.
                if(mTitleEditText.length() == 0) {
                    ToastHelper.shortMessage(
                            this,
                            getString(R.string.album_update_please_input_title)
                    );
                } else {
                    // A visible progress bar marks a request in flight, so a second tap on done
                    // cannot send a duplicate update.
                    if (mProgressBar.getVisibility() != View.VISIBLE) updateAlbum();
                }
        }
    }

    /**
     * Start date for the picker: the last pick, else the album's date, else now, because
     * Calendar.getInstance starts at the current time.
     */
    private void showDateDialog(Date date) {
        Calendar calendar = Calendar.getInstance();
        if(tempAlbumDate == null) {
            if (date != null) {
                calendar.setTime(date);
            }
        } else {
            calendar.setTime(tempAlbumDate);
        }

        final FragmentManager fm = getSupportFragmentManager();
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, so MAX_MONTH - 1 gives 11, which is December, and the time
        // is set to midnight.
        cal.set(MAX_YEAR, MAX_MONTH - 1, MAX_DAY, 0, 0, 0);
        final DateDialogFragment dateDialogFragment = DateDialogFragment.newInstanceWithMax(calendar, cal);
        dateDialogFragment.setListener(new DateDialogFragment.DateDialogListener() {
            @Override
            public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
                Date date = TimeHelper.getDateOf(year, monthOfYear, dayOfMonth);
                setDate(date);
            }
        });

        dateDialogFragment.show(fm, DateDialogFragment.class.getSimpleName());
    }

    /**
     * Only the views and tempAlbumDate change here; nothing is saved until done is tapped.
     */
    private void setDate(Date date) {
        tempAlbumDate = date;
        String dateStr = CalendarHelper.getStringFromDate(date, getString(R.string.date_yyyy_m_d_format));
        mDateEditButton.setText(dateStr);
        albumDate.setText(dateStr);
    }

    @Override
    protected String getGAScreenName() {
        return "\u30a2\u30eb\u30d0\u30e0\u8a2d\u5b9a";
    }

    private void updateAlbum() {
        mProgressBar.setVisibility(View.VISIBLE);
        String title = mTitleEditText.getText().toString();
        Calendar cal = Calendar.getInstance();
        // With no new date picked, the album's stored date is sent unchanged, or 0 when it has none.
        if (tempAlbumDate == null){
            cal.setTimeInMillis(mAlbum.getAlbumDate() == null ? 0 : mAlbum.getAlbumDate().getTime());
        } else {
            cal.setTime(tempAlbumDate);
        }
        // Album date is sent in seconds
        Long album_date = cal.getTimeInMillis() / 1000L;
        AlbumRequest.getInstance(this).update(
                mAlbum.getIdentity(),
                title,
                cover_photo_id,
                album_date,
                new RequestListener.SuccessListener<List<Album>>() {
                    @Override
                    public void onResponse(List<Album> response) {
                        // requestSuccessFinish sets RESULT_OK and finishes; the bar is hidden
                        // after that call.
                        requestSuccessFinish();
                        mProgressBar.setVisibility(View.GONE);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        // On failure only the bar is hidden, which lets done send again; no
                        // message is shown and the edits stay on screen.
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
        );
    }

    private void requestSuccessFinish() {
        setResult(RESULT_OK);
        finish();
    }
}
