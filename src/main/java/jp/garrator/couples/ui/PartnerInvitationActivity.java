/*
 * Drives the partner-invitation flow by hosting a chain of dialogs. onCreate checks the partner
 * state and stored invitation data to choose the first dialog. Each share button on the invitation
 * dialog goes through a confirmation dialog, then hands the message to LINE, mail, a share chooser
 * or the clipboard. Coming back from a launched app reaches onActivityResult, which asks whether
 * the partner was invited and, on yes, stores a one-day limit time and the mail-sent flag. Shared
 * preferences carry this state between launches, and the static finish listener fires once when
 * the activity closes.
 */
package jp.garrator.couples.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;

import java.net.URLEncoder;
import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.PartnerInvitationCompleteDialog;
import jp.garrator.couples.dialog.PartnerInvitationConfirmationDialog;
import jp.garrator.couples.dialog.PartnerInvitationDialog;
import jp.garrator.couples.dialog.PartnerInvitationUnapprovedDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.dialog.WelcomeAboutCopyDialog;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.request.UserActionsRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

import org.json.JSONObject;

public class PartnerInvitationActivity extends BaseActivity implements BaseDialogFragment.OnDismissListener {
    /**
     * Preference flag set true once the user confirms the invitation was sent. While an expiration
     * date is stored, onCreate reads it to show the complete dialog instead of the invitation
     * dialog.
     */
    public static final String SP_KEY_INVITE_MAIL_SEND = "SP_KEY_INVITE_MAIL_SEND";
    /**
     * Preference flag set true when the copy dialog is dismissed and set back to false on a
     * confirmed invitation.
     */
    private static final String SP_KEY_INVITE_COPY_URL = "SP_KEY_INVITE_COPY_URL";
    /**
     * Intent extra key. Only createIntentInvitationUnapproved sets it, and onCreate tests it right
     * after the partner check.
     */
    private static final String PARTNER_LIMIT_TIME_NAME = "PARTNER_LIMIT_TIME_NAME";
    /**
     * Static, so it outlives any single activity instance. The two-argument createIntent sets it
     * and dismiss clears it after running it.
     */
    public static PartnerInvitationHelper.OnFinishListener sOnFinishListener;

    public static Intent createIntent(Context context) {
        return new Intent(context, PartnerInvitationActivity.class);
    }

    private static final String PARTNER_INVITATION_DIALOG_TAG = "PARTNER_INVITATION_DIALOG_TAG";
    private static final String WELCOME_ABOUT_COPY_DIALOG_TAG = "WELCOME_ABOUT_COPY_DIALOG_TAG";
    private static final String PARTNER_INVITATION_CONFIRMATION_DIALOG_TAG = "PARTNER_INVITATION_CONFIRMATION_DIALOG_TAG";
    private static final String PARTNER_INVITATION_COMPLETE_DIALOG_TAG = "PARTNER_INVITATION_COMPLETE_DIALOG_TAG";
    private static final String PARTNER_INVITATION_UNAPPROVED_DIALOG_TAG = "PARTNER_INVITATION_UNAPPROVED_DIALOG_TAG";

    /**
     * Request codes passed to startActivityForResult; onActivityResult treats all four the same
     * way.
     */
    public static final int REQUEST_LINE = 1;
    public static final int REQUEST_SMS = 2;
    public static final int REQUEST_MAIL = 3;
    public static final int REQUEST_URL = 4;
    private Myself mMyself;

