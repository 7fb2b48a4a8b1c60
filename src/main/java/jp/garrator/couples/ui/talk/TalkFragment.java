/*
 * Runs the chat screen. It loads the newest messages from local storage into a TalkListView on
 * background threads, adds older messages at the top when the list reaches its top, and adds newer
 * ones at the bottom while an earlier stretch is shown. Broadcast receivers and a ten-second
 * PollingHandler keep the list current. Text, sticker, photo, movie, voice and location sends go
 * through moveToLatestIfNeeded, which first swaps a past-message view back to the latest messages.
 * The flags mIsDisplayedPastTalkMessage, mIsAdditionalFetch, mIsLatestFetch and mIsScrolling are
 * shared by these loaders to prevent overlapping fetches and list jumps. Receivers are registered
 * in onResume and unregistered in onPause, and polling stops in edit mode, on hide and after
 * onDestroy.
 */
package jp.garrator.couples.ui.talk;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.TalkMessageAdapter;
import jp.garrator.couples.dialog.TalkDateSearchDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.FileHelper;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.LocationHelper;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.helper.VoiceRecorder;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.ChatListener;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.model.Sticker;
import jp.garrator.couples.model.SticonSpan;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageToken;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.receiver.UnlockReceiver;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.album.MediaImageListActivity;
import jp.garrator.couples.ui.plus.PlusMenuActivity;
import jp.garrator.couples.ui.talk.helper.TalkFragmentHandler;
import jp.garrator.couples.ui.talk.helper.TalkFragmentHelper;
import jp.garrator.couples.ui.talk.helper.TalkMessageHelper;
import jp.garrator.couples.ui.talk.thinkingofyou.ParticleSystem;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.util.Constants;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GAUtil;
import jp.garrator.couples.util.MediaStoreUtils;
import jp.garrator.couples.util.SticonCache;
import jp.garrator.couples.util.Timer;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.PostTalkWithURLThumbView;
import jp.garrator.couples.view.StickerSticonSelectorLayout;
import jp.garrator.couples.view.TalkListView;

/**
 * トークフラグメント<br>
 * 会話画面の表示を行なう
 */
