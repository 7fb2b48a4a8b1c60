/*
 * Controls which overlay panels of the talk screen are shown: menu, keyword search, import
 * progress, sending options, stamp/sticon picker, tutorial and voice input, plus the message edit
 * bar and the jump-to-newest bar. The constructor looks up each panel's container view once from
 * the root view. Showing a panel makes its container visible and replaces the fragment under the
 * container id through the shared FragmentManager. Hiding removes any fragment under that id and
 * sets the container GONE. The is*Visible queries read only container visibility, so panels must
 * be opened and closed through these methods for those answers to stay correct. Menu and sending
 * choices are passed back to the TalkFragment, and date search chooses between a calendar and a
 * dialog based on App membership and two preference flags.
 */
package jp.garrator.couples.ui.talk.helper;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TalkDateSearchDialog;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.ChatListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.ImportStatus;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.PartnerInvitationActivity;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.ui.talk.StampShopActivity;
import jp.garrator.couples.ui.talk.TalkActivity;
import jp.garrator.couples.ui.talk.TalkFavoriteActivity;
import jp.garrator.couples.ui.talk.TalkFragment;
import jp.garrator.couples.ui.talk.TalkImportProgressFragment;
import jp.garrator.couples.ui.talk.TalkKeywordSearchFragment;
import jp.garrator.couples.ui.talk.TalkMenuFragment;
import jp.garrator.couples.ui.talk.TalkPhotoActivity;
import jp.garrator.couples.ui.talk.TalkSendingFragment;
import jp.garrator.couples.ui.talk.TalkSettingActivity;
import jp.garrator.couples.ui.talk.TalkStampFragment;
import jp.garrator.couples.ui.talk.TalkSticonFragment;
import jp.garrator.couples.ui.talk.TalkTutorialFragment;
import jp.garrator.couples.ui.talk.TalkVoiceFragment;
import jp.garrator.couples.ui.talk.calendar.TalkCalendarFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.FragmentUtil;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.StickerSticonSelectorLayout;

/**
 * TalkFragmentの表示状態を一手に引き受けるHandler<br />
 * TalkFragmentにつけるBackGroundに困る場合はこのクラスのshow(hide)***Fragmentを変える。<br />
 * 例えば showSendingFragment()
 *
 */
public class TalkFragmentHandler {
    /**
     * Each container's id also serves as the fragment container id for transactions, and its
     * visibility is the state that the is*Visible methods report.
     */
    private View mMenuFragmentContainer;
    private View mTalkKeywordSearchFragmentContainer;
    private View mImportProgressFragmentContainer;
    private View mSendingFragmentContainer;
    private View mStampStickerFragmentContainer;
    private View mTutorialFragmentContainer;
    private View mVoiceFragmentContainer;
    /**
     * The edit text and newest containers are plain views. When hideFragment is given one of them
     * and finds no fragment under its id, it only changes visibility.
     */
    private View mTalkEditTextContainer;
    private View mTalkNewestContainer;

    /**
     * A single manager is used for every transaction. The root view is kept so that the soft
     * keyboard can be hidden relative to it.
     */
    private FragmentManager mFragmentManager;
    private View mFragmentRootView;


    /**
     * mChatListener is told when the options menu opens (true) and closes (false).
     * mTalkEditListener switches the edit-mode arrow on or off.
     */
    private ChatListener mChatListener;
    private TalkFragment.TalkEditListener mTalkEditListener;

    /**
     * getStickerSticonSelector casts this context, so it must be a MainActivity or a TalkActivity.
     */
    private Context mContext;


