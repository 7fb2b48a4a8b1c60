/*
 * Shows a grid of chat background images, with camera and gallery buttons in its header, and
 * applies the one the user confirms. Tapping a grid item branches on its incentive type:
 * share-locked images need sharing first, plus-member images need membership (and pair images need
 * the partner's membership too), and all others open a preview dialog. Confirming a preview,
 * sometimes after a question about applying it to the partner as well, uploads the choice either
 * by existing image ID or as a decoded bitmap; on success it sets RESULT_OK and finishes. The grid
 * is rebuilt on every resume from the local list and refreshed when the server request succeeds.
 * The camera output path is kept in the saved instance state so a capture can still be resolved
 * after the activity is recreated.
 */
package jp.garrator.couples.ui.talk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.ChatBackgroundPlusMemberPromotionDialog;
import jp.garrator.couples.dialog.CouplesDialog;
import jp.garrator.couples.dialog.ImageAlertDialog;
import jp.garrator.couples.dialog.PlusMemberPromotionDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.ShareHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.ChatBackgroundImage;
import jp.garrator.couples.model.CouplesDialogSetting;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.ShareText;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.album.MediaImageListActivity;
import jp.garrator.couples.util.Constants;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.ImagePicker;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.MediaStoreUtils;
import jp.garrator.couples.view.HeaderGridView;

public class BackgroundImageActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ChatBackgroundPlusMemberPromotionDialog.ChatBackgroundPlusMemberPromotionDialogListener {
    /**
     * Request code for the in-app media list opened by openGallery; onActivityResult handles it
     * separately from codes 1 to 5, which are treated as a return from sharing.
     */
    private static final int REQUEST_SELECT_PHOTO = 1001;

    private HeaderGridView mGridView;
    private ChatBackgroundImageAdapter mAdapter;
    private ProgressBar mProgressBar;
    private Resources mResources;
    private MediaStoreUtils mMediaStoreUtils;

    /**
     * Loaded once in onCreate and may be null; both preview callbacks check it before reading the
     * partner ID.
     */
    private Myself mMyself;

    private ImagePicker mImagePicker;

    /**
     * Target path returned by invokeCameraCapture and read again in onActivityResult; it is
     * written to and read from the instance bundle under the key "mMediaFilePath".
     */
    private String mMediaFilePath;

    /**
     * Last tapped grid item; onYes from the pair-image promotion dialog applies this value, so
     * onItemClick sets it before any dialog is shown.
     */
    private ChatBackgroundImage mSelectedImage;