    /**
     * Every share callback follows the same order: show the confirmation dialog, and only on OK
     * record the create_invite action and then share. Cancel does nothing.
     */
    private PartnerInvitationDialog.OnShareButtonClickListener mOnShareButtonClickListener = new PartnerInvitationDialog.OnShareButtonClickListener() {

        public void onShareMail(final String inviteMessageHtml) {
            showPartnerInvitationConfirmationDialog(new PartnerInvitationConfirmationDialog.PartnerInvitationConfirmation() {
                @Override
                public void onOkClick() {
                    createAction();
                    shareMail(inviteMessageHtml);
                }

                @Override
                public void onCancel() {

                }
            });
        }

        @Override
        public void onShareUrlCopy(final String expireDate, final String inviteMessage) {
            showPartnerInvitationConfirmationDialog(new PartnerInvitationConfirmationDialog.PartnerInvitationConfirmation() {
                @Override
                public void onOkClick() {
                    createAction();
                    shareUrlCopy(expireDate, inviteMessage);
                }

                @Override
                public void onCancel() {

                }
            });
        }

        @Override
        public void onShareLine(final String inviteMessage) {
            showPartnerInvitationConfirmationDialog(new PartnerInvitationConfirmationDialog.PartnerInvitationConfirmation() {
                @Override
                public void onOkClick() {
                    createAction();
                    shareLine(inviteMessage);
                }

                @Override
                public void onCancel() {

                }
            });
        }

        @Override
        public void onShareUrl(final String inviteMessage) {
            showPartnerInvitationConfirmationDialog(new PartnerInvitationConfirmationDialog.PartnerInvitationConfirmation() {
                @Override
                public void onOkClick() {
                    createAction();
                    shareUrl(inviteMessage);
                }

                @Override
                public void onCancel() {

                }
            });
        }
    };

    /**
     * Resend clears the dialog cache and the stored expiration before reopening the invitation
     * dialog, so a fresh invitation starts.
     */
    private PartnerInvitationCompleteDialog.OnPartnerInvitationCompleteDialogClickListener mOnPartnerInvitationCompleteDialogClickListener = new PartnerInvitationCompleteDialog.OnPartnerInvitationCompleteDialogClickListener() {
        @Override
        public void onReSend() {
            partnerInvitationTimeReset();
            showPartnerInvitationDialog();
        }
    };

    /**
     * Reinvite reopens the invitation dialog without resetting the stored expiration.
     */
    private PartnerInvitationUnapprovedDialog.onClickListener mPartnerInvitationUnapprovedListener = new PartnerInvitationUnapprovedDialog.onClickListener() {

        @Override
        public void onPartnerReInviteClick() {
            showPartnerInvitationDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_partner_invitation);
        // Saved on every launch, before any branch, including the branch that finishes at once.
        SharedPreferencesHelper.save(getApplicationContext(), "spKey_InvitationFlowPass", true);

        mMyself = Myself.find();

        // Branch order matters: an existing partner wins over the unapproved extra, which wins
        // over stored expiration data. Example: partner id 0, no extra, an expiration stored and
        // the mail-sent flag true leads to the complete dialog.
        if (mMyself.getPartnerId() > 0) {            // パートナーがすでに登録されている状態
            dismiss();
        } else if (getIntent().getBooleanExtra(PARTNER_LIMIT_TIME_NAME, false)) {
            showPartnerInvitationUnapprovedDialog();// パートナーが未承認の状態
        } else if (PartnerInvitationHelper.hasPartnerExpirationDate(this)) {
            if (SharedPreferencesHelper.getBoolean(getApplicationContext(), SP_KEY_INVITE_MAIL_SEND)) {
                showPartnerInvitationCompleteDialog();
            } else {
                showPartnerInvitationDialog();
            }
        } else {
            // With no stored expiration, the state is reset and the flow starts at the invitation
            // dialog.
            partnerInvitationTimeReset();
            showPartnerInvitationDialog();
        }
    }

    /**
     * Invoked through BaseDialogFragment.OnDismissListener, which this activity registers on the
     * invitation, complete and unapproved dialogs; in every case it ends the activity.
     */
    @Override
    public void onDismiss() {
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so coming back from any of the four share targets, even by
        // backing out, opens the question dialog. Example: leaving the mail chooser returns
        // REQUEST_MAIL (3) and still calls confirm.
        switch (requestCode) {
            case REQUEST_SMS:
            case REQUEST_MAIL:
            case REQUEST_LINE:
            case REQUEST_URL:
                confirm();
                break;
            default:
        }
    }

