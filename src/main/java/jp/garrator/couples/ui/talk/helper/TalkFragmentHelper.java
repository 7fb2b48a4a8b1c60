/*
 * Static helpers for the talk screen that show dialogs and keep its content in sync. Most methods
 * build a dialog, attach an anonymous listener that calls back into TalkFragment,
 * TalkMessageHelper, ClipboardHelper or the host activity, and add it through a
 * FragmentTransaction or show(). Two methods fetch remote data and then update the screen:
 * fetchBackgroundImage refreshes the background through a delayed Glide load, and
 * getLatestContents merges stored messages into the adapter. The only state kept between calls is
 * a persisted visit counter, which showBackgroundTutorialDialogIfNeeded reads and advances on
 * every call.
 */
package jp.garrator.couples.ui.talk.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.TalkMessageAdapter;
import jp.garrator.couples.dialog.ChatTutorialDialog;
import jp.garrator.couples.dialog.ImageAlertDialog;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.dialog.LocationInfoDialog;
import jp.garrator.couples.dialog.NoProfileCardDialog;
import jp.garrator.couples.dialog.ProfileCardDialog;
import jp.garrator.couples.helper.ClipboardHelper;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.home.HomeFragment;
import jp.garrator.couples.ui.other.MenuItemActivity;
import jp.garrator.couples.ui.other.OtherFragment;
import jp.garrator.couples.ui.talk.BackgroundImageActivity;
import jp.garrator.couples.ui.talk.TalkFirstSendFinishTutorialFragment;
import jp.garrator.couples.ui.talk.TalkFragment;
import jp.garrator.couples.ui.talk.TalkHelper;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.FragmentUtil;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.PostTalkWithURLThumbView;
import jp.garrator.couples.view.TalkListView;

/**
 * TalkFragment用のヘルパクラス
 */
public class TalkFragmentHelper {

    /**
     * 入力文字列が空または空ではないときのボタンの表示を制御します。
     * @param inputText 入力文字列
     * @param sendButton 送信ボタン
     * @param heartButton タップするとハートを飛ばすボタン
     */
    public static void updateSendButtonState(
            String inputText,
            Button sendButton, ImageButton heartButton) {
        // TextUtils.isEmpty treats both null and "" as empty, while whitespace-only text counts as
        // non-empty and shows the send button. In every case exactly one of the two buttons is
        // visible.
        if (TextUtils.isEmpty(inputText)) {
            sendButton.setVisibility(View.GONE);
            heartButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            heartButton.setVisibility(View.GONE);
        }
    }