    /**
     * Every container id must exist under fragmentRootView. A missing one is stored as null, and
     * the matching show or hide call would then throw.
     */
    public TalkFragmentHandler(FragmentManager fragmentManager, View fragmentRootView,
                               ChatListener chatListener, TalkFragment.TalkEditListener talkEditListener, Context context) {
        mFragmentManager = fragmentManager;
        mFragmentRootView = fragmentRootView;
        mMenuFragmentContainer = fragmentRootView.findViewById(R.id.fragment_talk_menu_fragment_container);
        mTalkKeywordSearchFragmentContainer = fragmentRootView.findViewById(R.id.fragment_talk_keyword_search_fragment_container);
        mImportProgressFragmentContainer = fragmentRootView.findViewById(R.id.fragment_talk_import_progress_fragment_container);
        mSendingFragmentContainer = fragmentRootView.findViewById(R.id.fragment_talk_sending_fragment_container);
        mStampStickerFragmentContainer = fragmentRootView.findViewById(R.id.fragment_talk_stamp_fragment_container);
        mTutorialFragmentContainer = fragmentRootView.findViewById(R.id.fragment_talk_tutorial_fragment_container);
        mVoiceFragmentContainer = fragmentRootView.findViewById(R.id.fragment_talk_voice_fragment_container);
        mTalkEditTextContainer = fragmentRootView.findViewById(R.id.fragment_talk_edit_text_container);
        mTalkNewestContainer = fragmentRootView.findViewById(R.id.fragment_talk_newest_container);
        mChatListener = chatListener;
        mTalkEditListener = talkEditListener;
        mContext = context;
    }

