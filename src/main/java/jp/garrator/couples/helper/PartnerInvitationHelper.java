/*
 * Decides whether to open PartnerInvitationActivity for a user without a partner. It stores the
 * flags, deadlines and per-screen display counters behind that decision in SharedPreferences
 * through SharedPreferencesHelper. showPartnerInvitationActivity checks tutorial, partner and
 * deadline state; then, after a delay, it either opens the screen or asks
 * hasCoupleInvitationLimit, which both answers and updates the stored counters. When the screen is
 * not opened, the OnFinishListener is called instead; when it is opened, the listener is passed
 * into the activity's intent. The remaining static methods read and write single preference keys.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import jp.garrator.couples.model.Myself;
import jp.garrator.couples.ui.PartnerInvitationActivity;

public class PartnerInvitationHelper {

    /**
     * Stored per-key status values: 0 means a first-only invitation has not been shown yet, 1 that
     * it has been handled.
     */
    private final static int FIRST_INVITATION = 0;
    private final static int FIRST_INVITATION_COMP = 1;
    /**
     * Caps both the per-key count of repeatable invitations and the shared counter that spaces
     * them out.
     */
    private final static int COUNT_MAX_INVITATION = 2; // 特定機能（初回以外）の画面遷移で出る回数

    public static final String KEY_SHARED_WELCOME_SUCCESS_DIALOG = "jp.garrator.couples.KEY_SHARED_WELCOME_SUCCESS_DIALOG";

    public static final String SP_KEY_PARTNERINVITATION_TIME = "SP_KEY_PARTNERINVITATION_TIME";
    public static final String SP_KEY_PARTNERINVITATION_LIMIT_TIME = "SP_KEY_PARTNERINVITATION_LIMIT_TIME";
    private static final String SP_KEY_PARTNERINVITATION_PAIRMATCHING_NOTMERGE = "SP_KEY_PARTNERINVITATION_PAIRMATCHING_NOTMERGE";

    public static final String SP_KEY_PARTNERINVITATION_FROM_LOGIN = "SP_KEY_PARTNERINVITATION_FROM_LOGIN";

    /**
     * Shared counter across all keys whose flag is false. It cycles 0, 1, 2 and back to 0, and
     * those invitations can show only on its 0 step.
     */
    private final static String SP_KEY_COMMON_PARTNERINVITATION = "SP_KEY_COMMON_PARTNERINVITATION";

    private static PartnerInvitationHelper mPartnerInvitationHelper;

    /**
     * Lazily creates one shared instance on the first call and returns it afterwards.
     */
    public static PartnerInvitationHelper newInstance() {
        if (mPartnerInvitationHelper == null)
            mPartnerInvitationHelper = new PartnerInvitationHelper();
        return mPartnerInvitationHelper;
    }

    /**
     * Couples版にてパートナー招待表示の判断
     * @param context
     */
    public void showPartnerInvitationActivity(final Context context, final CoupleInvitationKey keyName, final OnFinishListener listener, long startOffsetTime) {
        // Each early exit reports completion through the listener right away, so callers can
        // continue their own flow when no invitation will appear.
        if (TutorialHelper.showBeginnerTutorial(context) && TutorialHelper.getStartTutorial(context)) {
            if (listener != null) {
                listener.onFinish();
            }
            return;
        }

        if (Myself.find().hasPartner()) {
            if (listener != null) {
                listener.onFinish();
            }
            return;
        }

        // Skips while a stored invitation deadline is still in the future and the invite-mail-sent
        // flag is set.
        if (hasPartnerExpirationDate(context) && SharedPreferencesHelper.getBoolean(context, "SP_KEY_INVITE_MAIL_SEND")) {
            if (listener != null) {
                listener.onFinish();
            }
            return;
        }

        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the main thread; the checks below run after startOffsetTime
        // milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no key the screen opens unconditionally; with a key the stored counters
                // decide, and reading them also advances them.
                if (keyName == null) {
                    Intent partnerIntent = PartnerInvitationActivity.createIntent(context, listener);
                    context.startActivity(partnerIntent);
                } else {
                    if (hasCoupleInvitationLimit(context, keyName)) {
                        Intent partnerIntent = PartnerInvitationActivity.createIntent(context, listener);
                        context.startActivity(partnerIntent);
                    } else {
                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                }
            }
        }, startOffsetTime);
    }

    /**
     * couplesでパートナーの招待期限を判断するため
     * @param context
     * @return true:まだ期限前、false:期限切れ
     */
    public static boolean hasPartnerExpirationDate(Context context) {
        // A stored end time of 0 or less means no deadline and gives false, as does a time that
        // has already passed.
        return SharedPreferencesHelper.getLong(context, SP_KEY_PARTNERINVITATION_TIME) > 0 && System.currentTimeMillis() < SharedPreferencesHelper.getLong(context, SP_KEY_PARTNERINVITATION_TIME);
    }

    public static void setPartnerExpirationDate(Context context, long endTime) {
        SharedPreferencesHelper.save(context, SP_KEY_PARTNERINVITATION_TIME, endTime);
    }

    public static long getPartnerExpirationDate(Context context) {
        return SharedPreferencesHelper.getLong(context, SP_KEY_PARTNERINVITATION_TIME);
    }

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * 表示制限のキー
     * firstFlg : まず一回、後ほど2回まで
     */
    public enum CoupleInvitationKey {
        SP_KEY_TREND_INVITATION(false),                                     // トレンド投稿
        SP_KEY_ANNIVERSARY_CREATE_INVITATION(false),                        // 記念日登録
        SP_KEY_ANNIVERSARY_EDIT_INVITATION(false),                          // 記念日編集
        SP_KEY_ALBUM_CREATE_INVITATION(false),                              // アルバム作成
        SP_KEY_STAMP_DL_INVITATION(true),                                   // リアクションスタンプDL
        SP_KEY_PlUS_MEMBER_INVITATION(true),                                // プラス会員
        SP_KEY_QA_INVITATION(true),                                         // Q&A
        SP_KEY_TUTORIAL_INVITATION(true),                                   // チュートリアル
        SP_PARTNER_INVITATION_HOME_FIRST_ACTION(true),                      // HOME画面初回表示時
        ;

        /**
         * True keys show at most once, tracked only by their own status; false keys share the
         * common counter and show up to twice each.
         */
        private final boolean mFirstFlg;

        CoupleInvitationKey(boolean firstFlg) {
            mFirstFlg = firstFlg;
        }

        public boolean getFirstFlg() {
            return mFirstFlg;
        }
    }

    /**
     * A null key matches nothing and returns false without writing. For a first-only key, the
     * status becomes 1 on the first call even when the login flag suppresses the display, so that
     * invitation never shows later.
     */
    public static boolean hasCoupleInvitationLimit(Context context, CoupleInvitationKey keyName) {
        boolean isShowInvitation = false;

        for (CoupleInvitationKey key : CoupleInvitationKey.values()) {
            if (keyName == key) {
                int showInvitationStatus = SharedPreferencesHelper.getInteger(context, key.name());

                if (keyName.getFirstFlg()) {
                    if (showInvitationStatus == FIRST_INVITATION) {
                        SharedPreferencesHelper.save(context, key.name(), FIRST_INVITATION_COMP);
                        // ログイン時の招待を飛ばす
                        if (!SharedPreferencesHelper.getBoolean(context, SP_KEY_PARTNERINVITATION_FROM_LOGIN)) {
                            isShowInvitation = true;
                        }
                    }
                } else {
                    // Trace for a repeatable key starting at 0 with common 0: call 1 shows it
                    // (common 1, key 1), call 2 sets common 2, call 3 resets common to 0, and call
                    // 4 shows it again (key 2). After that the key stays at 2 and never shows,
                    // while the common counter keeps cycling.
                    int commonInvitationStatus = SharedPreferencesHelper.getInteger(context, SP_KEY_COMMON_PARTNERINVITATION);

                    if (commonInvitationStatus == 0) {
                        commonInvitationStatus++;
                        SharedPreferencesHelper.save(context, SP_KEY_COMMON_PARTNERINVITATION, commonInvitationStatus);

                        if (showInvitationStatus < COUNT_MAX_INVITATION) {
                            showInvitationStatus++;
                            SharedPreferencesHelper.save(context, key.name(), showInvitationStatus);
                            isShowInvitation = true;
                        }

                    } else if (commonInvitationStatus < COUNT_MAX_INVITATION) {
                        commonInvitationStatus++;
                        SharedPreferencesHelper.save(context, SP_KEY_COMMON_PARTNERINVITATION, commonInvitationStatus);
                    } else {
                        SharedPreferencesHelper.save(context, SP_KEY_COMMON_PARTNERINVITATION, 0);
                    }
                }
                break;
            }
        }
        return isShowInvitation;
    }

    /**
     * Welcomeのダイアログが表示されるかどうか
     */
    public static boolean showWelcomeSuccessDialog(Context context) {
        return SharedPreferencesHelper.getBoolean(context, KEY_SHARED_WELCOME_SUCCESS_DIALOG);
    }

    public static void setWelcomeSuccessDialog(Context context, boolean bSwitch) {
        SharedPreferencesHelper.save(context, KEY_SHARED_WELCOME_SUCCESS_DIALOG, bSwitch);
    }

    public static void setPartnerInvitationLimitTime(Context context, long limitTime) {
        SharedPreferencesHelper.save(context, SP_KEY_PARTNERINVITATION_LIMIT_TIME, limitTime);
    }

    public static long getPartnerInvitationLimitTime(Context context) {
        return SharedPreferencesHelper.getLong(context, SP_KEY_PARTNERINVITATION_LIMIT_TIME);
    }

    /**
     * 仮会員から会員に移ったときにペアマッチベースが未マージの場合の判定
     * 未マージの場合のみtrue
     * @param context
     * @param isNotMerge
     */
    public static void setIsPairMatchingNotMerged(Context context, boolean isNotMerge) {
        SharedPreferencesHelper.save(context, SP_KEY_PARTNERINVITATION_PAIRMATCHING_NOTMERGE, isNotMerge);
    }

    public static boolean isPairMatchingNotMerged(Context context) {
        return SharedPreferencesHelper.getBoolean(context, SP_KEY_PARTNERINVITATION_PAIRMATCHING_NOTMERGE);
    }
}