    /**
     * 画像添付の確認ダイアログを表示する。
     * @param context
     * @param mPhotoUri
     * @param talkFragment
     * @param fragmentManager
     */
    public static void showImageDialog(
            Context context,
            Uri mPhotoUri,
            final TalkFragment talkFragment,
            FragmentManager fragmentManager) {
        // A null URI shows no dialog and gives no feedback to the caller.
        if (mPhotoUri != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The bitmap is decoded from the URI before the dialog exists, and the URI's string
            // form is passed as the image path that later reaches sendPhoto.
            ImageAlertDialog imageDialog = ImageAlertDialog.newInstance(ImageHelper.createBitmapFromUri(context, mPhotoUri), mPhotoUri.toString());
            imageDialog.setListener(new ImageAlertDialog.ImageDialogListener() {
                @Override
                public void onImagePositiveButtonClicked(Bitmap compressedBitmap, String imagePath) {
                    // ダイアログにOKされたら写真を送る
                    talkFragment.sendPhoto(compressedBitmap, imagePath);
                }

                @Override
                public void onImageNegativeButtonClicked() {
                    // NOP
                }
            });
            ft.add(imageDialog, null);
            // commitAllowingStateLoss lets the commit run even after the activity has saved its
            // state, at the cost that the dialog may not be restored afterwards.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * トークのメッセージをコピーするメニューを表示する
     * @param message
     */
    public static void showCopyMessageDialog(
            final Context context,
            final String message,
            FragmentManager fragmentManager) {
        final Resources res = context.getResources();
        // The menu labels come from a string array resource, so a label's position in that array
        // decides which action it triggers.
        String[] contents = res.getStringArray(R.array.chat_message_copy_dialog);
        ListDialog dialog = ListDialog.newInstance(contents);
        dialog.setListener(new ListDialog.ListDialogListener() {
            @Override
            public void returnContent(String content) {
            }

            @Override
            public void returnPosition(int which) {
                // Only position 0 (copy) does anything, and it copies the message passed to this
                // method. Every other position, and the returnContent callback, is ignored.
                switch (which) {
                    case 0:
                        String toastMessage = res.getString(R.string.clip_data_helper_success_copy);
                        ClipboardHelper.copyText(context, message, toastMessage);
                        break;

                    default:
                        break;
                }
            }
        });
        // The tag is the ListDialog simple class name, the same tag that showResendMenu uses.
        dialog.show(fragmentManager, ListDialog.class.getSimpleName());
    }

    /**
     * 位置情報をオンにするかどうかを促すダイアログを表示する
     * @param talkFragment
     * @param fragmentManager
     */
    public static void showLocationInfoDialog(
            final TalkFragment talkFragment, final FragmentManager fragmentManager) {
        // The dialog is added without a container, so it is shown as a dialog rather than placed
        // in a layout.
        FragmentTransaction ft = fragmentManager.beginTransaction();

        LocationInfoDialog locationInfoDialog = LocationInfoDialog.newInstance();
        locationInfoDialog.setCancelable(false); //ダイアログ外を押しても非表示にさせないようにする
        locationInfoDialog.setListener(new LocationInfoDialog.LocationInfoDialogListener() {
            @Override
            public void onLocationInfoDialogClick() {
                // 設定画面へ遷移
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The result comes back to talkFragment's onActivityResult under request code
                // REQUEST_LOCATION.
                talkFragment.startActivityForResult(intent, TalkFragment.REQUEST_LOCATION);
            }
        });
        // The tag is null, so this dialog cannot be looked up by tag later.
        ft.add(locationInfoDialog, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * チャットの背景選択を促すダイアログを表示する
     * 5回目Visit以降に一度表示する
     * また、30回ごとに1回表示する
     * @param context
     * @param talkFragment
     * @param fragmentManager
     */
    public static void showBackgroundTutorialDialogIfNeeded(
            final Context context,
            final TalkFragment talkFragment,
            final FragmentManager fragmentManager) {
        // The count is read before the check and stored as count + 1 at the end, so it holds the
        // number of earlier calls to this method.
        int numChatVisited = TutorialHelper.getNumChatVisited(context);
        // The dialog shows only when the beginner tutorial is off, the background has never been
        // changed, and the count is 5, 35, 65 and so on. For a count of 35, (35 - 5) % 30 == 0, so
        // it shows. For 6 the remainder is 1, and for 0 Java gives -5 % 30 == -5, so neither
        // shows.
        if (!TutorialHelper.showBeginnerTutorial(context) && !TutorialHelper.isBackgroundChange(context)
                && (numChatVisited - 5) % 30 == 0) {
            FragmentTransaction tr = fragmentManager.beginTransaction();
            ChatTutorialDialog dialog = ChatTutorialDialog.newChatBackgroundTutorial();
            dialog.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FragmentがDestroyされている場合は押下しても何もしない
                    if (!FragmentUtil.isInactive(talkFragment)) {
                        // The result comes back to talkFragment's onActivityResult under request
                        // code REQUEST_BACKGROUND_IMAGE.
                        talkFragment.startActivityForResult(BackgroundImageActivity.createIntent(context), TalkFragment.REQUEST_BACKGROUND_IMAGE);
                    }
                }
            });
            if(!fragmentManager.getFragments().contains(dialog)) {
                tr.add(dialog, null);
            }
            tr.commitAllowingStateLoss();
            // executePendingTransactions runs the commit now instead of leaving it queued for the
            // main thread.
            fragmentManager.executePendingTransactions();
        }
        // The counter advances on every call, whether or not the dialog was shown.
        TutorialHelper.setNumChatVisited(context, (numChatVisited + 1));
    }

    /**
     * 最初のメッセージ返信がされたことをトーク部屋で知らせるダイアログを表示する
     * @param activity
     * @param fragmentManager
     */
    public static void showTutorialCompleteDialog(
            final Activity activity, FragmentManager fragmentManager) {
        TalkFirstSendFinishTutorialFragment tutorialFragment = new TalkFirstSendFinishTutorialFragment();
        tutorialFragment.setOnClickSubmitListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap starts the beginner tutorial only when the host is a MainActivity. With
                // any other activity the tap does nothing here.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showBeginnerTutorial();
                }
            }
        });
        // With setCancelable(false), this dialog goes away only through its own controls.
        tutorialFragment.setCancelable(false); // ダイアログ外を押しても非表示にさせないようにする
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(tutorialFragment, null);
        // Like the other dialogs, it is added with a null tag and committed with
        // commitAllowingStateLoss.
        ft.commitAllowingStateLoss();
    }

    /**
     * トーク送信に失敗したときに、再送信あるいは削除のメニューを表示する
     * @param context
     * @param talkMessage
     * @param fragmentManager
     * @param talkFragment
     * @param adapter
     */
    public static void showResendMenu(
            final Context context,
            final TalkMessage talkMessage,
            FragmentManager fragmentManager,
            final TalkFragment talkFragment,
            final TalkMessageAdapter adapter) {
        // The resend menu's order comes from this array: position 0 resends, position 1 deletes,
        // and any other position does nothing.
        String[] contents = context.getResources().getStringArray(R.array.chat_message_resend_dialog);
        ListDialog dialog = ListDialog.newInstance(contents);
        dialog.setListener(new ListDialog.ListDialogListener() {
            @Override
            public void returnContent(String content) {
            }

            @Override
            public void returnPosition(int which) {
                switch (which) {
                    case 0:
                        // Resending hands the fragment and adapter to TalkMessageHelper so the
                        // message list can be updated from there.
                        TalkMessageHelper.resendTalkMessage(context, talkMessage, talkFragment, adapter);
                        break;

                    case 1:
                        TalkMessageHelper.deleteTalkMessage(talkMessage, adapter);
                        break;

                    default:
                        break;
                }
            }
        });
        dialog.show(fragmentManager, ListDialog.class.getSimpleName());
    }

    /**
     * 自分あるいはパートナーのプロフィールカードを表示する。
     * @param context
     * @param fragmentManager
     * @param isMyself 自分のものか
     */
    public static void showProfileCard(
            final Context context,
            FragmentManager fragmentManager,
            boolean isMyself) {
        // メニュー画面に遷移
        HomeFragment.ProfileClickListener listener = new HomeFragment.ProfileClickListener() {
            @Override
            public void onClick() {
                // One listener is shared by all four dialog variants, and each of them opens the
                // profile menu screen.
                context.startActivity(MenuItemActivity.createIntent(context, OtherFragment.GridMenuType.PROFILE));
            }
        };
        // Myself.find() is loaded in both branches because even the partner branch needs
        // getPartnerId().
        Myself myself = Myself.find();
        if (isMyself) {
            // 自分のプロフィールカードの場合
            if (myself.isProfileCard()) {
                // Both branches pass myself.getPartnerId(). The boolean argument is what separates
                // the user's own card (true) from the partner's (false).
                ProfileCardDialog dialog = ProfileCardDialog.newInstance(myself.getPartnerId(), true);
                dialog.setProfileClickListener(listener);
                dialog.show(fragmentManager);
            } else {
                NoProfileCardDialog dialog = NoProfileCardDialog.newInstance(true);
                dialog.setProfileClickListener(listener);
                dialog.show(fragmentManager);
            }
        } else {
            // 相手のプロフィールカードの場合
            User partner = User.findByIdentity(myself.getPartnerId());
            if (partner.isProfileCard()) {
                ProfileCardDialog dialog = ProfileCardDialog.newInstance(myself.getPartnerId(), false);
                dialog.setProfileClickListener(listener);
                dialog.show(fragmentManager);
            } else {
                NoProfileCardDialog dialog = NoProfileCardDialog.newInstance(false);
                dialog.setProfileClickListener(listener);
                dialog.show(fragmentManager);
            }
        }
    }

    /**
     * トーク設定を取得し、背景画像が変更されていれば反映する。
     * @param context
     * @param talkFragment
     * @param adapter
     */
    public static void fetchBackgroundImage(
            final Context context, final TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        // The success callback receives a Boolean telling whether the background changed. The
        // failure listener is empty, so an error leaves the screen unchanged.
        TalkMessage.fetchTalkSettings(context, new RequestListener.SuccessListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isBgChanged) {
                        // The response can arrive after the fragment is gone, so all UI work is
                        // skipped when FragmentUtil.isInactive reports it inactive.
                        if (!FragmentUtil.isInactive(talkFragment)) {
                            // 背景画像が変更されていれば更新
                            // 少し遅らせて反映
                            if (isBgChanged) {
                                // The view is captured now and used after the delay, so the
                                // delayed load targets this view even if getView() changes later.
                                final View talkFragmentView = talkFragment.getView();
                                Utils.hideIME(context, talkFragmentView);
                                // A Handler made with no arguments is bound to the looper of the
                                // thread running this callback. The Runnable sets the background
                                // about 200 ms after the keyboard is hidden.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setBackgroundImage(context, talkFragmentView);
                                    }
                                }, 200);
                            }
                            // The adapter is refreshed whether or not the background changed. A
                            // null adapter is allowed and simply skipped.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                }
        );
    }

    /**
     * 対応するURLから背景画像の情報を取得して設定する
     * @param view
     */
    public static void setBackgroundImage(Context context, View view) {
        // URLから背景画像を表示
        String backgroundImageUrl = TalkHelper.getBackgroundImageUrl(context);

        // A null or empty URL returns at once and leaves whatever image is already shown.
        if (!TextUtils.isEmpty(backgroundImageUrl)) {
            ImageView backgroundImageView = (ImageView) view.findViewById(R.id.fragment_talk_background_image_view);
            // thumbnail(0.3f) loads a version at 30% of full size first, so a preview appears
            // while the full image loads. dontAnimate shows it without Glide's default transition.
            Glide.with(context)
                    .load(backgroundImageUrl)
                    .dontAnimate()
                    .thumbnail(0.3f)
                    .into(backgroundImageView);
        }
    }

    /**
     * 共有文字列が存在するかを確認して、存在するときはそれをEditTextにセットする。
     * @param activity
     * @param bundle
     * @param postTalkView
     */
    public static void setShareStringIfExists(
            FragmentActivity activity, Bundle bundle, PostTalkWithURLThumbView postTalkView) {
        // 値を取得できたら専用のViewのEditTextにセットする
        if (bundle != null) {

            // When a bundle is present, the activity intent's action is cleared, so later reads of
            // that intent see no action.
            Intent intent = activity.getIntent();
            if (intent != null) {
                intent.setAction(null);
            }
            // 解析済みURLから送信する場合
            long linkId = bundle.getLong("jp.garrator.couples.KEY_BUNDLE_LINK_ID", -1L);
            if (linkId > 0L) {
                // The link is looked up by id, attached to the view, and its URL is placed in the
                // text field.
                Link link = Link.findByIdentity(linkId);
                postTalkView.setLink(link);
                postTalkView.setEditText(link.getUrl());
                return;
            }

            // 初期文字列が渡された場合
            String sharedString = bundle.getString("jp.garrator.couples.KEY_BUNDLE_INITIAL_FROM", null);
            if (!TextUtils.isEmpty(sharedString)) {
                postTalkView.setEditText(sharedString);
                return;
            }

            // This getString call has no default, so a missing key gives null, which
            // TextUtils.isEmpty treats as empty.
            sharedString = bundle.getString("ARGS_SHARE_URL");
            if (!TextUtils.isEmpty(sharedString)) {
                postTalkView.setEditText(sharedString);
            }
        }
    }

    /**
     * 表示中のトークメッセージと比較する最大件数
     */
    private static final int SHOWN_LATEST_TALK_CHECK_NUMBER = 20;

    /**
     * 既に表示されている最新のトークメッセージ20件を取ってきて、
     * 取得した最新のものと比較して新規が存在する場合に表示する
     * @param context
     * @param talkFragment
     * @param talkListView
     * @param adapter
     * @param updateLastReadAt
     */
    public static void getLatestContents(
            final Context context,
            final TalkFragment talkFragment,
            final TalkListView talkListView,
            final TalkMessageAdapter adapter, boolean updateLastReadAt) {
        // getTalkContents is given two success listeners and two failure listeners. Only the first
        // success listener does any work.
        TalkMessage.getTalkContents(
                context,
                updateLastReadAt,
                TalkMessage.Type.TALK_MESSAGES,
                new RequestListener.SuccessListener<List<TalkMessage>>() {
                    @Override
                    public void onResponse(List<TalkMessage> talkMessages) {
                        // The server list passed to onResponse is not used. The AsyncTask reads
                        // the stored latest messages on a pool thread, and onPostExecute then
                        // changes the adapter on the main thread.
                        new AsyncTask<Void, Void, List<TalkMessage>>() {
                            @Override
                            protected List<TalkMessage> doInBackground(Void... params) {
                                // 保存済みの最新トークメッセージを取得する
                                return TalkMessage.findLatestTalkMessages();
                            }
                            @Override
                            protected void onPostExecute(List<TalkMessage> currentLatestTalkMessages) {
                                super.onPostExecute(currentLatestTalkMessages);

                                List<TalkMessage> currentShownLatestTalkMessages = new ArrayList<>();
                                // checkNumber is the number of displayed messages, capped at
                                // SHOWN_LATEST_TALK_CHECK_NUMBER (20). It limits how far back from
                                // the end of the adapter the comparison looks.
                                int checkNumber = adapter.getCount();
                                // 表示されている最新のものが存在しない場合はそのまま全表示して終了
                                if (checkNumber == 0) {
                                    // With nothing displayed yet, every stored message is added as
                                    // is, and no duplicate check is needed.
                                    adapter.addAll(currentLatestTalkMessages);
                                    adapter.notifyDataSetChanged();
                                    if (talkListView.isInBottom()) {
                                        // The list jumps to its last item only if the user was
                                        // already at the bottom, so someone reading older messages
                                        // is not pulled down.
                                        talkListView.setSelection(adapter.getCount() - 1);
                                    }
                                    return;
                                } else {
                                    // 現状反映されている最大数の件数の数だけチェックする
                                    if (checkNumber > SHOWN_LATEST_TALK_CHECK_NUMBER) {
                                        checkNumber = SHOWN_LATEST_TALK_CHECK_NUMBER;
                                    }
                                }

                                // 最新のメッセージが存在しない場合はそのまま終了
                                if (currentLatestTalkMessages.size() == 0) {
                                    return;
                                }

                                // 取得したリストの先頭と末尾が、表示中のものと同じを指しているときは
                                // 「まだ表示されている最新のメッセージと同じものを表示しようとしている」ということなので
                                // notifyDataSetChangedだけしてOK
                                if (currentLatestTalkMessages.get(0).equals(adapter.getItem(adapter.getCount() - checkNumber)) &&
                                        currentLatestTalkMessages.get(currentLatestTalkMessages.size() - 1).equals(adapter.getItem(adapter.getCount() - 1))) {
                                    adapter.notifyDataSetChanged();
                                    return;
                                } else { // 一致してなかった場合すでに保持しているトークメッセージより新しいものかもしれないかどうかは不明なので確認すべき
                                    TalkMessage beforeLatestTalkMessageFromServer = currentLatestTalkMessages.get(0);
                                    // The loop walks backward from the last shown message, up to
                                    // checkNumber items, and collects each one it passes. It stops
                                    // when a shown message equals the first stored message,
                                    // removes every collected item, and appends the whole stored
                                    // list.
                                    for (int i = 0; i < checkNumber; i++) {
                                        // 下から順に、adapterの最新の件数を順に見ていき
                                        // 取得したものの先頭と合致するものがあったら止める
                                        TalkMessage currentLatestTalkMessage = adapter.getItem(adapter.getCount() - (i + 1));
                                        // The match depends on TalkMessage.equals. Example: shown
                                        // [A,B,C] and stored [B,C,D]. At i=0, C does not equal B
                                        // and is collected. At i=1, B matches and is collected. C
                                        // and B are removed and B,C,D appended, giving [A,B,C,D].
                                        boolean isDuplicatedLatestTalkMessage = beforeLatestTalkMessageFromServer.equals(currentLatestTalkMessage);
                                        if (isDuplicatedLatestTalkMessage) {
                                            currentShownLatestTalkMessages.add(currentLatestTalkMessage);
                                            // 重複するので一度表示されていたメッセージ一覧から削除
                                            for (TalkMessage oldTalkMessage : currentShownLatestTalkMessages) {
                                                adapter.remove(oldTalkMessage);
                                            }
                                            // 消して残ったものに対して新着のメッセージを追加し更新する
                                            adapter.addAll(currentLatestTalkMessages);
                                            adapter.notifyDataSetChanged();
                                            if (talkListView.isInBottom()) {
                                                talkListView.setSelection(adapter.getCount() - 1);
                                            }
                                            // If no match is found within checkNumber items, the
                                            // loop ends without changing the adapter.
                                            return;
                                        } else {
                                            currentShownLatestTalkMessages.add(adapter.getItem(adapter.getCount() - (i + 1)));
                                        }
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new RequestListener.SuccessListener<List<TalkMessage>>() {
                    @Override
                    public void onResponse(List<TalkMessage> response) {
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                },
                new RequestListener.FailureListener(){
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                }
        );
    }
}