public class TalkFragment extends BaseFragment implements View.OnClickListener
        , View.OnTouchListener
        , OnBackPressedListener
        , TalkMessageAdapter.ContentsClickListener
        , TalkMessageAdapter.ContentsTouchListener
        , TalkListView.OnTalkListScrollListener
        , TalkKeywordSearchFragment.SearchListener
        , TalkDateSearchDialog.TalkDateSearchDialogListener {

    /**
     * 端末の画像ファイルのパス。<br>
     * Saveinstanceの取り扱いにて使用する
     */
    private static final String ARGS_MEDIA_IMAGE_PATH = "ARGS_MEDIA_IMAGE_PATH";
    /**
     * 共有ツールから取得するURL情報
     */
    public static final String ARGS_SHARE_URL = "ARGS_SHARE_URL";
    /**
     * ノート選択時のリクエストコード
     */
    public static final int REQUEST_NOTE_LIST = 1101;

    /**
     * The request codes 1100 to 1106 are all distinct. REQUEST_SELECT_PHOTO works out to 1101 + 2
     * = 1103. onActivityResult also matches Constants.REQUEST_CAMERA_INVOKE (100) and
     * REQUEST_MAP_INVOKE (103), which do not collide with these.
     */
    public static final int REQUEST_BACKGROUND_IMAGE = 1100;
    /**
     * メディア選択時のリクエストコード
     */
    public static final int REQUEST_SELECT_PHOTO = REQUEST_NOTE_LIST + 2;
    /**
     * 位置情報選択時のリクエストコード
     */
    public static final int REQUEST_LOCATION = 1102;
    /**
     * チャット設定時のリクエストコード
     */
    public static final int REQUEST_CHAT_SETTING = 1104;
    /**
     * ムービーを選択（撮影）した時のリクエストコード
     */
    public static final int REQUEST_MOVIE_CAMERA = 1105;
    /**
     * ムービーを選択（ギャラリー）した時のリクエストコード
     */
    public static final int REQUEST_MOVIE_GALLERY = 1106;
    /**
     * ハートbtnの拡大時間
     */
    public static final int HEART_INCREASE_DURATION = 3000;
    /**
     * ハートのエミット時間
     */
    public static final int HEART_EMIT_DURATION = 600;
    /**
     * 背景を変更したかどうかのキー
     */
    public static final String IS_BACKGROUND_CHANGED = "IS_BACKGROUND_CHANGED";
    /**
     * フォントサイズを変更したかどうかのキー
     */
    public static final String IS_FONT_SIZE_CHANGED = "IS_FONT_SIZE_CHANGED";
    /**
     * ハートパーティクルの表示サイズの大小
     */
    private static final float MIN_PARTICLE_SCALE = 0.4f;
    private static final float MAX_PARTICLE_SCALE = 2.0f;
    /**
     * Emitted and burst hearts draw their rotation speed between these two bounds, just as their
     * scale falls between the two scale bounds above.
     */
    private static final float MIN_PARTICLE_ROTATION_SPEED = 0.5f;
    private static final float MAX_PARTICLE_ROTATION_SPEED = 1.0f;

    private TalkListView mListView;
    private TalkMessageAdapter mTalkMessageAdapter;
    private Button mSendButton;
    private ImageButton mHeartButton;
    private TextView mTalkDeleteButton;
    private View mTalkEditButtonView;
    private View mTalkEditTextView;
    private View mTalkEditOverLine;
    private View mTalkEditUnderLine;

    /**
     * Created in onActivityCreated and released in onDestroy. It builds the camera capture path
     * and later resolves the captured photo's URI from that path.
     */
    private MediaStoreUtils mMediaStoreUtils;
    private VoiceRecorder mVoiceRecorder;
    /**
     * Switches the screen between edit mode, where rows are chosen for deletion, and normal input
     * mode. Used by the delete flow, onBackPressed and TalkFragmentHandler.
     */
    private TalkEditListener mTalkEditListener;
    private ChatListener mChatListener;
    private View mTalkNewest;
    private GcmUpdateReceiver gcmUpdateReceiver;
    private CompleteReceiver completeReceiver;
    private UnlockReceiver mUnlockReceiver;
    private String mMediaImagePath; // Capture用の一時ファイル
    private TalkTutorialFragment mTalkTutorialFragment;
    /**
     * Built in onActivityCreated because it needs getView(). Anything that runs earlier, such as a
     * back press before the view exists, would find it null.
     */
    private TalkFragmentHandler mTalkFragmentHandler;
    /**
     * Set on heart release from mPs.pauseAnimator(), sent by onAnimationCancel while non-null, and
     * cleared again in onAnimationEnd.
     */
    private TalkMessage.HeartSize mHeartSize;
    private ProgressBar mProgressBar;
    /**
     * Queue of photo URIs from a multi-photo pick. sendPhotoFromList takes entries from the head
     * one at a time.
     */
    private ArrayList<Uri> mUriList;

    private PostTalkWithURLThumbView mPostTalkWithURLThumbView;
    /**
     * True between onShow and onHide. onTalkPause only tears down the UI while it is true, and the
     * update receiver uses it to choose whether the read time is updated.
     */
    private boolean mVisible = false;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds this
     * fragment. onDestroy sets the field to null, which ends the reschedule chain in
     * handleMessage.
     */
    private PollingHandler mPollingHandler = new PollingHandler();
    private boolean mIsAdditionalFetch = false; // 追加読み込み中にtrueにする
    private boolean mIsLatestFetch = false; // 最新読み込み中にtrueにする
    private boolean mIsDisplayedPastTalkMessage = false; // 過去のトークメッセージが表示されていたらtrueにする
    private boolean mIsScrolling = false; // ListViewのスクロール時にtrue データ取得時にListViewが飛ばないようにするため

    private StickerSticonSelectorLayout mStickerSticonSelector;
    private boolean mHeartIncreasing = false; // ハートを長押し中はtrueに
    private GestureDetector mGestureDetector; // ジェスチャ検知用
    /**
     * Replaced on every heart press. cancelAnimation cancels whichever system is current.
     */
    private ParticleSystem mPs; // ハートパーティクル用
    private int mListTranslateY; // ハートを長押ししたときのリストアニメーションのY量

    /**
     * Must be called before onActivityCreated. The listener is handed to the TalkFragmentHandler
     * constructor there, so a later call changes only this field and not the handler's copy.
     */
    public void setListener(ChatListener chatListener) {
        this.mChatListener = chatListener;
    }

    public void setStickerSticonSelector(StickerSticonSelectorLayout stickerSticonSelector) {
        this.mStickerSticonSelector = stickerSticonSelector;
    }

    // region Fragment Lifecycle

    /**
     * インスタンスの取得
     *
     * @return インスタンス
     */
    public static TalkFragment newInstance() {
        return new TalkFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores the capture path written in onSaveInstanceState. A camera result that arrives
        // after the fragment was recreated can then still be resolved in the REQUEST_CAMERA_INVOKE
        // branch.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARGS_MEDIA_IMAGE_PATH)) {
            mMediaImagePath = savedInstanceState.getString(ARGS_MEDIA_IMAGE_PATH);
        }

        // Fed by onTouch with the list's touch events. Only single taps are acted on, by
        // onGestureListener.
        mGestureDetector = new GestureDetector(getFragmentActivity(), onGestureListener);

        SticonCache.getInstance().putAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talk, container, false);

        mListView = (TalkListView) view.findViewById(R.id.fragment_talk_list_view);
        // Adds a footer row to the list, so getCount() is one higher than the number of messages.
        mListView.addFooterView(inflater.inflate(R.layout.footer_chat_list, mListView, false));
        // List touches reach onTouch, which hands them to the gesture detector and returns false
        // so that scrolling still works.
        mListView.setOnTouchListener(this);

        mSendButton = getBtn(view, R.id.fragment_talk_send_button);
        mSendButton.setOnClickListener(this);
        mHeartButton = getIBtn(view, R.id.fragment_talk_heart_button);
        // A touch listener rather than a click listener is used so that press and release can be
        // handled separately for the growing heart.
        mHeartButton.setOnTouchListener(this);
        getIBtn(view, R.id.fragment_talk_stamp_button).setOnClickListener(this);
        getIBtn(view, R.id.fragment_talk_plus_button).setOnClickListener(this);

        mPostTalkWithURLThumbView = (PostTalkWithURLThumbView) view.findViewById(R.id.fragment_talk_url_thumb_edit_text);
        mPostTalkWithURLThumbView.setListener(new PostTalkWithURLThumbView.PostTalkWithURLThumbViewListener() {
            @Override
            public void onTextChanged(String text) {
                // Runs on every edit. It sets the enabled state that onEnter checks before
                // sending.
                TalkFragmentHelper.updateSendButtonState(text, mSendButton, mHeartButton);
            }

            @Override
            public void onEnter() {
                // Enter only sends when the send button is enabled, so the same text rules apply
                // to both ways of sending.
                if (mSendButton.isEnabled()) {
                    sendMessage(mPostTalkWithURLThumbView.getEditText().toString(), mPostTalkWithURLThumbView.getLink());
                }
            }

            @Override
            public void onTouch(View v, MotionEvent event) {
                // Touching the input cancels any heart animation and closes the stamp, voice and
                // sticker panels.
                cancelAnimation();
                mTalkFragmentHandler.hideStampFragment();
                mTalkFragmentHandler.hideVoiceFragment();
                mTalkFragmentHandler.unDisplayStickerSticonSelector(false);
            }

            @Override
            public void onLinkClose(String url) {
            }

            @Override
            public void onLinkDisplay(Link link) {
            }
        });

        // 編集モード時のUIを設定
        mTalkEditButtonView = view.findViewById(R.id.fragment_talk_edit_btn_container);
        mTalkEditTextView = view.findViewById(R.id.fragment_talk_edit_container);
        mTalkEditOverLine = view.findViewById(R.id.fragment_talk_edit_over_line);
        mTalkEditUnderLine = view.findViewById(R.id.fragment_talk_edit_under_line);
        // The visibility checks make a repeated call with the same value skip the layout switch.
        // setIsEdit at the end still runs on every call.
        mTalkEditListener = new TalkEditListener() {
            @Override
            public void onShowEdit(boolean isVisible) {

                if (isVisible) {
                    if (mTalkEditButtonView.getVisibility() != View.VISIBLE) {
                        mTalkEditButtonView.setVisibility(View.VISIBLE);
                        mTalkEditTextView.setVisibility(View.GONE);
                        mTalkEditOverLine.setVisibility(View.GONE);
                        mTalkEditUnderLine.setVisibility(View.GONE);
                        mTalkMessageAdapter.notifyDataSetChanged();
                        mTalkDeleteButton.setText(getResources().getString(R.string.talk_edit_delete));
                        // Pending polls are dropped while editing. Leaving edit mode restarts them
                        // through run().
                        mPollingHandler.removeMessages(0);
                    }
                } else {
                    if (mTalkEditButtonView.getVisibility() != View.GONE) {
                        mTalkEditButtonView.setVisibility(View.GONE);
                        mTalkEditTextView.setVisibility(View.VISIBLE);
                        mTalkEditOverLine.setVisibility(View.VISIBLE);
                        mTalkEditUnderLine.setVisibility(View.VISIBLE);
                        mTalkMessageAdapter.clearEditSelected();
                        // Stays disabled until onCheckboxClick reports at least one selected row.
                        mTalkDeleteButton.setEnabled(false);
                        mPollingHandler.run();
                    }
                }

                mTalkMessageAdapter.setIsEdit(isVisible);
            }
        };
        mTalkDeleteButton = (TextView) view.findViewById(R.id.fragment_talk_edit_ok_btn);
        mTalkDeleteButton.setOnClickListener(this);

        mTalkNewest = getV(view, R.id.talk_newest_button);
        mTalkNewest.setOnClickListener(this);

        // Needs mTalkNewest and mTalkDeleteButton, so it must stay below their lookups.
        changeColor();

        mProgressBar = getPb(view, R.id.progress_bar);
        // The list lifts by 1.25 heart heights during a long press. A heart bitmap 80 pixels tall
        // gives an offset of 100, truncated to int.
        mListTranslateY = (int) (((BitmapDrawable) getResources().getDrawable(R.drawable.sticon_chat_heart_3)).getBitmap().getHeight() * 1.25);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getFragmentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mMediaStoreUtils = new MediaStoreUtils(getFragmentActivity(), new Handler());
        mVoiceRecorder = VoiceRecorder.newInstance(getFragmentActivity());
        // Takes the view, the child fragment manager and the two listeners as they stand at this
        // moment.
        mTalkFragmentHandler = new TalkFragmentHandler(getChildFragmentManager(), getView(), mChatListener, mTalkEditListener, getFragmentActivity());

        // Uses mVoiceRecorder, so it must come after the recorder is created above.
        initListView();
        // The whole history is kept in the background, so the keyword and date searches find older messages too.
        TalkMessage.getAllTalkContents(getFragmentActivity());
        TalkFragmentHelper.setBackgroundImage(getFragmentActivity(), getView());
        TalkFragmentHelper.fetchBackgroundImage(getFragmentActivity(), this, mTalkMessageAdapter);
        TalkFragmentHelper.setShareStringIfExists(getFragmentActivity(), getArguments(), mPostTalkWithURLThumbView);
        mTalkFragmentHandler.showImportProgressFragment(getFragmentActivity(), this);
        showTutorialFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // アイコンサイズやフォントサイズの変更のためAdapterに設定する
        mTalkMessageAdapter.setMessageSize();
        // Runs on every resume, so icon changes made on other screens show when the user returns.
        mTalkMessageAdapter.resetIconUrl();

        // Registers all three receivers on every resume. Each receiver object is built only once
        // and reused.
        initReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling and closes open panels while the view is still there.
        onHide();
        mVoiceRecorder.reset();
        LocationHelper.cancelLocation();
        TalkHelper.hideProgressBar(getView());
        // Clears the older-messages flag, so a fetch cut short by the pause does not block the
        // next onReachTop.
        mIsAdditionalFetch = false;

        // Each call pairs with the registerReceiver made in initReceiver during onResume. Leaving
        // one out would leave a receiver registered after the pause.
        getFragmentActivity().unregisterReceiver(completeReceiver);
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
        getFragmentActivity().unregisterReceiver(mUnlockReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMediaStoreUtils.destroy();

        // With the field null, PollingHandler.handleMessage stops rescheduling and onTalkPause
        // skips removeMessages.
        mPollingHandler = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Canceled pickers and cameras return here before
        // data is read.
        if (resultCode != Activity.RESULT_OK) return;
        Uri uri;
        switch (requestCode) {
            // 写真選択
            case REQUEST_SELECT_PHOTO:
                final Object[] selectedMedia = (Object[]) data.getSerializableExtra("EXTRA_MEDIA"); // 選択した画像(MediaImageFile)の配列

                // 画像が選択されていなかったら抜ける
                if (selectedMedia == null || selectedMedia.length == 0) {
                    break;
                }

                // The array is only used for its length, which equals the number of picked items.
                MediaImageFile[] mediaImages = new MediaImageFile[selectedMedia.length];
                // mediaImages has selectedMedia.length entries. One image goes through the
                // confirmation dialog, and two or more are queued and sent one at a time.
                if (mediaImages.length == 1) { // 写真を1枚だけ選択した場合はダイアログを表示
                    // A single photo goes through the confirm dialog before sending.
                    String localPath = FileHelper.wrapFile(((MediaImageFile) selectedMedia[0]).getPath());
                    TalkFragmentHelper.showImageDialog(getFragmentActivity(), Uri.parse(localPath), this, getChildFragmentManager());
                } else if (mediaImages.length > 1) { // 2枚以上選択した場合はリストにして順に送信
                    mUriList = new ArrayList<>();
                    for (int i = 0; i < mediaImages.length; i++) {
                        String localPath = FileHelper.wrapFile(((MediaImageFile) selectedMedia[i]).getPath());
                        mUriList.add(Uri.parse(localPath));
                    }
                    // Starts the queue by sending its first URI.
                    sendPhotoFromList();
                }
                break;

            // カメラRequest
            case Constants.REQUEST_CAMERA_INVOKE:
                // Uses the path stored by startCamera, or restored in onCreate, to locate the
                // captured photo.
                uri = mMediaStoreUtils.getCapturedPhotoUri(data, mMediaImagePath);
                TalkFragmentHelper.showImageDialog(getFragmentActivity(), uri, this, getChildFragmentManager());
                break;

            // 地図で選択した位置の送信
            case Constants.REQUEST_MAP_INVOKE:
                Location location = new Location("");
                // If an extra is missing, the coordinate falls back to 0.0.
                location.setLatitude(data.getDoubleExtra("jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_LATITUDE", 0.0));
                location.setLongitude(data.getDoubleExtra("jp.garrator.couples.KEY_BUNDLE_MAP_ACTIVITY_LONGITUDE", 0.0));
                sendLocation(location);
                break;

            // 位置情報の利用設定へ誘導
            case REQUEST_LOCATION:
                // Runs after the user returns from location settings. A fix is requested only if
                // GPS is now on, and getLocationChangedListener opens the map with it.
                if (LocationHelper.isGpsProviderEnable(getFragmentActivity())) {
                    LocationHelper.initLocation(getFragmentActivity(), getLocationChangedListener());
                }
                break;

            // チャット設定からの遷移
            case REQUEST_CHAT_SETTING:
                // The host activity's theme is updated first, then this fragment's own themed
                // button backgrounds.
                if (getFragmentActivity() instanceof MainActivity) {
                    ((MainActivity) getFragmentActivity()).changeTheme();
                } else if (getFragmentActivity() instanceof TalkActivity) {
                    ((TalkActivity) getFragmentActivity()).setThemeColor();
                }
                changeColor();

                mTalkMessageAdapter.setMessageSize();

                // Both flags default to false, so a result without them only reapplies theme and
                // message size.
                boolean isBackgroundChanged = data.getBooleanExtra(IS_BACKGROUND_CHANGED, false);
                if (isBackgroundChanged) {
                    TalkFragmentHelper.fetchBackgroundImage(getFragmentActivity(), this, mTalkMessageAdapter);
                }

                boolean isFontSizeChanged = data.getBooleanExtra(IS_FONT_SIZE_CHANGED, false);
                if (isFontSizeChanged) {
                    // A font size change rebuilds the adapter and reloads the latest messages.
                    initListView();
                }
                break;

            // ムービー 撮影からの遷移
            case REQUEST_MOVIE_CAMERA:

                // ムービー 選択からの遷移
            case REQUEST_MOVIE_GALLERY:
                // The camera case has no break and falls through here, so both movie sources take
                // the URI from data.getData().
                if (data != null) {
                    final Uri movieUri = data.getData();
                    moveToLatestIfNeeded(new MoveToLatestCallback() {
                        @Override
                        public void onMove() {
                            TalkMessageHelper.sendMovie(getFragmentActivity(), null, movieUri, null, TalkFragment.this, mTalkMessageAdapter);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Each back press closes only the topmost open layer, checked in this order: stamp, voice,
        // sending, menu, keyword search, edit mode. With none open, the activity finishes unless
        // showChatTutorial returns true.
        if (mTalkFragmentHandler.isStampFragmentVisible()) {
            mTalkFragmentHandler.hideStampFragment();
        } else if (mTalkFragmentHandler.isVoiceFragmentVisible()) {
            mTalkFragmentHandler.hideVoiceFragment();
        } else if (mTalkFragmentHandler.isSendingFragmentVisible()) {
            mTalkFragmentHandler.hideSendingFragment();
        } else if (mTalkFragmentHandler.isMenuFragmentVisible()) {
            mTalkFragmentHandler.hideMenuFragment();
        } else if (mTalkFragmentHandler.isKeywordSearchFragmentVisible()) {
            mTalkFragmentHandler.hideTalkSearchKeywordFragment();
            mTalkFragmentHandler.showEditTextContainer();
        } else if (mTalkEditButtonView.getVisibility() == View.VISIBLE) {
            mTalkEditListener.onShowEdit(false);
        } else if (!TutorialHelper.showChatTutorial(getFragmentActivity())) {
            getFragmentActivity().finish();
        }
        // Runs after every branch, so any back press also closes the sticker selector.
        mTalkFragmentHandler.unDisplayStickerSticonSelector(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the camera temp path across recreation. onCreate reads it back.
        if (mMediaImagePath != null) outState.putString(ARGS_MEDIA_IMAGE_PATH, mMediaImagePath);
        super.onSaveInstanceState(outState);
    }

    // endregion

    // region Fragment Method

    private void initReceiver() {
        // CompleteReceiver
        if (completeReceiver == null) {
            // Whenever a broadcast with the action below arrives, the chat background image is
            // fetched again.
            completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
                @Override
                public void onReceive() {
                    TalkFragmentHelper.fetchBackgroundImage(getFragmentActivity(), TalkFragment.this, mTalkMessageAdapter);
                }
            });
        }

        IntentFilter completeFilter = new IntentFilter();
        completeFilter.addAction("jp.garrator.couples.RESPONSE");
        completeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(completeReceiver, completeFilter);

        // GcmUpdateReceiver
        if (gcmUpdateReceiver == null) {
            // When the screen is visible, the fetch also updates the read time and refreshes the
            // background. When it is hidden, only messages are fetched and the read time is left
            // alone.
            gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
                @Override
                public void onReceive() {
                    if (mVisible) {
                        getLatestContents(true);
                        TalkFragmentHelper.fetchBackgroundImage(getFragmentActivity(), TalkFragment.this, mTalkMessageAdapter);
                    } else {
                        getLatestContents(false);
                    }
                }
            });
        }

        IntentFilter updateFilter = new IntentFilter();
        // Both chat and note update actions trigger the same refresh.
        updateFilter.addAction(TargetItem.CHATS.getAction());
        updateFilter.addAction(TargetItem.NOTE.getAction());
        updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(gcmUpdateReceiver, updateFilter);

        // UnlockReceiver
        if (mUnlockReceiver == null) {
            mUnlockReceiver = new UnlockReceiver(new Handler(), new UnlockReceiver.Receive() {
                @Override
                public void onReceive() {
                    // After the passcode unlock, the screen is shown and refreshed again.
                    onShow();
                }
            });
        }

        IntentFilter unlockFilter = new IntentFilter();
        unlockFilter.addAction("passcode_unlock");
        unlockFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(mUnlockReceiver, unlockFilter);
    }

    public void onShow() {
        GAUtil.sendView(getActivity(), "\u30c8\u30fc\u30af");
        if (mPostTalkWithURLThumbView != null)
            mPostTalkWithURLThumbView.setDeletedLinkUrlList(new ArrayList<>());

        TalkFragmentHelper.showBackgroundTutorialDialogIfNeeded(getFragmentActivity(), this, getChildFragmentManager());
        // Set before onTalkStart, so that call takes its visible branch: it fetches the latest
        // messages and starts polling.
        mVisible = true;
        onTalkStart();

        // Removes the tab hint once used, so a later onTalkStart while hidden does not show the
        // screen again from a stale extra.
        if (getFragmentActivity().getIntent() != null)
            getFragmentActivity().getIntent().removeExtra("main_tab_position");
    }

    public void onHide() {
        // Called before mVisible goes false, because onTalkPause does nothing once it is false.
        onTalkPause();
        mVisible = false;
        mTalkFragmentHandler.unDisplayStickerSticonSelector(false);
    }

    public void onTalkStart() {

        // Nothing is loaded while the lock screen is up. The unlock broadcast calls onShow later.
        if (!Utils.isVisibleLockScreen(getFragmentActivity())) {
            if (!mVisible) {
                // 表示中でなければ、タブ位置がトークのときのみ表示処理を行う
                if (getFragmentActivity().getIntent().getIntExtra("main_tab_position", -1) == ActionBarTabItem.TALK.getId()) {
                    onShow();
                }
            } else {
                getLatestContents(true);
                // Starts polling. run() drops any pending poll first, so repeated starts keep a
                // single scheduled message.
                mPollingHandler.run();
            }
        }
    }

    private void onTalkPause() {
        if (mVisible) {
            cancelAnimation();
            Utils.hideIME(getFragmentActivity(), getView());
            mTalkFragmentHandler.hideMenuFragment();
            mTalkFragmentHandler.hideSendingFragment();
            mTalkFragmentHandler.hideVoiceFragment();
            mTalkFragmentHandler.hideStampFragment();

            if (mPollingHandler != null) {
                mPollingHandler.removeMessages(0);
            }
        }
    }

    private void initListView() {
        // A new empty adapter replaces the old one in the field at once. The list keeps showing
        // the old adapter until onPostExecute calls setAdapter.
        mTalkMessageAdapter = TalkMessageAdapter.newInstance(getFragmentActivity(), new ArrayList<TalkMessage>(), mVoiceRecorder, this, this);
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setOnTalkListScrollListener(this);
        new AsyncTask<Void, Void, List<TalkMessage>>() {
            @Override
            protected List<TalkMessage> doInBackground(Void... params) {
                return TalkMessage.findLatestTalkMessages();
            }

            @Override
            protected void onPostExecute(List<TalkMessage> latestTalkMessages) {
                super.onPostExecute(latestTalkMessages);
                // The load may finish after the fragment has left its activity. In that case the
                // result is dropped.
                if (getActivity() == null || isDetached()) return;
                // Runs before the adapter is filled. Any VIDEO message still in SENDING state is
                // sent again.
                resendMovieIfNeeded(latestTalkMessages);
                mTalkMessageAdapter.setTalkMessages(latestTalkMessages);
                mListView.setAdapter(mTalkMessageAdapter);
                mListView.moveToLatestContent();
                // During the beginner tutorial the first-chat balloon shows once the talk is loaded.
                if (TutorialHelper.showChatTutorial(getFragmentActivity())) {
                    startTutorial();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startCamera() {
        // Keeps the temp path that the camera writes to, for use in onActivityResult.
        if (canCamera()) mMediaImagePath = mMediaStoreUtils.invokeCameraCapture(this, Constants.REQUEST_CAMERA_INVOKE);
    }

    public void openGallery() {
        Intent intent = new Intent(getFragmentActivity(), MediaImageListActivity.class);
        intent.putExtra("from_id", MediaImageListActivity.FROM.SELECT_TALK_PHOTO.getId());
        startActivityForResult(intent, REQUEST_SELECT_PHOTO);
    }

    public void initLocation() {
        if (canLocation()) {
            // ローディング表示
            TalkHelper.showProgressBar(getView());
            // 60 × 1000 = 60000 ms, one minute.
            long timerLimit = 60 * 1000; // 1分
            // 取得タイムアウト処理
            final Timer timer = new Timer(new Timer.TimerListener() {

                @Override
                public void onLimit() {
                    // The screen may be gone by the time the limit is reached.
                    if (getView() == null) return;
                    ToastHelper.longMessage(getFragmentActivity(), getString(R.string.chat_location_failed));
                    TalkHelper.hideProgressBar(getView());
                }

                @Override
                public void onCount(long millisUntilFinished) {
                }
            });
            // タイムアウト設定
            timer.startTimer(timerLimit);
            // 位置情報変更イベント
            final LocationHelper.LocationChangedListener listener = getLocationChangedListener();

            // プロバイダが無効なら
            if (!LocationHelper.isGpsProviderEnable(getFragmentActivity())) {

                // With GPS off, a dialog is shown instead, and the spinner and the timer are
                // stopped at once.
                TalkFragmentHelper.showLocationInfoDialog(this, getChildFragmentManager());

                // ローディング表示を戻す、タイムアウト処理も止める
                TalkHelper.hideProgressBar(getView());
                timer.stopTimer();
            } else {
                LocationHelper.initLocation(getFragmentActivity(), new LocationHelper.LocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // The timer is stopped first, so a late onLimit does not show a failure
                        // toast after a fix has arrived.
                        timer.stopTimer();
                        listener.onLocationChanged(location);
                    }
                });
            }
        }
    }

    private LocationHelper.LocationChangedListener getLocationChangedListener() {
        return new LocationHelper.LocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A null location means the fix failed. The toast is shown only while an activity
                // is still attached.
                if (location != null) {
                    LocationHelper.startMap(TalkFragment.this, location, true);
                } else {
                    Context context = getActivity();
                    if (context != null) {
                        Toast.makeText(context, context.getString(R.string.chat_get_location_failed), Toast.LENGTH_LONG).show();
                    }
                }
                // The spinner is hidden on both success and failure.
                TalkHelper.hideProgressBar(getView());
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.fragment_talk_list_view:
                mGestureDetector.onTouchEvent(event);
                break;

            case R.id.fragment_talk_heart_button:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A second press while the heart is still growing is consumed here, so no
                    // second particle system starts.
                    if (mHeartIncreasing) return true; // ハート拡大処理中に再度ボタンを押されたときのためのif文
                    mTalkFragmentHandler.hideMenuFragment();
                    mTalkFragmentHandler.hideTalkSearchKeywordFragment();
                    mTalkFragmentHandler.hideStampFragment();
                    mTalkFragmentHandler.unDisplayStickerSticonSelector(false);

                    // Closes other panels first, then moves to the latest messages and starts
                    // growing the heart.
                    addThinkingOfYou();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Only the first release while mPs exists takes the size. Later releases leave
                    // it alone until onAnimationEnd clears it.
                    if (mHeartSize == null && mPs != null) { // エミットアニメーション中にmHeartSizeが送信されないようにif文を記述
                        mHeartSize = mPs.pauseAnimator();
                    }
                }
                break;
        }
        // Returning false leaves the list and the button to their default handling. Only the
        // repeated heart press returns true.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Every click cancels a running heart animation first.
        cancelAnimation();
        switch (v.getId()) {
            // 最新のメッセージに戻る
            case R.id.talk_newest_button:
                // While true, successUpdate skips inserting older rows. It is reset 2000 ms after
                // the scroll starts.
                mIsScrolling = true;
                moveToLatestIfNeeded(new MoveToLatestCallback() {
                    @Override
                    public void onMove() {
                        mTalkFragmentHandler.hideNewestContainer();
                        mIsDisplayedPastTalkMessage = false;
                        mListView.setIsScrolling(true); // ボタン押下時フリック中の判定をtrueにする
                        // getCount() - 1 is the last position, which includes the footer row.
                        mListView.smoothScrollToPosition(mListView.getCount() - 1);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mIsScrolling = false;
                            }
                        }, 2000); // スムーススクロールの完了をdelayで見ているので不具合を出さないためスクロールの時間よりも長めにdelayする
                    }
                });
                break;
            // 選択削除ボタン
            case R.id.fragment_talk_edit_ok_btn:
                // The row count is taken at click time. The confirm callback walks that many
                // adapter rows.
                final int size = mTalkMessageAdapter.getCount();
                TextAlertDialog textAlertDialog = TextAlertDialog.newInstance(getString(R.string.talk_edit_confirm), null, 0, getString(R.string.event_delete), getString(R.string.cancel_button_label));
                textAlertDialog.setListener(new TextAlertDialog.TextDialogListener() {
                    @Override
                    public void onTextPositiveButtonClicked(int requestCode) {
                        List<String> destroyIdList = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                            TalkMessage talkMessage = mTalkMessageAdapter.getItem(i);
                            if (mTalkMessageAdapter.isEditSelected(talkMessage.getDisplayAt())) {
                                // Each id is the message's display time as a float unix time,
                                // turned into a string.
                                destroyIdList.add(String.valueOf(Base.dateToFloatUnixTime(talkMessage.getDisplayAt())));
                            }
                        }
                        mProgressBar.setVisibility(View.VISIBLE);
                        TalkMessage.destroy(getContext(), destroyIdList, new RequestListener.SuccessListener<List<TalkMessage>>() {
                            @Override
                            public void onResponse(List<TalkMessage> response) {
                                // After a successful delete, the list reloads from storage and the
                                // screen leaves edit mode.
                                initListView();
                                mTalkEditListener.onShowEdit(false);
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }, new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                                // On failure only the spinner is hidden. Edit mode and the
                                // selection stay as they were.
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onTextNegativeButtonClicked(int requestCode) {
                    }
                });
                textAlertDialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
                break;
            case R.id.fragment_talk_plus_button:
                mTalkFragmentHandler.handlePlusClick(getFragmentActivity(), this);
                break;
            case R.id.fragment_talk_stamp_button:
                mTalkFragmentHandler.handleStampClick(getFragmentActivity());
                break;
            case R.id.fragment_talk_send_button:
                if (mPostTalkWithURLThumbView.isSendSticonAsSticker()) {
                    // When the text is one sticon to be sent as a sticker, the first SticonSpan's
                    // id becomes the sticker identity.
                    SticonSpan[] spans = mPostTalkWithURLThumbView.getEditText().getSpans(0, mPostTalkWithURLThumbView.getEditText().length(), SticonSpan.class);
                    Sticker sticker = new Sticker();
                    sticker.setIdentity(spans[0].getSticonId());
                    sendStamp(sticker);
                    // Only the sticker path clears the input here.
                    mPostTalkWithURLThumbView.clearComposingEditText();
                } else {
                    sendMessage(mPostTalkWithURLThumbView.getEditText().toString(), mPostTalkWithURLThumbView.getLink());
                }
                // After any send, an open stamp panel and the sticker selector are closed.
                if (mTalkFragmentHandler.isStampFragmentVisible()) {
                    mTalkFragmentHandler.hideStampFragment();
                    mTalkFragmentHandler.unDisplayStickerSticonSelector(false);
                }
                break;
        }
    }

    // endregion

    // region Callback, Listener

    @Override
    public void onShowSearchResult(boolean hasResult) {
        // With no result, the input container stays visible.
        if (hasResult) {// 検索結果が表示されるときはEditTextのContainerを非表示にする
            mTalkFragmentHandler.hideEditTextContainer();
        }
    }

    @Override
    public void onSearchCancel() {
        mTalkFragmentHandler.showEditTextContainer();
        mTalkFragmentHandler.hideTalkSearchKeywordFragment();
        // Clears the highlight keyword and redraws so that no rows stay marked.
        mTalkMessageAdapter.setHighlightKeyword(null);
        mTalkMessageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchTalkMessageClick(final TalkMessage talkMessage, final String keyword) {
        // Set before the load starts, so a send in the meantime reloads the latest messages first.
        mIsDisplayedPastTalkMessage = true;
        new AsyncTask<Void, Void, List<TalkMessage>>() {
            @Override
            protected List<TalkMessage> doInBackground(Void... params) {
                return TalkMessage.findTalkMessagesUntil(talkMessage, true);
            }

            @Override
            protected void onPostExecute(List<TalkMessage> talkMessageList) {
                super.onPostExecute(talkMessageList);
                if (getActivity() == null || isDetached()) return;
                fillBeforeTalk(talkMessageList); // 取得件数が18件未満なら最新の会話データで埋める
                // Closes the search panel and highlights the keyword in the rows now shown.
                mTalkFragmentHandler.clearTalkKeywordSearchFragment();
                mTalkMessageAdapter.setHighlightKeyword(keyword);

                // 入力欄をMainThreadで表示
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mTalkFragmentHandler.showEditTextContainer();
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onTryOutClick() {
        // Opens the calendar for date search and closes the menu.
        mTalkFragmentHandler.showCalendarFragment(this);
        mTalkFragmentHandler.hideMenuFragment();
    }

    @Override
    public void onDetailClick() {
        startActivity(PlusMenuActivity.createIntent(getFragmentActivity()));
    }

    // endregion

    // region Methods For Chat Tutorial

    /**
     * チャットチュートリアルの表示処理を行う
     */
    private void showTutorialFragment() {
        // Reuses one tutorial fragment for as long as this fragment lives.
        if (mTalkTutorialFragment == null) {
            mTalkTutorialFragment = new TalkTutorialFragment();
        }
        mTalkFragmentHandler.showTutorialFragment(mTalkTutorialFragment);
    }

    public void startTutorial() {
        if (mTalkTutorialFragment != null) {
            int talkCnt = mTalkMessageAdapter.getCount();
            // Passes true when the list has at least one row, including the footer if it has been
            // added.
            mTalkTutorialFragment.showFirstChatTutorialPopup(talkCnt != 0);
        }
    }

    public TalkTutorialFragment getTutorialFragment() {
        return mTalkTutorialFragment;
    }

    // endregion

    // region Method For Sticon

    public TalkFragmentHandler getTalkFragmentHandler() {
        return mTalkFragmentHandler;
    }

    /**
     * 渡されたテンプレートからスティコンtemplateを読み取り、編集テキストにappendする
     *
     * @param sticonTemplateString テンプレート文字列
     */
    public void appendSticonToEditText(String sticonTemplateString) {
        // Finds the sticon spans in the template at the input's current text size.
        List<TalkMessageToken> tokens = TalkMessageHelper.getSticonSpanTokens(getContext(), sticonTemplateString, mPostTalkWithURLThumbView.getEditTextSize());

        SpannableString parsedMessage = new SpannableString(sticonTemplateString);
        for (TalkMessageToken token : tokens) {
            // Each token's span is laid over its begin and end indexes in the raw template text,
            // so the text itself is unchanged.
            parsedMessage.setSpan(token.characterStyle, token.beginIndex, token.endIndex, token.flags);
        }
        mPostTalkWithURLThumbView.appendEditText(parsedMessage);

    }

    // endregion

    // region Method For Plus Buttons

    public void sendMessage(final String message, final Link link) {

        moveToLatestIfNeeded(new MoveToLatestCallback() {
            @Override
            public void onMove() {
                // Runs only after any past-message view has been swapped back to the latest
                // messages.
                TalkMessageHelper.sendMessage(getFragmentActivity(), message, link, TalkFragment.this, mTalkMessageAdapter, mPostTalkWithURLThumbView);
            }
        });
    }

    /**
     * 送信中の動画があった場合、再送を行う
     *
     * @param talkMessages TalkMessageの配列
     */
    private void resendMovieIfNeeded(List<TalkMessage> talkMessages) {
        for (TalkMessage talkMessage : talkMessages) {
            // Only videos still in SENDING state are sent again. Other kinds and states are
            // skipped.
            if (talkMessage.getKind() == TalkMessage.Kind.VIDEO && talkMessage.getState() == TalkMessage.State.SENDING) {
                TalkMessageHelper.resendMovie(getFragmentActivity(), talkMessage, this, mTalkMessageAdapter);
            }
        }
    }

    public void sendPhoto(final Bitmap bitmap, final String uri) {

        moveToLatestIfNeeded(new MoveToLatestCallback() {
            @Override
            public void onMove() {
                TalkMessageHelper.sendPhoto(getFragmentActivity(), uri, bitmap, TalkFragment.this, mTalkMessageAdapter);
            }
        });
    }

    public void sendPhotoFromList() {
        // With no queue, or an empty one, nothing happens.
        if (mUriList != null && mUriList.size() > 0) {
            Uri uri = mUriList.get(0);
            // The bitmap is built on the calling thread before the send is handed off.
            Bitmap bitmap = ImageHelper.createBitmapFromUri(getContext(), uri);
            String uriPath = uri.getPath();
            sendPhoto(bitmap, uriPath);
            // Drops the entry that was just sent. Each call sends only the head, and the rest stay
            // queued for later calls.
            mUriList.remove(0);
        }
    }

    public void sendStamp(final Sticker sticker) {
        moveToLatestIfNeeded(new MoveToLatestCallback() {
            @Override
            public void onMove() {
                TalkMessageHelper.sendSticker(getFragmentActivity(), sticker, TalkFragment.this, mTalkMessageAdapter);
            }
        });
    }

    private void sendLocation(final Location location) {
        moveToLatestIfNeeded(new MoveToLatestCallback() {
            @Override
            public void onMove() {
                TalkMessageHelper.sendLocation(getFragmentActivity(), location, TalkFragment.this, mTalkMessageAdapter);
            }
        });
    }

    public void sendVoice(final File file) {
        moveToLatestIfNeeded(new MoveToLatestCallback() {
            @Override
            public void onMove() {
                TalkMessageHelper.sendVoice(getFragmentActivity(), file, TalkFragment.this, mTalkMessageAdapter);
            }
        });
    }

    public void addThinkingOfYou() {
        // Scrolls to the bottom of the current list before any swap to the latest messages.
        mListView.moveToLatestContent();
        moveToLatestIfNeeded(new MoveToLatestCallback() {
            @Override
            public void onMove() {
                increaseHeartAnimator();
            }
        });
    }

    public void moveToLatestIfNeeded(final MoveToLatestCallback callback) {
        // When past messages are shown, the latest ones are loaded on a background thread and put
        // in the adapter before the callback runs.
        if (mIsDisplayedPastTalkMessage) {
            new AsyncTask<Void, Void, List<TalkMessage>>() {
                @Override
                protected List<TalkMessage> doInBackground(Void... params) {
                    return TalkMessage.findLatestTalkMessages();
                }

                @Override
                protected void onPostExecute(List<TalkMessage> latestTalkMessages) {
                    super.onPostExecute(latestTalkMessages);
                    // If the fragment has left its activity, the callback is never run and the
                    // queued send is dropped.
                    if (getActivity() == null || isDetached()) return;
                    resetAdapter(latestTalkMessages);
                    callback.onMove();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // When the latest messages are already shown, the callback runs at once on the calling
            // thread.
            callback.onMove();
        }
    }

    // endregion

    // region Method For Tutorial

    /**
     * 初トークが送信されたときの処理
     */
    public void finishFirstSend() {
        if (getActivity() != null) {
            // The tutorial finishes only if its popup was shown. Otherwise the partner invitation
            // screen opens.
            if (mTalkTutorialFragment != null && mTalkTutorialFragment.getTalkTutorialShown()) {
                TutorialHelper.finishChatTutorial(getFragmentActivity());
                mTalkTutorialFragment.removeChatTutorial(); // フラグメント終了
                // Marks step 3 of the beginner tutorial as done.
                TutorialHelper.finishBeginnerTutorialStep(getFragmentActivity(), 3);
                TalkFragmentHelper.showTutorialCompleteDialog(getFragmentActivity(), getChildFragmentManager());
            } else {
                PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(getContext(), null, null, 0L);
            }
        }
    }

    // endregion

    // region Popup, LongClick

    @Override
    public void onContentsTouched() {
        mTalkFragmentHandler.hideStampFragment();
        mTalkFragmentHandler.hideVoiceFragment();
        Utils.hideIME(getFragmentActivity(), getView());
    }

    @Override
    public void onMessageLongClick(String message, boolean isLocation) {
        // Remembers the raw text before the copy dialog opens, so a paste can use it.
        mPostTalkWithURLThumbView.setCopiedRawText(message);
        TalkFragmentHelper.showCopyMessageDialog(getFragmentActivity(), message, getChildFragmentManager());
    }

    @Override
    public void onLocationClick(TalkMessage talkMessage) {
        LocationHelper.startMap(this, talkMessage.getLatitude(), talkMessage.getLongitude(), false);
    }

    @Override
    public void onLinkClick(TalkMessage talkMessage) {
        // A second tap that counts as a double click opens no second page.
        if (Utils.isDoubleClickEvent()) return;
        startActivity(DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), talkMessage.getLink(), talkMessage));
    }

    @Override
    public void onIconClick(boolean isMyself) {
        TalkFragmentHelper.showProfileCard(getFragmentActivity(), getChildFragmentManager(), isMyself);
    }

    @Override
    public void onImageClick(TalkMessage talkMessage) {
        TalkHelper.showImagePreview(getFragmentActivity(), talkMessage);
    }

    @Override
    public void onVideoClick(TalkMessage talkMessage) {
        TalkHelper.showVideoPreview(getFragmentActivity(), talkMessage);
    }

    @Override
    public void onExclamationClick(TalkMessage talkMessage) {
        TalkFragmentHelper.showResendMenu(getFragmentActivity(), talkMessage, getChildFragmentManager(), this, mTalkMessageAdapter);
    }

    @Override
    public void onCheckboxClick(int size) {
        // With zero selected rows, the plain label returns and the delete button is disabled.
        if (size == 0) {
            mTalkDeleteButton.setText(getResources().getString(R.string.talk_edit_delete));
            mTalkDeleteButton.setEnabled(false);
        } else {
            // The count is both passed to the string resource and appended in parentheses. For
            // example, 3 selected rows gives the label followed by "(3)".
            mTalkDeleteButton.setText(getResources().getString(R.string.talk_edit_delete, size) + "(" + size + ")");
            mTalkDeleteButton.setEnabled(true);
        }
    }

    /**
     * 現在取得してあるコンテンツのトップの時に呼ばれる<br/>
     * 追加コンテンツの取得を行う
     */
    @Override
    public void onReachTop() {
        getAdditionalContents();
    }

    /**
     * 現在取得してあるコンテンツの最下部に呼ばれる<br/>
     * 過去のコンテンツを表示していたらそれより新しいコンテンツを取得する
     */
    @Override
    public void onReachBottom() {
        // When the latest messages are already shown there is nothing newer to load, so reaching
        // the bottom does nothing.
        if (mIsDisplayedPastTalkMessage) getLatestContents();
    }

    /**
     * スクロールを開始したときに呼ばれる
     */
    @Override
    public void onScrollStart() {
        // mIsDisplayedPastTalkMessage == true かつ EditTextが表示されているときはスクロールすると「最新に戻るbtn」を表示
        if (mIsDisplayedPastTalkMessage && mTalkFragmentHandler.isTalkEditTextContainerVisible()) {
            mTalkFragmentHandler.showNewestContainer();
        }
    }

    private void successUpdate(List<TalkMessage> talkMessages) {
        // Nothing is inserted while the newest button's scroll is running, so the list does not
        // jump.
        if (talkMessages.isEmpty() || mIsScrolling) return;
        mTalkMessageAdapter.insertAllToTop(talkMessages);
        // After n rows are inserted at the top, the row that was first is now at index n. For
        // example, 20 loaded rows means selecting position 20 keeps the view still, offset by the
        // date header height when isSelection is false.
        if (mTalkMessageAdapter.isSelection(talkMessages.size())) {
            mListView.setSelection(talkMessages.size());
        } else {
            mListView.setSelectionFromTop(talkMessages.size(), TalkHelper.getDateAppearanceHeight(getFragmentActivity()));
        }
    }

    public void addWithScroll(TalkMessage talkMessage) {
        // Turns on always-scroll only for this insert. The posted runnable turns it off after the
        // list has handled the change.
        mListView.setTranscriptMode(TalkListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mTalkMessageAdapter.addWithNotify(talkMessage);
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setTranscriptMode(TalkListView.TRANSCRIPT_MODE_DISABLED);
            }
        });
    }

    public void moveToDate(final Date date) {

        // Set before the load, so sends made in the meantime reload the latest messages first.
        mIsDisplayedPastTalkMessage = true;
        new AsyncTask<Void, Void, List<TalkMessage>>() {
            @Override
            protected List<TalkMessage> doInBackground(Void... params) {
                return TalkMessage.findTalkMessagesAt(date);
            }

            @Override
            protected void onPostExecute(List<TalkMessage> talkMessages) {
                super.onPostExecute(talkMessages);
                if (getActivity() == null || isDetached()) return;
                fillBeforeTalk(talkMessages);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fillBeforeTalk(final List<TalkMessage> talkMessages) {
        // 取得件数が18件未満の場合は最新のトークを表示する
        final int talkMessageSize = talkMessages.size();
        // Fewer than 18 results cannot fill the screen, so the latest messages are shown instead.
        if (talkMessageSize < 18) {
            // モデルデータ取得
            new AsyncTask<Void, Void, List<TalkMessage>>() {
                @Override
                protected List<TalkMessage> doInBackground(Void... voids) {
                    return TalkMessage.findLatestTalkMessages();
                }

                @Override
                protected void onPostExecute(List<TalkMessage> latestTalkMessages) {
                    super.onPostExecute(latestTalkMessages);
                    if (getActivity() == null || isDetached()) return;
                    // The latest messages are now shown, so the past-message state is cleared.
                    mIsDisplayedPastTalkMessage = false;

                    resetAdapter(latestTalkMessages);
                    // Aims at the first row of the short result's size counted from the end. With
                    // 60 latest rows and 10 found, position 50 is selected.
                    mListView.setSelection(latestTalkMessages.size() - talkMessageSize);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Enough rows were found, so they replace the list and the view starts from the top.
            resetAdapter(talkMessages);
        }
    }

    /**
     * 最新のコンテンツを取得する<br/>
     * Adapter中の一番下のコンテンツより新しいコンテンツをローカルから取得してAdapterへ追加する<br/>
     * 取得結果がなければ「最新に戻るbtn」を非表示にする
     */
    private void getLatestContents() {
        // Only one newer-messages fetch runs at a time. The flag is cleared in onPostExecute.
        if (mIsLatestFetch) return; // 取得処理が多重にならないように
        mIsLatestFetch = true;
        // The last adapter row is the anchor. Newer messages are searched after it.
        final TalkMessage latestTalkMessage = mTalkMessageAdapter.getItem(mTalkMessageAdapter.getCount() - 1);
        new AsyncTask<Void, Void, List<TalkMessage>>() {
            @Override
            protected List<TalkMessage> doInBackground(Void... params) {
                return TalkMessage.findTalkMessagesUntil(latestTalkMessage, false);
            }

            @Override
            protected void onPostExecute(List<TalkMessage> talkMessages) {
                super.onPostExecute(talkMessages);
                // No newer rows means the list has caught up, so the newest button is hidden and
                // the past-message state is cleared.
                if (talkMessages.isEmpty()) {
                    mTalkFragmentHandler.hideNewestContainer();
                    mIsDisplayedPastTalkMessage = false;
                }
                // New rows are appended at the bottom.
                mTalkMessageAdapter.addAll(talkMessages);
                mTalkMessageAdapter.notifyDataSetChanged();
                mIsLatestFetch = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 追加のコンテンツを取得する<br/>
     * Adapter中の一番上のコンテンツより古いコンテンツをローカルから取得する<br/>
     * 取得結果がなければ、リモートから取得した後に再度ローカルから取得して{@link TalkMessageAdapter アダプター}に追加する
     */
    private void getAdditionalContents() {
        if (mIsAdditionalFetch) return;
        // With no stored display time, nothing is fetched and the flag stays false.
        Date maxDisplayAd = TalkMessage.getMaxDisplayAt(getFragmentActivity(), TalkMessage.Type.TALK_MESSAGES);
        if (maxDisplayAd == null) return;
        // From here on, every path clears the flag: local hits in the else branch, and the server
        // call on both success and failure.
        mIsAdditionalFetch = true;
        // 表示している一番上のTalkMessageを取得して
        final TalkMessage oldestTalkMessage = mTalkMessageAdapter.getItem(0);
        // oldestTalkMessageよりも古いTalkMessageを取得
        new AsyncTask<Void, Void, List<TalkMessage>>() {
            @Override
            protected List<TalkMessage> doInBackground(Void... params) {
                return TalkMessage.findTalkMessagesSince(oldestTalkMessage);
            }

            @Override
            protected void onPostExecute(List<TalkMessage> talkMessages) {

                successUpdate(talkMessages);
                // Read after successUpdate. On this empty-result path nothing was inserted, so it
                // is still the same top row.
                final TalkMessage oldestTalkMessageInApp = mTalkMessageAdapter.getItem(0); // 更新したリストの一番上のモデル

                // 取得できなかったら
                if (talkMessages.isEmpty()) {
                    // Local storage has nothing older, so more messages are fetched from the
                    // server before reading storage again.
                    TalkMessage.getAdditionalTalkMessages(getFragmentActivity(), TalkMessage.Type.TALK_MESSAGES
                            , new RequestListener.SuccessListener<List<TalkMessage>>() {
                        @Override
                        public void onResponse(List<TalkMessage> response) {
                            new AsyncTask<Void, Void, List<TalkMessage>>() {
                                @Override
                                protected List<TalkMessage> doInBackground(Void... params) {
                                    // Reads storage again for rows older than the top row, now
                                    // that the server response is in.
                                    return TalkMessage.findTalkMessagesSince(oldestTalkMessageInApp);
                                }

                                @Override
                                protected void onPostExecute(List<TalkMessage> talkMessages) {
                                    successUpdate(talkMessages);
                                    mIsAdditionalFetch = false;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } // Success
                            , new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            error.printStackTrace();
                            // On server failure the flag is cleared, so a later onReachTop can try
                            // again.
                            mIsAdditionalFetch = false;
                        }
                    } // Failure
                    ); // 取得
                } else {
                    mIsAdditionalFetch = false;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ロック画面が表示されていなければ最新のコンテンツを取得する
     *
     * @param updateLastReadAt 既読日時を更新するかどうか
     */
    private void getLatestContents(boolean updateLastReadAt) {

        // Does nothing while the lock screen is up.
        if (!Utils.isVisibleLockScreen(getFragmentActivity()))
            TalkFragmentHelper.getLatestContents(getFragmentActivity(), this, mListView, mTalkMessageAdapter, updateLastReadAt);
    }

    /**
     * Adapterを入れ替える
     *
     * @param talkMessages 新しくAdapterに設定するTalkMessageの配列
     */
    public void resetAdapter(List<TalkMessage> talkMessages) {
        mTalkMessageAdapter.clear();
        mTalkMessageAdapter.addAll(talkMessages);
        mTalkMessageAdapter.notifyDataSetChanged();
        // The view returns to the first row after each swap.
        mListView.setSelection(0);
    }

    /**
     * AdapterのItemを全てClearする
     */
    public void clearAdapter() {
        mTalkMessageAdapter.clear();
        mTalkMessageAdapter.notifyDataSetChanged();
    }

    private void changeColor() {

        // Each themed background is loaded from its own resource and recolored before it is used.
        final LayerDrawable newestBackground = (LayerDrawable) getResources().getDrawable(R.drawable.drw_talk_newest_bg);
        changeColor(mTalkNewest, newestBackground);

        final LayerDrawable confirmBtnBackground = (LayerDrawable) getResources().getDrawable(R.drawable.drw_talk_edit_confirm_btn_bg);
        changeColor(mTalkDeleteButton, confirmBtnBackground);
    }

    private void changeColor(View view, LayerDrawable background) {
        // StateListDrawable uses the first added state that matches, so the disabled entry must
        // come before the two enabled ones.
        StateListDrawable stateListDrawable = new StateListDrawable();

        ThemeColorItem themeColorItem = ThemeColorHelper.getTheme(getContext());

        GradientDrawable itemDisable = (GradientDrawable) background.findDrawableByLayerId(R.id.gradient_item0);
        // Disabled buttons use the theme's border color.
        itemDisable.setColor(getResources().getColor(themeColorItem.getColorBorderResId()));
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, itemDisable);

        GradientDrawable itemFocused = (GradientDrawable) background.findDrawableByLayerId(R.id.gradient_item2);
        itemFocused.setColor(getResources().getColor(themeColorItem.getColorBorderResId()));
        // Enabled and pressed buttons also use the border color.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, itemFocused);

        GradientDrawable itemNone = (GradientDrawable) background.findDrawableByLayerId(R.id.gradient_item1);
        itemNone.setColor(getResources().getColor(themeColorItem.getColorResId()));
        // Enabled buttons that are not pressed use the theme's main color.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, itemNone);

        // Replaces the view's background with the recolored state list.
        view.setBackgroundDrawable(stateListDrawable);
    }

    /**
     * ThinkingOfYouの大きさを変化させるアニメーションを開始する
     */
    private void increaseHeartAnimator() {
        // Set here and cleared in onAnimationEnd. While true, onTouch ignores new heart presses.
        mHeartIncreasing = true; // ハート押下中は true

        // One heart at a fixed scale of 0.25 that rotates at a fixed 60 and lives 3000 ms.
        int maxParticles = 1;
        float particleScale = 0.25f;
        float particleRotationSpeed = 60.0f;
        int timeToLive = HEART_INCREASE_DURATION;

        // パーティクル設定
        mPs = new ParticleSystem(getActivity(), maxParticles, R.drawable.sticon_chat_heart_3, timeToLive)
                .setScaleRange(particleScale, particleScale)
                .setRotationSpeedRange(particleRotationSpeed, particleRotationSpeed);

        // リスナーを設定してハートの増加が途中でキャンセルされたときなどの処理を行う
        mPs.setAnimatorListener(new Animator.AnimatorListener() {

            // Each press builds a new listener, so this flag covers only this heart.
            boolean canceled = false;

            @Override
            public void onAnimationStart(Animator animation) {

                // Moves the list up by mListTranslateY over 3600 ms, longer than the heart's 3000
                // ms life.
                TranslateAnimation listAnimation = new TranslateAnimation(0, 0, 0, -mListTranslateY);
                listAnimation.setDuration(3600);
                listAnimation.setInterpolator(new DecelerateInterpolator(6)); // 最後の方はかなり減速するように設定
                // With fill-after off, the list snaps back when the move ends or is cleared.
                listAnimation.setFillAfter(false);
                mTalkFragmentHandler.setDuringThinkingOfYouAnimation(true);

                // List touches are blocked while the heart grows and enabled again in
                // onAnimationEnd.
                mListView.setIsDispatchTouchEvent(false);
                mListView.startAnimation(listAnimation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the captured size so the next press can capture its own on release.
                mHeartSize = null;
                mHeartIncreasing = false; // ハートパーティクルが終了したらfalse
                mTalkFragmentHandler.setDuringThinkingOfYouAnimation(false);
                mListView.setIsDispatchTouchEvent(true);

                // The particle effect plays only when the heart was not canceled.
                if (!canceled) {
                    // About nine in ten completed hearts emit a spray, and the rest burst.
                    if (Math.random() < 0.9) {
                        heartEmit();
                    } else {
                        heartBurst();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Marks the cancel so that onAnimationEnd skips the particle effect.
                canceled = true; // 途中でキャンセルされるようなイベントが起きたらtrue
                mListView.clearAnimation(); // ListViewのスクロールアニメーションをクリア
                // A size is sent only if one was captured on release. A cancel without a release
                // sends nothing.
                if (mHeartSize != null) {
                    TalkMessageHelper.sendThinkingOfYou(getContext(), mHeartSize, TalkFragment.this, mTalkMessageAdapter);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        float decelerateInterpolatorFactor = 1.4f;
        // The heart grows inside the thinkingofyou container with a deceleration factor of 1.4.
        mPs.increaseSize(getView().findViewById(R.id.fragment_talk_thinkingofyou), decelerateInterpolatorFactor);
    }

    /**
     * 画面下部からハートが一定個数放射されるようなアニメーションを生成する
     */
    private void heartEmit() {
        // パーティクルの設定
        int maxParticles = 30;
        // At 200 per second over 600 ms, the emission rate comes to 120 particles, more than the
        // 30 passed as maxParticles.
        int particlesPerSecond = 200;
        int angle = 90;
        // Acceleration 3/20000 = 0.00015 at angle 90. Speeds range from 0.01 to 0.25.
        float acceleration = 3f / 20000f;
        float minParticleSpeed = 10f / 1000f;
        float maxParticleSpeed = 250f / 1000f;
        int emitDuration = HEART_EMIT_DURATION;

        // パーティクル設定
        ParticleSystem blurHeartParticles = new ParticleSystem(getActivity(), maxParticles, R.drawable.sticon_chat_heart_blur, emitDuration)
                .setScaleRange(MIN_PARTICLE_SCALE, MAX_PARTICLE_SCALE)
                .setSpeedRange(minParticleSpeed, maxParticleSpeed)
                .setRotationSpeedRange(MIN_PARTICLE_ROTATION_SPEED, MAX_PARTICLE_ROTATION_SPEED)
                .setAcceleration(acceleration, angle)
                .setFadeOut(emitDuration, new DecelerateInterpolator());
        // Emits for HEART_EMIT_DURATION, which is also each particle's lifetime and fade-out time.
        blurHeartParticles.emit(getView().findViewById(R.id.fragment_talk_thinkngofyou_particle), particlesPerSecond, emitDuration);
    }

    private void heartBurst() {
        int maxParticles = 200;
        // 200 particles released in one shot, each living and fading over 1200 ms at speeds from
        // 0.01 to 0.5.
        int timeToLive = 1200;
        float minParticleSpeed = 10f / 1000f;
        float maxParticleSpeed = 500f / 1000f;

        ParticleSystem blurHeartBurstParticles = new ParticleSystem(getActivity(), maxParticles, R.drawable.sticon_chat_heart_blur, timeToLive)
                .setScaleRange(MIN_PARTICLE_SCALE, MAX_PARTICLE_SCALE)
                .setSpeedRange(minParticleSpeed, maxParticleSpeed)
                .setRotationSpeedRange(MIN_PARTICLE_ROTATION_SPEED, MAX_PARTICLE_ROTATION_SPEED)
                .setFadeOut(timeToLive, new DecelerateInterpolator());
        blurHeartBurstParticles.oneShot(getView().findViewById(R.id.fragment_talk_thinkngofyou_particle), maxParticles);
    }

    public void cancelAnimation() {
        // With no heart started yet, mPs is null and nothing is canceled.
        if (mPs != null)
            mPs.cancel();
    }

    // endregion

    // region Inner Class or Interface

    /**
     * 一定間隔で最新のトークを取得するハンドラ
     */
    private class PollingHandler extends Handler {

        /* ポーリング間隔（ミリ秒） */
        private static final int POLLING_INTERVAL_MILLIS = 10 * 1000;

        /**
         * Each poll fetches newer messages with the read time updated, then schedules the next
         * poll while the fragment has not been destroyed.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // アプリに表示されている最新のデータよりも新しいものを取得する
            getLatestContents(true);

            // onDestroy sets this field to null, which ends the chain.
            if (mPollingHandler != null) {
                run();
            }
        }

        public void run() {
            // Dropping any pending what=0 message first keeps at most one poll scheduled, 10000 ms
            // ahead.
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), POLLING_INTERVAL_MILLIS);
        }
    }

    /**
     * Implemented in onCreateView and passed to TalkFragmentHandler. true enters edit mode and
     * false returns to input.
     */
    public interface TalkEditListener {
        void onShowEdit(boolean isVisible);
    }

    /**
     * Deferred work run by moveToLatestIfNeeded once the latest messages are shown.
     */
    private interface MoveToLatestCallback {
        void onMove();
    }

    /**
     * リストのタップを検知するジェスチャリスナー
     */
    private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // A single tap on the list closes the voice panel and the keyboard, then leaves the
        // default handling in place.
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            mTalkFragmentHandler.hideVoiceFragment();
            Utils.hideIME(getFragmentActivity(), getView());
            return super.onSingleTapUp(motionEvent);
        }
    };

    // endregion

}
