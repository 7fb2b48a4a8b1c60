package jp.garrator.couples.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.Calendar;
import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.dialog.MediaImageGridDialog;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.service.upload.ImageIntentService;
import jp.garrator.couples.ui.BaseActivity;

/**
 * 選んだ写真で新しいアルバムを作る。タイトル、表紙、日付を決めて、作成とアップロードは ImageIntentService に任せる
 */
public class AlbumCreateActivity extends BaseActivity implements View.OnClickListener {

    /** 日付の上限は 2037-12-31 (AlbumUpdateActivity と同じ) */
    private static final int MAX_YEAR = 2037;
    private static final int MAX_MONTH = 12;
    private static final int MAX_DAY = 31;

    private MediaImageFile[] mMediaImages;
    private int mCoverPosition;
    private Date mAlbumDate = new Date();
    private EditText mTitleEditText;
    private ImageView mCoverImage;
    private Button mDateButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_create);
        setTitle(R.string.album_create_title);

        Object[] media = (Object[]) getIntent().getSerializableExtra(MediaImageListActivity.KEY_ALL_SELECTED_MEDIA_IMAGE);
        mMediaImages = new MediaImageFile[media.length];
        for (int i = 0; i < media.length; i++) {
            mMediaImages[i] = (MediaImageFile) media[i];
        }

        mTitleEditText = getEt(R.id.album_create_title_text);
        mCoverImage = getIv(R.id.album_create_cover_image);
        mCoverImage.setOnClickListener(this);
        mDateButton = getBtn(R.id.album_create_date_button);
        mDateButton.setOnClickListener(this);
        getTv(R.id.album_create_photo_count).setText(getString(R.string.album_create_photo_count, mMediaImages.length));
        showCover();
        showDate();
    }

    private void showCover() {
        Glide.with(this).load(mMediaImages[mCoverPosition].getPath())
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder)
                .centerCrop()
                .into(mCoverImage);
    }

    private void showDate() {
        mDateButton.setText(CalendarHelper.getStringFromDate(mAlbumDate, getString(R.string.date_yyyy_m_d_format)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_update_title_bar, menu);
        menu.findItem(R.id.badge).getActionView().findViewById(R.id.item_done).setOnClickListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_create_cover_image: {
                MediaImageGridDialog dialog = MediaImageGridDialog.newInstance(mMediaImages);
                dialog.setListener(new MediaImageGridDialog.GridDialogListener() {
                    @Override
                    public void onGridSelectItem(int position) {
                        mCoverPosition = position;
                        showCover();
                    }
                });
                dialog.show(getSupportFragmentManager(), "icon_grid_dialog");
                break;
            }
            case R.id.album_create_date_button: {
                Calendar now = Calendar.getInstance();
                now.setTime(mAlbumDate);
                Calendar max = Calendar.getInstance();
                max.set(MAX_YEAR, MAX_MONTH - 1, MAX_DAY, 0, 0, 0);
                DateDialogFragment dialog = DateDialogFragment.newInstanceWithMax(now, max);
                dialog.setListener(new DateDialogFragment.DateDialogListener() {
                    @Override
                    public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
                        mAlbumDate = TimeHelper.getDateOf(year, monthOfYear, dayOfMonth);
                        showDate();
                    }
                });
                dialog.show(getSupportFragmentManager(), DateDialogFragment.class.getSimpleName());
                break;
            }
            case R.id.item_done:
                if (mTitleEditText.length() == 0) {
                    ToastHelper.shortMessage(this, getString(R.string.album_update_please_input_title));
                } else {
                    createAlbum();
                }
                break;
        }
    }

    /** アルバムの作成と写真の追加をサービスへ渡して閉じる。日付は秒で渡す */
    private void createAlbum() {
        Intent intent = new Intent(this, ImageIntentService.class);
        intent.putExtra(ImageIntentService.EXTRA_KEY_MEDIA, mMediaImages);
        intent.putExtra(ImageIntentService.EXTRA_KEY_TITLE, mTitleEditText.getText().toString());
        intent.putExtra(ImageIntentService.EXTRA_KEY_COVER_POSITION, mCoverPosition);
        intent.putExtra(ImageIntentService.EXTRA_KEY_ALBUM_DATE, String.valueOf(mAlbumDate.getTime() / 1000L));
        startService(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected String getGAScreenName() {
        return "アルバム作成";
    }
}