    /**
     * Asks whether the partner was invited. Yes stores the state and closes the activity; no only
     * records that mail was not sent and leaves the activity open.
     */
    private void confirm() {
        TextAlertDialog textDialog = TextAlertDialog.newInstance(getString(R.string.have_invited_partner), "", 0, getString(R.string.yes_label), getString(R.string.no_label));
        textDialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int type) {
                SharedPreferencesHelper.save(PartnerInvitationActivity.this, SP_KEY_INVITE_COPY_URL,false);
                // The limit time comes from TimeHelper.getSystemOneDaysTime. It is stored before
                // RESULT_OK is set and the activity closes.
                PartnerInvitationHelper.setPartnerInvitationLimitTime(getApplicationContext(), TimeHelper.getSystemOneDaysTime());
                setResult(RESULT_OK);
                SharedPreferencesHelper.save(PartnerInvitationActivity.this, SP_KEY_INVITE_MAIL_SEND, true);
                dismiss();
            }

            @Override
            public void onTextNegativeButtonClicked(int type) {
                SharedPreferencesHelper.save(PartnerInvitationActivity.this, SP_KEY_INVITE_MAIL_SEND, false);
            }
        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(textDialog, "message_conp_dialog");
        // commitAllowingStateLoss lets the dialog be added even after the activity state was
        // saved, as can happen on return from another app. The other dialog helpers use the same
        // pattern.
        ft.commitAllowingStateLoss();
    }

    private void shareLine(String inviteMessage) {
        // Checks the package named by the line_package resource first, so a missing app produces a
        // toast instead of a failed launch.
        if (!Utils.appInstalled(this, getString(R.string.line_package))) {
            ToastHelper.shortMessage(this, getString(R.string.setting_introduction_not_installed_line));
        } else {
            Intent intent;
            try {
                intent = Intent.parseUri("line://msg/text/" + URLEncoder.encode(inviteMessage, "UTF-8"), Intent.URI_INTENT_SCHEME);

                startActivityForResult(intent, REQUEST_LINE);
            } catch (Exception e) {
                ToastHelper.shortMessage(this, getString(R.string.setting_introduction_fail_send_line));
            }
        }
    }

    private void shareUrlCopy(String expireDate, String inviteMessage) {
        // Puts the whole invite message on the clipboard under the label "Message".
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Message", inviteMessage);
        clipboard.setPrimaryClip(clip);

        WelcomeAboutCopyDialog dialog = WelcomeAboutCopyDialog.newInstance(expireDate);

        // Not cancelable, so the copy dialog closes only through its own dismiss path, which sets
        // the copy flag.
        dialog.setCancelable(false);
        dialog.setListener(new WelcomeAboutCopyDialog.WelcomeAboutCopyDialogListener() {
            @Override
            public void onDismiss() {
                SharedPreferencesHelper.save(getApplicationContext(), SP_KEY_INVITE_COPY_URL,true);
            }
        });
        dialog.show(getSupportFragmentManager(), WELCOME_ABOUT_COPY_DIALOG_TAG);
    }

    private void shareMail(String inviteMessageHtml) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
        // Newlines become <br> before Html.fromHtml, because HTML parsing folds plain newlines
        // into spaces. The resulting styled text is sent as the body.
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(inviteMessageHtml.replaceAll("\n", "<br>")));
        startActivityForResult(Intent.createChooser(emailIntent, "Email:"), REQUEST_MAIL);
    }

    public void shareUrl(String inviteMessage) {
        Intent intent = getShareSNSIntent(inviteMessage);
        try {
            // Only ActivityNotFoundException is caught here, while shareLine catches any
            // exception.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.url_share)), REQUEST_URL);
        } catch (ActivityNotFoundException e) {
            ToastHelper.shortMessage(this, getString(R.string.url_share_not_app));
        }
    }

    private void showPartnerInvitationDialog() {
        PartnerInvitationDialog dialog = PartnerInvitationDialog.newInstance();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, PARTNER_INVITATION_DIALOG_TAG);
        // Listeners are set on the dialog instance after add but before commit.
        dialog.setDissmissListener(this);
        dialog.setOnShareButtonClickListener(mOnShareButtonClickListener);

        ft.commitAllowingStateLoss();
    }

    /**
     * Runs the static finish listener at most once, clearing it so a later launch cannot reuse it,
     * then finishes.
     */
    private void dismiss() {
        if (sOnFinishListener != null) {
            sOnFinishListener.onFinish();
            sOnFinishListener = null;
        }
        finish();
    }

    private void showPartnerInvitationConfirmationDialog(PartnerInvitationConfirmationDialog.PartnerInvitationConfirmation listener) {
        PartnerInvitationConfirmationDialog dialog = PartnerInvitationConfirmationDialog.newInstance();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, PARTNER_INVITATION_CONFIRMATION_DIALOG_TAG);
        dialog.setOnPartnerInvitationConfirmation(listener);
        ft.commitAllowingStateLoss();
    }

    private void showPartnerInvitationCompleteDialog() {
        PartnerInvitationCompleteDialog partnerInvitationCompleteDialog = PartnerInvitationCompleteDialog.newInstance();
        partnerInvitationCompleteDialog.setOnPartnerInvitationCompleteDialogClickListener(mOnPartnerInvitationCompleteDialogClickListener);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(partnerInvitationCompleteDialog, PARTNER_INVITATION_COMPLETE_DIALOG_TAG);
        // The limit text is built from the stored expiration date when the dialog is created.
        partnerInvitationCompleteDialog.setPartnerInvitationLimitTime(getStringFormatLimitTime());
        partnerInvitationCompleteDialog.setDissmissListener(this);
        ft.commitAllowingStateLoss();
    }

    private String getStringFormatLimitTime() {
        Date expiredDateTime = new Date();
        // The stored expiration is a millisecond timestamp. It is formatted with the pattern held
        // in the dialog_partner_invite_confirmation_time string.
        expiredDateTime.setTime(PartnerInvitationHelper.getPartnerExpirationDate(this));
        return CalendarHelper.getStringFromDate(expiredDateTime, getString(R.string.dialog_partner_invite_confirmation_time));
    }

    private void partnerInvitationTimeReset() {
        PartnerInvitationDialog.clearCache();
        // Clears the invitation dialog's cache first, then writes zero as the expiration.
        PartnerInvitationHelper.setPartnerExpirationDate(getApplicationContext(), 0L);
    }

    private Intent getShareSNSIntent(String message) {
        // setAction replaces the constructor's action, so the result is a plain-text ACTION_SEND
        // carrying the message.
        final Intent intent = new Intent(Intent.ACTION_ALL_APPS);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    public void showPartnerInvitationUnapprovedDialog() {
        PartnerInvitationUnapprovedDialog dialog = PartnerInvitationUnapprovedDialog.newInstance();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, PARTNER_INVITATION_UNAPPROVED_DIALOG_TAG);
        dialog.setClickListener(mPartnerInvitationUnapprovedListener);
        dialog.setDissmissListener(this);

        ft.commitAllowingStateLoss();
    }

    /**
     * Sends the create_invite user action. Both callbacks are empty, so the outcome is ignored and
     * sharing goes ahead regardless.
     */
    private void createAction() {
        UserActionsRequest request = UserActionsRequest.getInstance(getApplicationContext());
        request.createAction("create_invite", new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError couplesError) {
            }
        });
    }

    /**
     * The listener reaches the new activity through the static field, not through the intent.
     */
    public static Intent createIntent(Context context, PartnerInvitationHelper.OnFinishListener listener) {
        sOnFinishListener = listener;
        return new Intent(context, PartnerInvitationActivity.class);
    }

    /**
     * Sets the extra that makes onCreate open the unapproved dialog, unless a partner is already
     * registered.
     */
    public static Intent createIntentInvitationUnapproved(Context context) {
        Intent intent = new Intent(context, PartnerInvitationActivity.class);
        intent.putExtra(PARTNER_LIMIT_TIME_NAME, true);

        return intent;
    }
}