    public static Intent createIntent(Context context) {
        return new Intent(context, BackgroundImageActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_background_image);

        mGridView = (HeaderGridView) findViewById(R.id.activity_chat_background_image_grid_view);
        mResources = getResources();

        // Reports the feature as enabled on each creation; a success response is only logged and a
        // failure is ignored.
        updateFeature(true);

        // The header is added here, before buildListView in onResume sets the adapter.
        initListViewHeader();

        mMyself = Myself.find();

        mProgressBar = getPb(R.id.activity_chat_background_image_progress_bar);

        setTitle(R.string.chat_backgroundimage_select_title);

        mMediaStoreUtils = new MediaStoreUtils(this, new Handler());
        mImagePicker = new ImagePicker();

        // Restores the camera output path saved in onSaveInstanceState, so a capture that outlives
        // this instance can still be resolved in case REQUEST_CAMERA_INVOKE.
        if (savedInstanceState != null && savedInstanceState.containsKey("mMediaFilePath")) {
            mMediaFilePath = savedInstanceState.getString("mMediaFilePath");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two header buttons register this listener (see initListViewHeader), so any
        // other ID falls through.
        switch (v.getId()) {
            case R.id.activity_chat_background_image_from_camera:
            case R.id.activity_chat_background_image_from_gallery:
                startMediaAction(v);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectedImage = (ChatBackgroundImage) parent.getItemAtPosition(position);
        String incentiveTo = mSelectedImage.getIncentiveTo();
        // A null or empty incentive maps to DEFAULT, and EVENTCHANNEL, VIDEO and REWARD also fall
        // to the default branch, so they open the preview directly; for example "watch_video_ad"
        // maps to VIDEO and shows the dialog.
        switch (IncentiveItem.getIncentiveItem(incentiveTo)) {
            // 共有で解放される画像
            case SHARE:
                // 共有済みの場合は、そのまま設定ダイアログへ
                if (TalkHelper.isBackgroundShared(this)) {
                    showImageDialog(mSelectedImage);
                } else {
                    if (TutorialHelper.isShowedBackgroundShare(this) == false) {
                        // 共有のチュートリアルダイアログを表示
                        showSharedImageTutorialDialog(mSelectedImage);
                    } else {
                        // 共有リストダイアログを表示
                        ShareHelper.showShareListDialog(this);
                    }
                }
                break;

            // プラス会員向けの画像
            case PLUS_MEMBER:
                // Three outcomes: a non-member sees the general promotion; a member whose partner
                // is also a member gets the preview; a member whose partner is not gets the
                // partner promotion for pair images only.
                App app = App.find();
                if (app.isPlusMember() == false) {
                    // プラス会員への誘導
                    PlusMemberPromotionDialog dialog = PlusMemberPromotionDialog.newInstance();
                    // commitAllowingStateLoss lets the dialog be added even after state has been
                    // saved, at the cost of it not being restored.
                    getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
                } else if (app.isPartnerPlusMember()) {
                    // 設定ダイアログ
                    showImageDialog(mSelectedImage);
                } else {
                    // ペア画像のみパートナーのプラス会員への誘導
                    if (mSelectedImage.isPairImage()) {
                        ChatBackgroundPlusMemberPromotionDialog dialog = ChatBackgroundPlusMemberPromotionDialog.newInstance();
                        getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
                    } else {
                        // 設定ダイアログ
                        showImageDialog(mSelectedImage);
                    }
                }
                break;
            default:
                // 設定ダイアログ
                showImageDialog(mSelectedImage);
                break;
        }
    }

    @Override
    public void onInvite() {
        // Opens the talk screen with the invite text placed under the initial-input extra key.
        String text = ShareText.getInvitePlusMemberText(this);
        Intent intent = new Intent(this, TalkActivity.class);
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_INITIAL_FROM", text);
        startActivity(intent);
    }

    @Override
    public void onYes() {
        // Applies the stored selection to this user only (toPair false), skipping the preview
        // dialog.
        updateTopImageWithId(mSelectedImage, false);
    }

    @Override
    public void onNo() {
    }

    /**
     * メディアアクションのボタンを制御する
     * <p/>
     * このメソッドは 画像挿入 UI Component のタップ時に呼び出される
     * ボタンの有効・無効の制御を行い、ボタンのタイプ別に必要な処理
     * ({@link #startCamera()}/{@link #openGallery()})を呼ぶ
     *
     * @param v イベントを発行したViewインスタンス
     */
    private void startMediaAction(View v) {
        View tappedButton, otherButton;
        boolean isCamera;

        if (v.getId() == R.id.activity_chat_background_image_from_camera) {
            tappedButton = v;
            otherButton = this.findViewById(R.id.activity_chat_background_image_from_gallery);
            isCamera = true;
        } else {
            tappedButton = v;
            otherButton = this.findViewById(R.id.activity_chat_background_image_from_camera);
            isCamera = false;
        }

        // Both buttons are disabled before the check, and if the opposite button is also being
        // pressed, nothing is launched; this keeps simultaneous taps from starting both camera and
        // gallery. Each branch re-enables both buttons.
        tappedButton.setEnabled(false);
        otherButton.setEnabled(false);

        if (otherButton.isPressed()) { // 反対側のボタンが押されている場合は何もしない
            tappedButton.setEnabled(true);
            otherButton.setEnabled(true);
        } else {
            if (isCamera) {
                startCamera();
            } else {
                openGallery();
            }
            tappedButton.setEnabled(true);
            otherButton.setEnabled(true);
        }
    }

    /**
     * HeaderGridViewに表示されるヘッダを設定する
     */
    private void initListViewHeader() {
        // Inflated without a parent; addHeaderView with isSelectable false keeps the header from
        // acting as a clickable grid item.
        View header = getLayoutInflater().inflate(R.layout.header_chat_background_image_list, null,
                false);
        View camera = header.findViewById(R.id.activity_chat_background_image_from_camera);
        View gallery = header.findViewById(R.id.activity_chat_background_image_from_gallery);
        camera.setOnClickListener(this);
        gallery.setOnClickListener(this);

        mGridView.addHeaderView(header, null, false);
    }

    /**
     * ListViewにAdapterを準備する
     */
    private void buildListView() {
        // A new adapter replaces the old one on every call (buildListView runs in each onResume),
        // which also re-reads the shared flag in its constructor.
        mAdapter = new ChatBackgroundImageAdapter(this, new ArrayList<ChatBackgroundImage>());
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        // Locally stored images are shown first so the grid is filled while the request is in
        // flight.
        List<ChatBackgroundImage> images = ChatBackgroundImage.findAll();
        if (images != null && !images.isEmpty()) {
            mAdapter.setImages(images);
        }

        // On success the list is read again with findAll rather than taken from the response; the
        // adapter is cleared first because setImages appends. An empty result keeps what is
        // already shown, and a failure is ignored.
        ChatBackgroundImage.getBackgroundImages(this,
                new RequestListener.SuccessListener<List<ChatBackgroundImage>>() {
                    @Override
                    public void onResponse(List<ChatBackgroundImage> response) {
                        List<ChatBackgroundImage> images = ChatBackgroundImage.findAll();
                        if (images != null && !images.isEmpty()) {
                            mAdapter.clear();
                            mAdapter.setImages(images);
                        }
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // カメラ撮影先のパスを保存する
        if (mMediaFilePath != null) {
            // Written only when set, which is why onCreate checks containsKey before restoring.
            outState.putString("mMediaFilePath", mMediaFilePath);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * カメラを起動する
     */
    private void startCamera() {
        // REQUEST_CAMERA_INVOKE must match the camera case in onActivityResult. If canCamera() is
        // false, nothing happens and the path is left as it was.
        if (canCamera()) {
            // The returned path is kept for the REQUEST_CAMERA_INVOKE case in onActivityResult.
            // When canCamera() is false, mMediaFilePath keeps its previous value.
            mMediaFilePath = mMediaStoreUtils.invokeCameraCapture(this, Constants.REQUEST_CAMERA_INVOKE);
            return;
        }
    }

    /**
     * ギャラリーアプリを開く
     */
    private void openGallery() {
        // from_id identifies this caller to the media list; its result comes back as
        // REQUEST_SELECT_PHOTO with the file path in the "jp.garrator.couples.LOCAL_PATH" extra.
        Intent intent = new Intent(this, MediaImageListActivity.class);
        intent.putExtra("from_id",
                MediaImageListActivity.FROM.SELECT_TALK_BACKGROUND.getId());
        startActivityForResult(intent, REQUEST_SELECT_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri retUri = null;
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // 共有を終えて戻ってきた場合は、共有済みに変更する
                TalkHelper.setBackgroundShared(this, true);
                // Tells the server that a share-unlocked background was added; the response and
                // any error are ignored.
                FeatureRequest.getInstance(this.getApplicationContext()).updateAddedChatBackgroundImage(true,
                        new RequestListener.SuccessListener() {
                            @Override
                            public void onResponse(Object response) {
                            }
                        }, new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                            }
                        });
                // The adapter may not exist yet if no onResume has built it; notifyDataSetChanged
                // re-reads the shared flag, so share icons are hidden on redraw.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case Constants.REQUEST_CAMERA_INVOKE: // CAMERA
                // Resolved from the result intent together with the stored path; the preview opens
                // only when the URI is non-null and the result is RESULT_OK.
                retUri = mMediaStoreUtils.getCapturedPhotoUri(data, mMediaFilePath);
                if (retUri != null && resultCode == RESULT_OK) {
                    // The bitmap overload of showImageDialog is used, so a confirmed choice is
                    // uploaded as bitmap data rather than by image ID.
                    showImageDialog(ImageHelper.createBitmapFromUri(this, retUri), String.valueOf(retUri));
                }
                break;

            case Constants.REQUEST_GALLERY_INVOKE:
                retUri = mImagePicker.onActivityResult(data);
                if (retUri != null && resultCode == RESULT_OK) {
                    showImageDialog(ImageHelper.createBitmapFromUri(this, retUri), String.valueOf(retUri));
                }
                break;
            case REQUEST_SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The media list returns a local path string, which is parsed into a URI
                    // before decoding.
                    String filePath = data.getStringExtra("jp.garrator.couples.LOCAL_PATH");
                    Uri uri = Uri.parse(filePath);
                    if (uri != null) {
                        showImageDialog(ImageHelper.createBitmapFromUri(this, uri), String.valueOf(uri));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 背景画像機能の状態をサーバーに送信する
     */
    private void updateFeature(boolean enabled) {
        // Called with true from onCreate; the callbacks either log the response or ignore the
        // failure.
        FeatureRequest.getInstance(getApplicationContext()).updateBackgroundImage(enabled,
                new RequestListener.SuccessListener() {
                    @Override
                    public void onResponse(Object response) {
                        LogUtils.LOGE_MESSAGE(response.toString());
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // リストを更新
        buildListView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the MediaStoreUtils created in onCreate.
        mMediaStoreUtils.destroy();
    }

    /**
     * 画像表示設定ダイアログを表示する
     *
     * @param image ChatBackgroundImageインスタンス
     */
    private void showImageDialog(final ChatBackgroundImage image) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The preview loads the image from its URL, and the positive button uses the
        // background-setting label.
        ImageAlertDialog imageDialog = ImageAlertDialog.newInstance(
                image.getImageUrl(),
                mResources.getString(R.string.positive_bg_image_label)
        );
        imageDialog.setListener(new ImageAlertDialog.ImageDialogListener() {
            @Override
            public void onImagePositiveButtonClicked(final Bitmap bitmap, final String uri) {
                // ペアが居る場合にはペアに反映するかの確認ダイアログを表示
                if (mMyself != null && mMyself.getPartnerId() > 0) {
                    TextAlertDialog dialog = TextAlertDialog.newInstance(
                            mResources.getString(R.string.chat_backgroundimage_partner_change_message),
                            mResources.getString(R.string.chat_backgroundimage_partner_change_sub_message),
                            0,
                            mResources.getString(R.string.yes_label),
                            mResources.getString(R.string.no_label)
                    );
                    dialog.setListener(new TextAlertDialog.TextDialogListener() {
                        @Override
                        public void onTextPositiveButtonClicked(int requestCode) {
                            // "Yes" first goes through the partner invitation screen, and the pair
                            // update (toPair true) runs only when its onFinish callback fires.
                            PartnerInvitationHelper
                                    .newInstance()
                                    .showPartnerInvitationActivity(BackgroundImageActivity.this, null, new PartnerInvitationHelper.OnFinishListener() {
                                        @Override
                                        public void onFinish() {
                                            updateTopImageWithId(image, true);
                                        }
                                    }, 0L);

                        }

                        @Override
                        public void onTextNegativeButtonClicked(int requestCode) {
                            // "No" applies the background to this user only.
                            updateTopImageWithId(image, false);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), TextAlertDialog.class.getSimpleName());
                } else {
                    updateTopImageWithId(image, false);
                }
            }

            @Override
            public void onImageNegativeButtonClicked() {
            }
        });
        // The dialog is added without a tag, and state loss is allowed as in onItemClick.
        ft.add(imageDialog, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * 画像表示処理実行部、既存imageの場合のアップロード処理パラメーターは、既存IDとしておく
     *
     * @param image  選択された画像
     * @param toPair パートナーに対しても同じ背景を表示する場合にはtrue
     */
    private void updateTopImageWithId(ChatBackgroundImage image, boolean toPair) {
        // The progress bar stays visible until the request ends; on failure it is hidden and the
        // screen stays open so another image can be chosen.
        mProgressBar.setVisibility(View.VISIBLE);
        ChatBackgroundImage.updateBackgroundImageWithId(this, image, toPair, new RequestListener.SuccessListener<String>() {
            @Override
            public void onResponse(String response) {
                mProgressBar.setVisibility(View.GONE);
                // RESULT_OK tells the caller the background changed, and the tutorial flag is set
                // before finishing.
                setResult(RESULT_OK);
                // Tutorialをクリアする
                TutorialHelper.setBackgroundChange(BackgroundImageActivity.this, true);
                finish();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 画像表示処理実行部、新規画像の場合のアップロード処理パラメーターは、作成したBitmap画像とする
     *
     * @param image  作成したBitmap画像
     * @param toPair パートナーに対しても同じ背景を表示する場合にはtrue
     */
    private void updateTopImageWithData(Bitmap image, boolean toPair) {
        // Same flow as updateTopImageWithId, but it uploads the bitmap and does not set the
        // tutorial flag.
        mProgressBar.setVisibility(View.VISIBLE);
        ChatBackgroundImage.updateBackgroundImageWithBitmap(this, image, toPair, new RequestListener.SuccessListener<String>() {
            @Override
            public void onResponse(String response) {
                mProgressBar.setVisibility(View.GONE);
                setResult(RESULT_OK);
                finish();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * 画像表示設定ダイアログを表示する
     *
     * @param image 表示するBitmap画像
     * @param uri   画像のURI
     */
    private void showImageDialog(final Bitmap image, final String uri) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Unlike the ID overload, the preview receives the decoded bitmap and its URI string
        // directly.
        ImageAlertDialog imageDialog = ImageAlertDialog.newInstance(image, uri);
        imageDialog.setListener(new ImageAlertDialog.ImageDialogListener() {
            @Override
            public void onImagePositiveButtonClicked(final Bitmap bitmap, final String uri) {
                // ペアが居る場合にはペアに反映するかの確認ダイアログを表示
                if (mMyself != null && mMyself.getPartnerId() > 0) {
                    TextAlertDialog dialog = TextAlertDialog.newInstance(
                            mResources.getString(R.string.chat_backgroundimage_partner_change_message),
                            "",
                            0,
                            mResources.getString(R.string.yes_label),
                            mResources.getString(R.string.no_label)
                    );
                    dialog.setListener(new TextAlertDialog.TextDialogListener() {
                        @Override
                        public void onTextPositiveButtonClicked(int requestCode) {
                            // "Yes" uploads for the pair right away, with no partner invitation
                            // step as in the ID path.
                            updateTopImageWithData(bitmap, true);
                        }

                        @Override
                        public void onTextNegativeButtonClicked(int requestCode) {
                            updateTopImageWithData(bitmap, false);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), TextAlertDialog.class.getSimpleName());
                } else {
                    updateTopImageWithData(bitmap, false);
                }
            }

            @Override
            public void onImageNegativeButtonClicked() {
            }
        });
        ft.add(imageDialog, null);
        ft.commitAllowingStateLoss();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears the menu so this screen shows no option items; super still decides the return
        // value.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up finishes the screen; the item is still passed to super, whose result is
                // returned.
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 共有のチュートリアルダイアログを表示
     *
     * @param image 画像オブジェクト
     */
    private void showSharedImageTutorialDialog(ChatBackgroundImage image) {
        // Builds a one-off dialog with a drawable title and corner label and a check box; submit
        // opens the share list and dismisses, while cancel and close do nothing.
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        CouplesDialogSetting setting = new CouplesDialogSetting()
                .setTitle(R.drawable.tutorial_image_18_1)
                .setSubText(mResources.getString(R.string.chat_backgroundimage_shared_sub_message))
                .setCornerLabelRes(R.drawable.tutorial_image_18_2)
                .setCheckEnable(true)
                .setSubmitButton(true, mResources.getString(R.string.chat_backgroundimage_shared_submit_label))
                .setListener(new CouplesDialog.OnButtonListener() {
                    @Override
                    public void onSubmit(Dialog dialog) {
                        // 共有リストダイアログを表示
                        ShareHelper.showShareListDialog(BackgroundImageActivity.this);
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                    }

                    @Override
                    public void onClose(Dialog dialog) {
                    }
                });
        CouplesDialog dialog = CouplesDialog.newInstance(setting);
        tr.add(dialog, null);
        tr.commitAllowingStateLoss();
    }

    /**
     * Each cell shows a thumbnail plus state markers: a border and text when the image is in use,
     * a share icon when it is share-locked and sharing has not happened, and a badge for
     * plus-member images.
     */
    private static class ChatBackgroundImageAdapter extends ArrayAdapter<ChatBackgroundImage> {
        /**
         * Size passed to UrlHelper.Image.getUrlWithoutCdn when building the thumbnail URL, here
         * 188 by 300.
         */
        private static final int WIDTH = 188;
        private static final int HEIGHT = 300;
        private LayoutInflater mInflater;
        /**
         * Shared flag cached from TalkHelper, refreshed in the constructor and on each
         * notifyDataSetChanged, so getView reads it from memory for every cell.
         */
        private boolean mIsAlreadyShared;

        public ChatBackgroundImageAdapter(Context context, List<ChatBackgroundImage> images) {
            super(context, 0, images);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mIsAlreadyShared = TalkHelper.isBackgroundShared(getContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            // Recycled views carry their Holder in the tag, so lookups happen only when a cell is
            // first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_chat_background_list, null, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final ChatBackgroundImage image = getItem(position);
            if (image != null) {
                // The literal "share" equals SHARE's incentive string; once sharing is done, the
                // icon is hidden for every share-locked image.
                if ("share".equals(image.getIncentiveTo()) && !mIsAlreadyShared) {
                    holder.shareIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.shareIcon.setVisibility(View.GONE);
                }

                // 現在の背景の場合はボーダーを付ける
                if (image.isUsed()) {
                    holder.border.setVisibility(View.VISIBLE);
                    holder.text.setVisibility(View.VISIBLE);
                } else {
                    holder.border.setVisibility(View.GONE);
                    holder.text.setVisibility(View.GONE);
                }

                if (IncentiveItem.getIncentiveItem(image.getIncentiveTo()) == IncentiveItem.PLUS_MEMBER) {
                    holder.plusBadge.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE, unlike GONE, keeps the badge's space in the layout.
                    holder.plusBadge.setVisibility(View.INVISIBLE);
                }
                String url = UrlHelper.Image.getUrlWithoutCdn(image.getImageUrl(), WIDTH, HEIGHT);
                // Glide shows a color placeholder while loading and a drawable on error,
                // center-cropping into the cell.
                Glide.with(getContext())
                        .load(url)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(holder.image);
                holder.image.setVisibility(View.VISIBLE);
            } else {
                // A null item hides the image and share icon and removes any click listener on the
                // container.
                holder.image.setVisibility(View.INVISIBLE);
                holder.shareIcon.setVisibility(View.GONE);

                holder.imageContainer.setOnClickListener(null);
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Re-reads the shared flag so the redraw reflects a share completed since the adapter
            // was built.
            mIsAlreadyShared = TalkHelper.isBackgroundShared(getContext());
            super.notifyDataSetChanged();
        }

        /**
         * 画像一覧をアダプターにセットする
         *
         * @param images 画像一覧
         */
        public void setImages(List<ChatBackgroundImage> images) {
            // Appends rather than replaces; callers that need a replacement clear the adapter
            // first.
            super.addAll(images);
            notifyDataSetChanged();
        }

        /**
         * Every view is looked up under the container view, which is found first.
         */
        private class Holder {
            View imageContainer;
            ImageView image;
            ImageView border;
            View shareIcon;
            TextView text;
            ImageView plusBadge;

            public Holder(View v) {
                imageContainer = v.findViewById(R.id.item_chat_background_list_container);
                image = (ImageView) imageContainer.findViewById(R.id.item_chat_background_image);
                shareIcon = imageContainer.findViewById(R.id.item_chat_background_share_icon);
                border = (ImageView) imageContainer.findViewById(R.id.item_chat_background_border);
                text = (TextView) imageContainer.findViewById(R.id.item_chat_background_text);
                plusBadge = (ImageView) imageContainer.findViewById(R.id.item_chat_background_plus_badge);
            }
        }
    }
}
