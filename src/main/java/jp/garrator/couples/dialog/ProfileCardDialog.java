/*
 * Shows a full-screen profile card for either the user or the partner, chosen by a Bundle flag,
 * with a daily fortune section when I18nHelper enables it. onCreateDialog reads the arguments,
 * binds every view, fills the profile and then runs the fortune check, which onResume repeats. The
 * fortune is first taken from the local Fortune store and then requested from the server, and each
 * result is drawn only while the dialog is showing. The second bottom button changes the user's
 * own mood, or for the partner dials their number or offers to register one. show always uses one
 * fixed tag and closes an already showing card first.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Fortune;
import jp.garrator.couples.model.Mood;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.home.HomeFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;

import org.json.JSONObject;

/**
 * プロフィールカードダイアログ
 */
public class ProfileCardDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Fixed fragment tag that both show and deleteDialogFragment use to find an earlier card.
     */
    private static final String TAG = "profile_card_dialog";

    /**
     * パートナーID {@link Bundle}キー
     */
    private static final String KEY_PARTNER_ID = "KEY_PARTNER_ID";

    /**
     * 自分かどうか {@link Bundle}キー
     */
    private static final String KEY_FROM_ME = "KEY_FROM_ME";

    /**
     * 今日の占いコンテナ
     */
    private FrameLayout mFortuneContainer;

    /**
     * 自分
     */
    private Myself mMyself;

    /**
     * パートナー
     */
    private User mPartner;

    /**
     * プロフィール画像
     */
    private ImageView mProfileImage;

    /**
     * 自分かどうか
     */
    private boolean mFromMe;

    /**
     * 閉じるボタン
     */
    private ImageView mCloseButton;

    /**
     * ニックネーム
     */
    private TextView mNickname;

    /**
     * 星座
     */
    private TextView mConstellation;

    /**
     * 星座画像
     */
    private ImageView mConstellationImage;

    /**
     * 日付
     */
    private TextView mFortuneDate;

    /**
     * ランク
     */
    private TextView mFortuneRank;

    /**
     * ランクのトレンドImage
     */
    private ImageView mFortuneRankTrendImage;

    /**
     * アイテム
     */
    private TextView mFortuneItem;

    /**
     * コメント
     */
    private TextView mFortuneComment;

    /**
     * 誕生日
     */
    private TextView mBirthday;

    /**
     * 出身地
     */
    private TextView mHometown;

    /**
     * プロフィールボタンをタップした時のListener
     */
    private HomeFragment.ProfileClickListener mProfileClickListener;

    /**
     * プロフコンテンツと占いの間の水平線
     */
    private View mHorizontalBorder;

    /**
     * 占い非表示時の水平線
     */
    private View mHorizontalBorderNotJP;

    /**
     * プロフコンテンツと占いの間の縦線
     */
    private View mVerticalBorder;

    /**
     * Profile button; its background drawable differs between the user's card and the partner's
     * card.
     */
    private LinearLayout mSubmitProfile;
    /**
     * Second bottom button: opens the mood picker on the user's own card and calls the partner on
     * the partner's card.
     */
    private LinearLayout mSubmitOther;

    private ImageView mSubmitOtherIcon;
    private TextView mSubmitOtherText;
    /**
     * Told only after the server accepts a mood change made from this card.
     */
    private MoodChangeListener mMoodChangeListener;

    /**
     * ダイアログを生成します
     *
     * @param partnerId パートナーID
     * @param fromMe    自分かどうか
     * @return ダイアログ
     */
    public static ProfileCardDialog newInstance(long partnerId, boolean fromMe) {
        // Values go into the arguments Bundle so they are still there when the framework recreates
        // the fragment.
        Bundle args = new Bundle();
        args.putLong(KEY_PARTNER_ID, partnerId);
        args.putBoolean(KEY_FROM_ME, fromMe);

        ProfileCardDialog dialog = new ProfileCardDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature request must come before setContentView below.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_fragment_profile_card);
        // The full-screen flag and a fully transparent background leave only the layout's own
        // drawing visible.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // 引数の設定
        setArguments();

        // ビューの設定と取得
        mNickname = (TextView) dialog.findViewById(R.id.dialog_fragment_profile_nickname);
        // Birthday is only ever set when the profile has one, so with no birthday the layout's
        // text stays.
        mBirthday = (TextView) dialog.findViewById(R.id.dialog_fragment_profile_birthday);
        mHometown = (TextView) dialog.findViewById(R.id.dialog_fragment_profile_address);
        mConstellation = (TextView) dialog.findViewById(R.id.dialog_fragment_profile_constellation);
        mConstellationImage = (ImageView) dialog.findViewById(R.id.dialog_fragment_profile_constellation_icon);
        mProfileImage = (ImageView) dialog.findViewById(R.id.dialog_fragment_profile_image);
        mFortuneDate = (TextView) dialog.findViewById(R.id.dialog_fragment_fortune_date);
        mFortuneRank = (TextView) dialog.findViewById(R.id.dialog_fragment_profile_fotune_rank);
        mFortuneRankTrendImage = (ImageView) dialog.findViewById(R.id.dialog_fragment_profile_fotune_rank_trend);
        mFortuneItem = (TextView) dialog.findViewById(R.id.dialog_fragment_profile_item);
        mFortuneComment = (TextView) dialog.findViewById(R.id.dialog_fragment_profile_comment);
        mSubmitProfile = (LinearLayout) dialog.findViewById(R.id.dialog_fragment_profile_submit);
        mSubmitProfile.setOnClickListener(this);
        mSubmitOther = (LinearLayout) dialog.findViewById(R.id.dialog_fragment_other_submit);
        mSubmitOther.setOnClickListener(this);
        mSubmitOtherText = (TextView) dialog.findViewById(R.id.dialog_fragment_other_submit_text);
        mSubmitOtherIcon = (ImageView) dialog.findViewById(R.id.dialog_fragment_other_submit_image);

        mFortuneContainer = (FrameLayout) dialog.findViewById(R.id.dialog_fragment_profile_fortune_container);

        mHorizontalBorder = dialog.findViewById(R.id.dialog_fragment_horizontal_border);
        mHorizontalBorderNotJP = dialog.findViewById(R.id.dialog_fragment_horizontal_border_not_jp);
        mVerticalBorder = dialog.findViewById(R.id.dialog_prof_fragment_view);
        mCloseButton = (ImageView) dialog.findViewById(R.id.dialog_call_close_button);
        mCloseButton.setOnClickListener(this);

        // プロフィールの設定
        if (mFromMe) {
            // mFromMe was read by setArguments earlier in this method, so the arguments must be
            // loaded before this branch.
            setMySelfProfile();
        } else {
            setPartnerProfile();
        }

        // Runs after all views are bound, because it touches the fortune views and the close
        // button.
        refreshFortuneVisibility();

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks again on every resume, so the fortune section matches I18nHelper's current answer
        // each time the card comes back and fetches again when enabled.
        refreshFortuneVisibility();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_call_close_button:
                dismiss();
                break;

            case R.id.dialog_fragment_profile_submit:
                if (mProfileClickListener != null) {
                    mProfileClickListener.onClick();
                }
                dismiss();
                break;
            case R.id.dialog_fragment_other_submit:
                // A tap that Utils reports as a double click is ignored, so a quick second tap
                // opens no second dialog or dial screen.
                if (Utils.isDoubleClickEvent()) {
                    return;
                }

                if (mFromMe) {
                    // 0 is passed as the selected mood when the user has none.
                    long selectedMoodId = 0;
                    if (mMyself.getMood() != null) {
                        selectedMoodId = mMyself.getMood().getIdentity();
                    }
                    MoodSelectDialog dialog = MoodSelectDialog.newInstance(selectedMoodId);
                    dialog.setOnItemSelectListener(new MoodSelectDialog.OnItemSelectListener() {
                        @Override
                        public void onSelect(Mood mood) {
                            if (mMyself != null) {
                                // The new mood is shown at once, before the server replies;
                                // prevMoodId keeps the old id so it can be restored.
                                setEmotion(mood);

                                final long prevMoodId = mMyself.getMoodId();

                                mMyself.setMoodId(mood.getIdentity());
                                // Success only tells mMoodChangeListener; the card already shows
                                // the new mood.
                                mMyself.update(getActivity(), mMyself.getAssociatedDate(), new RequestListener.SuccessListener<List<User>>() {
                                    @Override
                                    public void onResponse(List<User> response) {
                                        if (mMoodChangeListener != null) {
                                            mMoodChangeListener.onChange();
                                        }
                                    }
                                }, new RequestListener.FailureListener() {
                                    @Override
                                    public void onErrorResponse(CouplesError error) {

                                        // On failure, while the card is still on screen, the
                                        // previous mood id and its icon are restored.
                                        if (getDialog() != null && getDialog().isShowing()) {
                                            mMyself.setMoodId(prevMoodId);
                                            setEmotion(mMyself.getMood());
                                        }

                                    }
                                });
                            }
                        }
                    });
                    // The picker is a child of this dialog's fragment, not of the activity.
                    dialog.show(getChildFragmentManager());
                } else {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call. A device with no dialer throws ActivityNotFoundException, which
                    // shows a toast and closes the card.
                    if (mPartner.hasTelNumber()) {
                        Uri uri = Uri.parse("tel:" + mPartner.getTelNumber());
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.shortMessage(getActivity(), R.string.not_callable_device_alert_message);
                            dismiss();
                        }
                    } else {
                        // 電話番号の登録推奨ダイアログ
                        DialogFragment registerTelNumberDialog = RegisterTelNumberDialog.newInstance(mPartner.getIdentity());
                        // The registration dialog goes to this fragment's own manager, not the
                        // child manager, and is tagged with its class name.
                        registerTelNumberDialog.show(getFragmentManager(), RegisterTelNumberDialog.class.getSimpleName());
                    }
                }


                break;
        }
    }

    private void refreshFortuneVisibility() {
        // When fortune is enabled, the container, both borders and the close button are shown and
        // a fetch starts. When it is not, they are hidden and the alternate border is shown
        // instead, so the close button is also hidden.
        if (I18nHelper.isFortuneEnabled(getActivity())) {
            mFortuneContainer.setVisibility(View.VISIBLE);
            mHorizontalBorder.setVisibility(View.VISIBLE);
            mHorizontalBorderNotJP.setVisibility(View.GONE);
            mVerticalBorder.setVisibility(View.VISIBLE);
            mCloseButton.setVisibility(View.VISIBLE);
            fetchFortuneFromIfNeeded();
        } else {
            mFortuneContainer.setVisibility(View.GONE);
            mHorizontalBorder.setVisibility(View.GONE);
            mHorizontalBorderNotJP.setVisibility(View.VISIBLE);
            mVerticalBorder.setVisibility(View.GONE);
            mCloseButton.setVisibility(View.GONE);
        }
    }

    /**
     * 引数の設定
     */
    private void setArguments() {
        Bundle args = getArguments();
        mMyself = Myself.find();
        // The partner comes from the local store by id and may be null; setPartnerProfile checks
        // for that.
        mPartner = User.findByIdentity(args.getLong(KEY_PARTNER_ID));
        mFromMe = args.getBoolean(KEY_FROM_ME);
    }

    /**
     * サーバーからfortuneを取得して、ダイアログのViewを更新します
     */
    private void fetchFortuneFromIfNeeded() {
        // With a stored fortune and the card showing, it is drawn and the server is still asked.
        // With a stored fortune and the card not showing, the method returns without a request.
        // With nothing stored, the request is always sent.
        Fortune fetchedFortune = Fortune.findByFromMe(mFromMe);
        if (fetchedFortune != null) {
            if (getDialog() != null && getDialog().isShowing()) {
                refreshFortune(fetchedFortune);
            } else {
                return;
            }
        }
        // The success path ignores the JSON body and reads the store again by mFromMe. Failures
        // are dropped, so whatever is already shown stays.
        Fortune.get(getActivity(), new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (getDialog() != null && getDialog().isShowing()) {
                    Fortune fetchedFortune = Fortune.findByFromMe(mFromMe);
                    refreshFortune(fetchedFortune);
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    /**
     * fortuneを参照して、ダイアログのViewを更新します
     *
     * @param fortune
     */
    private void refreshFortune(Fortune fortune) {
        // With no title the date line becomes today's month and day, formatted by DateUtils,
        // followed by the fortune suffix string.
        if (fortune.getTitle() != null) {
            mFortuneDate.setText(fortune.getTitle());
        } else {
            mFortuneDate.setText(DateUtils.getMonthDay(getActivity(), new Date().getTime()) + getString(R.string.fortune_of));
        }
        // Rank 0 counts as no rank and leaves the text unchanged; rank 3 becomes "3" followed by
        // the rank label.
        if (fortune.getRank() != 0) {
            mFortuneRank.setText(Integer.toString(fortune.getRank()) + getString(R.string.rank_label));
        }
        mFortuneItem.setText(fortune.getItem() == null
                ? "" : fortune.getItem());
        // The server's "<br />" tags turn into newlines, because a TextView does not render the
        // markup.
        mFortuneComment.setText(fortune.getComment() == null
                ? "" : fortune.getComment().replaceAll("<br />", "\n"));
        Fortune.RankTrendItem rankTrendItem = fortune.getRankTrendItem();
        if (rankTrendItem != null) {
            mFortuneRankTrendImage.setVisibility(View.VISIBLE);
            mFortuneRankTrendImage.setImageResource(rankTrendItem.getImageResId());
        } else {
            // INVISIBLE rather than GONE keeps the trend icon's space, so the surrounding layout
            // does not shift.
            mFortuneRankTrendImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 自分のプロフィールをセットします
     */
    private void setMySelfProfile() {
        if (mMyself != null) {
            mNickname.setText(mMyself.getNickname());
            if (mMyself.getBirthday() != null) {
                mBirthday.setText(DateUtils.getYearMonthDay(mMyself.getBirthday().getTime()));
            }

            String myHometownStr = mMyself.getResidence();
            // Only an empty residence with residence id 0 is replaced by the undefined string; a
            // null residence is passed through as is.
            if ("".equals(myHometownStr) && mMyself.getResidenceId() == 0) {
                myHometownStr = getString(R.string.undefined);
            }
            mHometown.setText(myHometownStr);

            mConstellation.setText(mMyself.getConstellation());
            setConstellation(mMyself.getConstellationType(getActivity()));
            setProfileImage(mMyself.getImageUrl());

            // For the user, the second button starts as the mood button through setEmotion.
            mSubmitProfile.setBackgroundResource(R.drawable.drw_profcard_btn_bottom_radius_bg);
            setEmotion(mMyself.getMood());
        }
    }

    /**
     * A null mood hides the icon and shows the select prompt. An invisible mood loads a local
     * resource; any other mood loads its image URL. Both loads use Glide's IMMEDIATE priority.
     */
    private void setEmotion(Mood mood) {
        if (mood != null) {
            mSubmitOtherIcon.setVisibility(View.VISIBLE);
            mSubmitOtherText.setText(R.string.profile_dialog_emotion_text);
            if (mood.isInvisibleMood()) {
                Glide.with(this)
                        .load(mood.getInvisibleMoodIconResId())
                        .priority(Priority.IMMEDIATE)
                        .into(mSubmitOtherIcon);
            } else {
                Glide.with(this)
                        .load(mood.getImageUrl())
                        .priority(Priority.IMMEDIATE)
                        .into(mSubmitOtherIcon);
            }
        } else {
            mSubmitOtherIcon.setVisibility(View.GONE);
            mSubmitOtherText.setText(R.string.profile_dialog_emotion_select_title);
        }
    }

    /**
     * パートナーのプロフィールをセットします
     */
    private void setPartnerProfile() {
        if (mPartner != null) {
            mNickname.setText(mPartner.getNickname());
            if (mPartner.getBirthday() != null) {
                mBirthday.setText(DateUtils.getYearMonthDay(mPartner.getBirthday().getTime()));
            }

            String partnerHometownStr = mPartner.getResidence();
            if ("".equals(partnerHometownStr) && mPartner.getResidenceId() == 0) {
                partnerHometownStr = getString(R.string.undefined);
            }
            mHometown.setText(partnerHometownStr);

            mConstellation.setText(mPartner.getConstellation());
            setConstellation(mPartner.getConstellationType(getActivity()));
            setProfileImage(mPartner.getImageUrl());

            // For the partner, the second button gets the call label and the phone icon instead of
            // the mood.
            mSubmitProfile.setBackgroundResource(R.drawable.drw_profcard_btn_bottom_left_radius_bg);
            mSubmitOtherText.setText(R.string.call_partner_label);
            mSubmitOtherIcon.setImageResource(R.drawable.icon_profcard_telephone);
        }
    }

    /**
     * 星座をセットします
     *
     * @param constellationType 星座タイプ
     */
    private void setConstellation(User.ConstellationType constellationType) {
        // A null type hides the icon but keeps its space.
        if (constellationType != null) {
            mConstellationImage.setVisibility(View.VISIBLE);
            mConstellationImage.setImageResource(constellationType.getImageId());
        } else {
            mConstellationImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * プロフィール画像をセットします
     *
     * @param imageUrl
     */
    private void setProfileImage(String imageUrl) {
        // Glide loads the image and scales it to fit inside the view, keeping its proportions.
        Glide.with(this)
                .load(imageUrl)
                .fitCenter()
                .into(mProfileImage);
    }

    public void setProfileClickListener(HomeFragment.ProfileClickListener listener) {
        mProfileClickListener = listener;
    }

    public void setMoodChangeListener(MoodChangeListener moodChangeListener) {
        mMoodChangeListener = moodChangeListener;
    }

    @Override
    @Deprecated
    public final void show(FragmentManager manager, String tag) {
        show(manager);
    }

    /**
     * ダイアログを表示します
     *
     * @param manager フラグメントマネージャー
     */
    public void show(FragmentManager manager) {
        // An earlier card that is still showing is closed first, so the new one is added under the
        // same TAG.
        deleteDialogFragment(manager);
        super.show(manager, TAG);
    }

    /**
     * 既に{@link #TAG}を持つダイアログを削除
     *
     * @param fragmentManager フラグメントマネージャー
     */
    private static void deleteDialogFragment(FragmentManager fragmentManager) {
        // The cast assumes that only ProfileCardDialog is ever stored under this TAG.
        ProfileCardDialog prev = (ProfileCardDialog) fragmentManager.findFragmentByTag(TAG);
        if (prev != null) {
            Dialog dialog = prev.getDialog();
            if (dialog != null && dialog.isShowing()) {
                prev.dismiss();
            }
        }
    }

    /**
     * Has a single callback, made after a mood update from this card succeeds on the server.
     */
    public interface MoodChangeListener {
        void onChange();
    }

}