    // メニュー一覧の表示
    public void showMenuFragment(
            final Context context,
            final TalkFragment talkFragment) {

        // アニメーションはキャンセルさせる
        talkFragment.cancelAnimation();

        // 左矢印を出さない
        mTalkEditListener.onShowEdit(false);

        // Other panels are closed first, so the menu is the only overlay open. The newest bar is
        // hidden as well and is not restored here.
        hideFragment(mStampStickerFragmentContainer);
        hideFragment(mSendingFragmentContainer);
        hideFragment(mVoiceFragmentContainer);
        hideFragment(mTalkKeywordSearchFragmentContainer);
        hideFragment(mTalkNewestContainer);

        // The container fades in while showFragment slides the menu fragment in, so the two
        // animations run at the same time.
        mMenuFragmentContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        // A tap on the container area outside the menu content closes the menu.
        mMenuFragmentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenuFragment();
            }
        });

        // A new menu fragment is created on every call. showFragment's replace swaps out any
        // earlier instance in the container.
        final TalkMenuFragment talkMenuFragment = TalkMenuFragment.newInstance();
        talkMenuFragment.setListener(new TalkMenuFragment.ChatMenuListener() {

            @Override
            public void onShowMenu() {
                // Opening the menu cancels any keyword search running in the talk fragment.
                talkFragment.onSearchCancel();
            }

            @Override
            public void onFavorite() {
                // This is the only item that opens an activity without closing the menu first, so
                // the menu is still visible when the user returns.
                Intent intent = new Intent(context, TalkFavoriteActivity.class);
                talkFragment.startActivity(intent);
            }

            @Override
            public void onPhoto() {
                hideMenuFragment();
                talkFragment.startActivity(TalkPhotoActivity.createIntent(context));
            }

            @Override
            public void onChatSetting() {
                hideMenuFragment();
                // The settings result comes back to talkFragment under request code
                // REQUEST_CHAT_SETTING.
                talkFragment.startActivityForResult(TalkSettingActivity.createIntent(context), TalkFragment.REQUEST_CHAT_SETTING);
            }

            @Override
            public void onStampShop() {
                hideMenuFragment();
                talkFragment.startActivity(StampShopActivity.createIntent(context));
            }

            @Override
            public void onEdit() {
                // hideMenuFragment ends by calling onShowEdit(false), so onShowEdit(true) must
                // come after it. In the other order the arrow would be switched off again straight
                // away.
                hideMenuFragment();
                mTalkEditListener.onShowEdit(true);
            }

            @Override
            public void onKeywordSearch() {
                // The menu and sending panels are closed before the search panel opens, so the
                // search panel does not sit under either of them.
                hideMenuFragment();
                hideSendingFragment();
                showKeywordSearchFragment(context);
            }

            @Override
            public void onDateSearch() {
                // 無料会員の場合、無料トライアル中に日付検索できる。
                App app = App.find();
                // App.find can return null before the status has been loaded. In that case the
                // status is fetched first, and the choice is made in the success callback. On
                // failure nothing happens and the menu stays open.
                if(app != null){
                    showCalendarOrPromotion(context, talkFragment, app);
                } else {
                    // 初回起動時はアプリステータスの取得が終わっていないので取り直う
                    App.getStatus(context, new RequestListener.SuccessListener<App>() {
                        @Override
                        public void onResponse(App response) {
                            showCalendarOrPromotion(context, talkFragment, response);
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                        }
                    });
                }
            }
        });
        // This is paired with onOptionMenuChange(false) in hideMenuFragment, which is only sent
        // while the menu container is visible.
        mChatListener.onOptionMenuChange(true);

        showFragment(talkMenuFragment, mMenuFragmentContainer);
    }

    // キーワード検索フラグメントの表示
    private void showKeywordSearchFragment(Context context) {
        mTalkKeywordSearchFragmentContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        TalkKeywordSearchFragment talkKeywordSearchFragment = TalkKeywordSearchFragment.newInstance();
        // The tag is set before showFragment, which uses the container tag as the fragment tag.
        // clearTalkKeywordSearchFragment later finds the fragment by this same class-name tag.
        mTalkKeywordSearchFragmentContainer.setTag(TalkKeywordSearchFragment.class.getSimpleName());
        showFragment(talkKeywordSearchFragment, mTalkKeywordSearchFragmentContainer);
    }

    // インポート進捗フラグメントの表示
    public void showImportProgressFragment(final Context context, final Fragment fragment) {
        // The status arrives asynchronously, so the host fragment may no longer be active when
        // onResponse runs. The isInactive check prevents any transaction on a dead fragment.
        TalkMessage.getImportStatus(context, new RequestListener.SuccessListener<ImportStatus>() {
            @Override
            public void onResponse(ImportStatus response) {
                if (!FragmentUtil.isInactive(fragment)
                        && !response.isCompleted()) { // 完了していない場合のみ表示する

                    TalkImportProgressFragment talkImportProgressFragment = TalkImportProgressFragment.newInstance();
                    // The auto-hide listener is attached only when the container was already
                    // visible before this call. On a first display the new fragment gets no
                    // listener from here.
                    if (isImportProgressFragmentVisible()) {  // すでに表示中の場合
                        // OnProgressListener の設定
                        talkImportProgressFragment.setListener(new TalkImportProgressFragment.OnProgressListener() {
                            @Override
                            public void onFilledProgress() {
                                // Activity is checked again because the progress may finish after
                                // the host fragment has become inactive.
                                if (!FragmentUtil.isInactive(fragment)) {
                                    hideImportProgressFragment();
                                }
                            }
                        });
                    }
                    // Each qualifying response replaces the displayed progress fragment with a
                    // fresh instance.
                    showFragment(talkImportProgressFragment, mImportProgressFragmentContainer);
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                error.printStackTrace();
            }
        });
    }

    // 送信画面の表示
    public void showSendingFragment(
            final Context context,
            final TalkFragment talkFragment) {
        // The menu and picker panels are closed and the keyboard hidden first, so the sending
        // panel does not overlap them or sit under the keyboard.
        hideMenuFragment();
        hideStampFragment();

        Utils.hideIME(context, mFragmentRootView);

        // Myself is read once when the panel opens. onGift uses this snapshot, not a value read at
        // tap time.
        final Myself myself = Myself.find();

        mSendingFragmentContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        // A tap outside the panel content closes only the sending panel.
        mSendingFragmentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSendingFragment();
            }
        });

        final TalkSendingFragment talkSendingFragment = TalkSendingFragment.newInstance();
        talkSendingFragment.setListener(new TalkSendingFragment.ChatSendingListener() {
            @Override
            public void onSelectPhoto() {
                hideSendingFragment();
                // ギャラリーを開く
                talkFragment.openGallery();
            }

            @Override
            public void onTakePhoto() {
                hideSendingFragment();
                // カメラを開く
                talkFragment.startCamera();
            }

            @Override
            public void onSelectMovie() {
                final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                try {
                    // The chosen video comes back to talkFragment under request code
                    // REQUEST_MOVIE_GALLERY. Without a matching handler app, a toast is shown
                    // instead.
                    talkFragment.startActivityForResult(intent, TalkFragment.REQUEST_MOVIE_GALLERY);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    ToastHelper.shortMessage(context, R.string.chat_movie_has_no_gallery_app);
                }
            }


            // Unlike the photo actions, this does not close the sending panel. When canCamera
            // returns false, nothing is launched from here.
            @Override
            public void onRecordMovie() {
                // カメラ権限確認
                if (talkSendingFragment.canCamera()) {
                    // カメラを起動（動画）
                    final Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // MediaStore.EXTRA_DURATION_LIMIT is read in seconds by the camera app, so
                    // MOVIE_LENGTH_LIMIT is a count of seconds.
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, TalkMessageHelper.MOVIE_LENGTH_LIMIT); // 最大90秒
                    try {
                        // The recorded video comes back to talkFragment under request code
                        // REQUEST_MOVIE_CAMERA.
                        talkFragment.startActivityForResult(intent, TalkFragment.REQUEST_MOVIE_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        ToastHelper.shortMessage(context, R.string.chat_movie_has_no_camera_app);
                    }
                }
            }


            @Override
            public void onVoice() {
                hideSendingFragment();
                hideFragment(mSendingFragmentContainer);
                // マイク権限確認
                if (talkSendingFragment.canFunction(Manifest.permission.RECORD_AUDIO, 3)) {
                    // The voice recorder opens only when canFunction grants RECORD_AUDIO.
                    // Otherwise the sending panel is just closed.
                    VoiceRecorderHelper.showVoiceRecorderFragment(context, talkFragment);
                }
            }

            @Override
            public void onLocation() {
                // The sending panel is closed before the talk fragment starts fetching the
                // location.
                hideFragment(mSendingFragmentContainer);
                talkFragment.initLocation();
            }

            @Override
            public void onGift() {
                hideFragment(mSendingFragmentContainer);
                // A positive partner id opens the gift web page. A null snapshot, or a partner id
                // of zero or less, sends the user to partner invitation instead.
                if (myself != null && myself.getPartnerId() > 0) {
                    final Intent intent = WebActivity.createIntent(context, R.string.menu_gift, WebActivity.Urls.GIFT);
                    talkFragment.startActivity(intent);

                } else {
                    final Intent partnerIntent = PartnerInvitationActivity.createIntent(context);
                    talkFragment.startActivity(partnerIntent);
                }
            }

        });
        showFragment(talkSendingFragment, mSendingFragmentContainer);
    }

    /**
     * Opens the stamp picker in the shared stamp/sticker container with a fade-in. The voice panel
     * is closed because it shares the lower screen area. Tapping outside the picker hides both the
     * selector bar and the picker.
     */
    public void showStampFragment(final Context context, final StickerSticonSelectorLayout selector) {
        hideMenuFragment();
        hideFragment(mVoiceFragmentContainer);

        Utils.hideIME(context, mFragmentRootView);

        mStampStickerFragmentContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        // The selector bar is removed from the layout (GONE) as well, so that bar and picker close
        // together.
        mStampStickerFragmentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selector.setVisibility(View.GONE);
                hideStampFragment();
            }
        });

        // The stamp and sticon pickers share one container, so opening one replaces the other.
        showFragment(TalkStampFragment.newInstance(), mStampStickerFragmentContainer);
    }

    /**
     * Works the same as showStampFragment but puts a sticon picker into the same container.
     */
    public void showSticonFragment(final Context context, final StickerSticonSelectorLayout selector) {
        hideMenuFragment();
        hideFragment(mVoiceFragmentContainer);

        Utils.hideIME(context, mFragmentRootView);

        mStampStickerFragmentContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        mStampStickerFragmentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selector.setVisibility(View.GONE);
                hideStampFragment();
            }
        });

        showFragment(TalkSticonFragment.newInstance(), mStampStickerFragmentContainer);
    }

    // 0 はスタンプ、それ以外はスティコン
    public void showStickerSticon(int stickerSticonPosition) {
        if (stickerSticonPosition == 0) {
            // The private overload is used here. It clears the container first and shows the new
            // picker without fade-in, slide animation or an outside-tap listener.
            showStickerSticon(TalkStampFragment.newInstance());
        } else {
            showStickerSticon(TalkSticonFragment.newInstance());
        }

    }

    //チュートリアルの表示
    public void showTutorialFragment(TalkTutorialFragment talkTutorialFragment) {
        // The caller supplies the tutorial fragment, which is shown with the standard slide
        // animation.
        showFragment(talkTutorialFragment, mTutorialFragmentContainer);
    }

    //ボイス入力画面の表示
    public void showVoiceFragment(TalkVoiceFragment talkVoiceFragment) {
        // showFragment skips the slide animation for the voice container, so the voice panel
        // appears without a transition.
        showFragment(talkVoiceFragment, mVoiceFragmentContainer);
    }

    public void clearTalkKeywordSearchFragment() {
        // The lookup uses the class-name tag set in showKeywordSearchFragment. It returns null
        // while the search panel is not attached, and then nothing happens.
        TalkKeywordSearchFragment talkKeywordSearchFragment = (TalkKeywordSearchFragment)
                mFragmentManager.findFragmentByTag(TalkKeywordSearchFragment.class.getSimpleName());
        if (talkKeywordSearchFragment != null) {
            talkKeywordSearchFragment.clearSearchResult();
        }
    }

    /**
     * Toggles the picker. If it is open, the selector bar and picker close. Otherwise both open on
     * the tab the selector last recorded.
     */
    public void handleStampClick(Context context) {
        StickerSticonSelectorLayout selector = getStickerSticonSelector();

        // The position is read before the selector is shown and then written back. For example, a
        // stored position of 1 reopens the sticon tab.
        int position = selector.getStickerSticonSelectorPosition();

        if (isStampFragmentVisible()) {
            selector.showStickerSticonSelector(false);
            selector.setStickerSticonSelectorDisplayed(false);
            hideStampFragment();
        } else {
            selector.showStickerSticonSelector(true);
            selector.setStickerSticonSelectorDisplayed(true);
            selector.setStickerSticonSelectorPosition(position);

            // Position 0 opens stamps. Any other value, such as 1, opens sticons.
            if (position == 0) {
                showStampFragment(context, selector);
            } else {
                showSticonFragment(context, selector);
            }
        }
    }

    /**
     * Toggles the sending panel. When it opens, the selector bar is closed and marked not
     * displayed first, and showSendingFragment also closes the picker.
     */
    public void handlePlusClick(Context context, TalkFragment talkFragment) {
        StickerSticonSelectorLayout selector = getStickerSticonSelector();

        if (isSendingFragmentVisible()) {
            hideSendingFragment();
        } else {
            if (selector.isStickerSticonSelectorVisible()) {
                selector.showStickerSticonSelector(false);
                selector.setStickerSticonSelectorDisplayed(false);
            }
            showSendingFragment(context, talkFragment);
        }
    }

    /**
     * mainかtalkかで違うものにアクセスする
     */
    public StickerSticonSelectorLayout getStickerSticonSelector() {
        StickerSticonSelectorLayout selector;

        // Any context that is not a MainActivity is cast to TalkActivity, so a different host
        // activity would throw ClassCastException here.
        if (mContext instanceof MainActivity) {
            selector = (StickerSticonSelectorLayout) ((MainActivity) mContext).findViewById(R.id.sticker_sticon_selector);
        } else {
            selector = (StickerSticonSelectorLayout) ((TalkActivity) mContext).findViewById(R.id.sticker_sticon_selector);
        }

        return selector;
    }

    /**
     * @param displayFlag : hideStickerSticonSelect後に表示させるか決める
     */
    public void unDisplayStickerSticonSelector(boolean displayFlag) {
        // displayFlag is recorded only if the selector is currently visible. For example, visible
        // with false gives hidden and not displayed, while an already hidden selector is left as
        // it is.
        StickerSticonSelectorLayout selector = getStickerSticonSelector();
        final boolean selectorDisplayed = selector.isStickerSticonSelectorVisible();

        // セレクターが表示されていたら
        if (selectorDisplayed) {
            // セレクター非表示
            selector.showStickerSticonSelector(false);
            // The stored flag lets callers decide whether the selector should come back after this
            // hide.
            selector.setStickerSticonSelectorDisplayed(displayFlag);
        }
    }

    /**
     * These queries check container visibility, not whether a fragment is attached, so they depend
     * on show and hide going through this class.
     */
    public boolean isMenuFragmentVisible() {
        return mMenuFragmentContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isStampFragmentVisible() {
        return mStampStickerFragmentContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isVoiceFragmentVisible() {
        return mVoiceFragmentContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isSendingFragmentVisible() {
        return mSendingFragmentContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isImportProgressFragmentVisible() {
        return mImportProgressFragmentContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isKeywordSearchFragmentVisible() {
        return mTalkKeywordSearchFragmentContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isTalkEditTextContainerVisible() {
        return mTalkEditTextContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isTalkNewestContainerVisible() {
        return mTalkNewestContainer.getVisibility() == View.VISIBLE;
    }

    //トークメニューの非表示
    public void hideMenuFragment() {
        // The close is reported only when the menu was open, so listeners never receive a false
        // without an earlier true.
        if (isMenuFragmentVisible()) {
            mChatListener.onOptionMenuChange(false);
        }

        hideFragment(mMenuFragmentContainer);

        // 左矢印を出さない
        mTalkEditListener.onShowEdit(false);
    }

    /**
     * Closes the keyword search panel and removes its fragment, so a later
     * clearTalkKeywordSearchFragment finds nothing.
     */
    public void hideTalkSearchKeywordFragment() {
        hideFragment(mTalkKeywordSearchFragmentContainer);
    }

    //ボイス入力画面の非表示
    public void hideVoiceFragment() {
        hideFragment(mVoiceFragmentContainer);
    }

    //スタンプ画面の非表示
    public void hideStampFragment() {
        hideFragment(mStampStickerFragmentContainer);
    }

    //送信画面の非表示
    public void hideSendingFragment() {
        hideFragment(mSendingFragmentContainer);
    }

    //インポート進捗画面の非表示
    public void hideImportProgressFragment() {
        hideFragment(mImportProgressFragmentContainer);
    }

    //メッセージ入力画面の表示
    public void showEditTextContainer() {
        // Only visibility changes here because the edit bar holds no fragment.
        mTalkEditTextContainer.setVisibility(View.VISIBLE);
    }

    //メッセージ入力画面の非表示
    public void hideEditTextContainer() {
        // The newest bar is hidden together with the edit bar, so it is not left showing on its
        // own.
        hideNewestContainer();
        hideFragment(mTalkEditTextContainer);
    }

    //最新メッセージに移動の表示
    public void showNewestContainer() {
        // Like the edit bar, the newest bar is shown by visibility alone, with no fragment
        // transaction.
        mTalkNewestContainer.setVisibility(View.VISIBLE);
    }

    //最新メッセージに移動の非表示
    public void hideNewestContainer() {
        hideFragment(mTalkNewestContainer);
    }


    /**
     * Removes the fragment under the container id, if there is one, and then hides the container.
     * It is safe to call on an empty or already hidden container.
     */
    private void hideFragment(View container) {
        // fragmentの削除
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // findFragmentById returns null when nothing is attached, for example after an earlier
        // hide, so no transaction is committed.
        Fragment targetFragment = mFragmentManager.findFragmentById(container.getId());
        // remove済みのFragmentの場合もあるので判定
        if (targetFragment != null) {
            transaction.remove(targetFragment);
            // commit() throws IllegalStateException once the manager has saved its state, so this
            // uses commitAllowingStateLoss like the show paths.
            transaction.commitAllowingStateLoss();
        }
        // The running fade-in is cleared before GONE, so a fade still in progress does not keep
        // drawing the container after it is hidden.
        container.clearAnimation();
        container.setVisibility(View.GONE);
    }

    /**
     * The container is made visible before the replace, so the is*Visible queries report true
     * straight away, even though the commit runs later.
     */
    private void showFragment(Fragment fragment, View container) {
        container.setVisibility(View.VISIBLE);
        //アニメーション付きで設定
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Every container except voice gets the slide-in animation when the fragment is added and
        // the slide-up animation when it is removed.
        if (container != mVoiceFragmentContainer) {
            transaction.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_in_up);
        }
        // The tag comes from the container. Only the keyword search container sets one in this
        // class, so the others pass null.
        transaction.replace(container.getId(), fragment, (String) container.getTag());
        transaction.commitAllowingStateLoss();
    }

    private void showStickerSticon(Fragment fragment) {
        // hideStampFragment removes the current picker and sets the container GONE, and the next
        // line makes it visible again, so the container is emptied before the new picker goes in.
        hideStampFragment();

        mStampStickerFragmentContainer.setVisibility(View.VISIBLE);

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(mStampStickerFragmentContainer.getId(), fragment, (String) mStampStickerFragmentContainer.getTag());
        transaction.commitAllowingStateLoss();
    }

    /*
     *   カレンダーの表示
     */
    public void showCalendarFragment(final TalkFragment talkFragment) {

        // A new calendar is created on each call. A picked date moves the talk fragment to that
        // date, and dismissing does nothing extra.
        TalkCalendarFragment talkCalendarFragment = new TalkCalendarFragment();
        talkCalendarFragment.setOnDateClickListener(new TalkCalendarFragment.OnDateClickListener() {
            @Override
            public void onDateClick(Date date) {
                talkFragment.moveToDate(date);
            }
        });
        talkCalendarFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        Date date = new Date();

        // The current time is the upper limit, so the calendar offers no date after now.
        talkCalendarFragment.setMaxDate(date);

        // The calendar is shown as a dialog fragment under its class-name tag.
        talkCalendarFragment.show(mFragmentManager, TalkCalendarFragment.class.getSimpleName());
    }

    /*
     *   メッセージ日付検索ダイアログ
     */
    private void showTalkDateSearchDialog() {
        TalkDateSearchDialog talkDateSearchDialog = TalkDateSearchDialog.newInstance();
        // The dialog is added without a container or tag. Committing with state loss allowed
        // avoids an IllegalStateException after the state has been saved.
        mFragmentManager.beginTransaction().add(talkDateSearchDialog, null).commitAllowingStateLoss();
    }

    // トライアル会員など、日付検索不可のユーザー
    private void showCalendarOrPromotion(Context context, TalkFragment talkFragment, App app) {
        // Plus members always get the calendar, and the menu closes first.
        if (app.isPlusMember()) {
            // プラス会員の場合
            hideMenuFragment();
            showCalendarFragment(talkFragment);
        } else {
            // Non-plus users get the calendar only when both preference reads return false. If
            // either returns true, the date-search dialog is shown and the menu stays open.
            if (SharedPreferencesHelper.getBoolean(context, "expired_trial_chat_date_search")
                    || SharedPreferencesHelper.getBooleanInitTrue(context, "jp.garrator.couples.KEY_SHARED_PREFERENCE_SHOW_TALK_DATE_SEARCH_DIALOG")) {
                // 無料会員だけどすでにトライアル期間が終了している場合
                // 1回でもこの日付検索ボタンを押した場合
                showTalkDateSearchDialog();
            } else {
                // 無料会員の場合、はじめの1回だけ制限なく日付検索できる。
                hideMenuFragment();
                showCalendarFragment(talkFragment);
            }
        }
    }

    /**
     * トークのお知らせするアニメーション中にアニメーションの処理をフラグメントにも知らせる
     */
    public void setDuringThinkingOfYouAnimation(boolean duringAnimation) {
        // The fragment is looked up by the voice container id and cast to TalkVoiceFragment. When
        // no voice panel is attached, the flag is dropped.
        Fragment voiceFragment = mFragmentManager.findFragmentById(mVoiceFragmentContainer.getId());
        if (voiceFragment != null) {
            ((TalkVoiceFragment) voiceFragment).setDuringanimation(duringAnimation);
        }
    }
}
