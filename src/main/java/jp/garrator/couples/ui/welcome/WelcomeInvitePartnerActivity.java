/*
 * Lets the user invite a partner. On start it asks the server for an invite and parses it into an
 * Invite. The share buttons stay disabled until that request returns. Each button shares the
 * invite message through a different channel: the LINE app, an email chooser, or the clipboard.
 * After a share, a "have you invited your partner" confirmation appears, and Yes opens the waiting
 * screen. Each channel triggers that confirmation at a different point. Email uses
 * onActivityResult. LINE sets a flag in onActivityResult that onRestart reads. Copying sets a
 * preference when the copy dialog is dismissed, and onResume reads it. Returning from the waiting
 * screen fetches a fresh invite.
 */
package jp.garrator.couples.ui.welcome;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.net.URLEncoder;
import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.dialog.WelcomeAboutCopyDialog;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.ShareText;
import jp.garrator.couples.request.InviteRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GAUtil;
import jp.garrator.couples.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeInvitePartnerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes used to tell share results apart in onActivityResult.
     */
    public static final int REQUEST_LINE = 1;
    public static final int REQUEST_SMS = 2;
    public static final int REQUEST_MAIL = 3;

    /**
     * Request code for the waiting screen. Its result triggers a fresh invite request.
     */
    private static final int REQUEST_WELCOME_WAIT_PARTNER = 0;

    /**
     * Preference that is true after the copy dialog is dismissed. While true, each onResume shows
     * the confirmation. It is cleared on create, on destroy, and when the user answers Yes.
     */
    private static final String SP_KEY_INVITE_COPY_URL = "SP_KEY_INVITE_COPY_URL";

    private ImageView mLineBtn;
    private ImageView mMailBtn;
    private ImageView mCopyBtn;
    private ProgressBar mProgressBar;

    /**
     * Set when LINE returns a result and read in onRestart, so the confirmation appears once the
     * screen is visible again.
     */
    private boolean mIsLineInvited = false;
    /**
     * The "first tap" analytics event is sent once per activity instance, for whichever button is
     * tapped first.
     */
    private boolean mIsFirstTap = true;
    /**
     * Null until the invite request succeeds. onClick relies on this to block sharing.
     */
    private Invite mInvite;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_invite_partner);

        mLineBtn = getIv(R.id.welcome_invite_partner_line);
        mLineBtn.setOnClickListener(this);
        // Without the LINE app installed, its button is disabled for good. toggle keeps it that
        // way.
        if (!Utils.appInstalled(this, getString(R.string.line_package))) {
            mLineBtn.setEnabled(false);
            mLineBtn.setClickable(false);
        }

        mMailBtn = getIv(R.id.welcome_invite_partner_mail);
        mMailBtn.setOnClickListener(this);

        mCopyBtn = getIv(R.id.welcome_invite_partner_copy_url);
        mCopyBtn.setOnClickListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_drawable);

        createInvite();

        // Clears a copy flag that may be left from an earlier instance, so the confirmation does
        // not appear on first display.
        SharedPreferencesHelper.save(this, SP_KEY_INVITE_COPY_URL, false);

        //ＧＡ
        GAUtil.sendEvent(this, "招待画面", "表示", "", 0L);
    }

    public void onResume() {
        super.onResume();
        boolean urlCopy = SharedPreferencesHelper.getBoolean(this, SP_KEY_INVITE_COPY_URL);
        if (urlCopy) {
            confirm();
        }
    }

    protected void onRestart() {
        super.onRestart();
        // onRestart runs when the activity comes back after being stopped, for example after
        // returning from LINE. The flag is cleared so the dialog appears once.
        if (mIsLineInvited) {
            confirm();
            mIsLineInvited = false;
        }
    }
    public void onDestroy() {
        super.onDestroy();
        SharedPreferencesHelper.save(this, SP_KEY_INVITE_COPY_URL, false);
    }

    private void createInvite() {
        // Buttons are disabled while loading and re-enabled on success or failure. After a failed
        // first load, mInvite stays null, so taps only flash the progress bar.
        toggle(false);

        InviteRequest.create(this, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mInvite = new Invite();
                mInvite.parse(response);
                // Refreshes the stored share-text master along with the new invite.
                ShareText.refreshMaster(getApplicationContext());

                toggle(true);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                toggle(true);
            }
        });
    }

    private void toggle(boolean able) {
        if (!Utils.appInstalled(this, getString(R.string.line_package))) {
            mLineBtn.setEnabled(false);
            mLineBtn.setClickable(false);
        } else {
            mLineBtn.setEnabled(able);
        }
        mMailBtn.setEnabled(able);
        mCopyBtn.setEnabled(able);

    }

    @Override
    public void onClick(View view) {
        // 招待情報の取得前は、プログレスバーを一時的に表示するだけにする
        if (mInvite == null) {
            mProgressBar.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            }, 1000);
            return;
        }
        String inviteUrl = mInvite.inviteUrl;
        String message = mInvite.inviteMessage;
        String messageHtml = mInvite.inviteMessageHtml;
        String expiredDate = mInvite.expireDate;

        switch (view.getId()) {
            case R.id.welcome_invite_partner_line:
                GAUtil.sendEvent(this, "招待画面", "ボタンタップ", "LINEで恋人を招待する", 0L);
                // The first-tap event is sent in addition to the regular tap event, and only for
                // the first button tapped.
                if(mIsFirstTap){
                    GAUtil.sendEvent(this, "招待画面", "初期タップ", "LINEで恋人を招待する", 0L);
                    mIsFirstTap = false;
                }
                shareLine(message);
                break;
            case R.id.welcome_invite_partner_mail:
                GAUtil.sendEvent(this, "招待画面", "ボタンタップ", "メールで恋人を招待する", 0L);
                if(mIsFirstTap){
                    GAUtil.sendEvent(this, "招待画面", "初期タップ", "メールで恋人を招待する", 0L);
                    mIsFirstTap = false;
                }
                shareMail(messageHtml);
                break;
            case R.id.welcome_invite_partner_copy_url:
                GAUtil.sendEvent(this, "招待画面", "ボタンタップ", "招待URLをコピーする", 0L);
                if(mIsFirstTap){
                    GAUtil.sendEvent(this, "招待画面", "初期タップ", "招待URLをコピーする", 0L);
                    mIsFirstTap = false;
                }
                copyUrl(expiredDate, message);
                break;
            default:
                break;
        }
    }

    private void shareLine(String message) {
        if (Utils.appInstalled(this, getString(R.string.line_package))) {
            try {
                Intent intent = Intent.parseUri("line://msg/text/" + URLEncoder.encode(message, "UTF-8"), Intent.URI_INTENT_SCHEME);
                startActivityForResult(intent, REQUEST_LINE);
            } catch (Exception e) {
                ToastHelper.shortMessage(this, getString(R.string.setting_introduction_fail_send_line));
            }
        } else {
            ToastHelper.shortMessage(this, getString(R.string.setting_introduction_not_installed_line));
        }

    }

    private void shareSMS(String inviteUrl, String toPhoneNumber) {
        try {
            // Sends to the given number by SMS, with a body built from a string resource that
            // takes the invite URL. If no app handles it, a toast is shown.
            Uri smsUri = Uri.parse("smsto:" + toPhoneNumber);
            Intent sms = new Intent(Intent.ACTION_SENDTO, smsUri);
            sms.putExtra("sms_body", getString(R.string.invite_sms_body, inviteUrl));
            startActivityForResult(sms, REQUEST_SMS);
        } catch (ActivityNotFoundException e) {
            ToastHelper.shortMessage(this, getString(R.string.setting_introduction_not_installed_sms));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareMail(String message) {
        // ShareIntentでEMAIL送信
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
        // Newlines become <br> before Html.fromHtml, because HTML parsing would otherwise collapse
        // them and the mail would lose its line breaks.
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message.replaceAll("\n", "<br>")));
        // Shows a chooser. Whatever the user picks, the result comes back with REQUEST_MAIL, which
        // triggers the confirmation.
        startActivityForResult(Intent.createChooser(sendIntent, "Email:"), REQUEST_MAIL);
    }

    private void copyUrl(String expiredDate, String message) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Puts the whole invite message on the clipboard as plain text under the label "Message".
        // The dialog shows the expiry date.
        ClipData clipData = ClipData.newPlainText("Message", message);
        clipboardManager.setPrimaryClip(clipData);
        WelcomeAboutCopyDialog dialog = WelcomeAboutCopyDialog.newInstance(expiredDate);
        dialog.setCancelable(false);
        dialog.setListener(new WelcomeAboutCopyDialog.WelcomeAboutCopyDialogListener() {
            @Override
            public void onDismiss() {
                // Only sets the flag. The confirmation itself appears on the next onResume.
                SharedPreferencesHelper.save(WelcomeInvitePartnerActivity.this, SP_KEY_INVITE_COPY_URL, true);
            }
        });
        dialog.show(getSupportFragmentManager(), "welcome_about_copy_dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each share result triggers its step whatever the resultCode is, so cancelling a share
        // also leads to the confirmation.
        switch (requestCode) {
            case REQUEST_WELCOME_WAIT_PARTNER:
                // 待機画面から戻ったら、招待情報を取り直してボタンを活性化する
                createInvite();
                break;
            case REQUEST_LINE:
                mIsLineInvited = true;
                break;
            case REQUEST_SMS:
                confirm();
                break;
            case REQUEST_MAIL:
                confirm();
                break;
            default:
                break;
        }
    }

    private void confirm() {
        // Shows the dialog only if none with the same tag is attached. This stops duplicates when
        // several triggers fire close together.
        if(isConfirmDialogShow()) {
            TextAlertDialog textDialog = TextAlertDialog.newInstance(getString(R.string.have_invited_partner), "", 0,
                    getString(R.string.yes_label), getString(R.string.no_label));
            textDialog.setListener(new TextAlertDialog.TextDialogListener() {
                @Override
                public void onTextPositiveButtonClicked(int code) {
                    // Clears the copy flag before leaving, so later resumes do not ask again.
                    SharedPreferencesHelper.save(WelcomeInvitePartnerActivity.this, SP_KEY_INVITE_COPY_URL, false);
                    startWelcomeWaitPartnerActivity();
                }

                @Override
                public void onTextNegativeButtonClicked(int code) { }
            });

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(textDialog, "text_alert_dialog");
            ft.commitAllowingStateLoss();
        }
    }

    private void startWelcomeWaitPartnerActivity() {
        Intent intent = new Intent(this ,WelcomeWaitPartnerActivity.class);
        // Passes the formatted expiry date on to the waiting screen.
        intent.putExtra("expired", mInvite.expireDate);
        startActivityForResult(intent, REQUEST_WELCOME_WAIT_PARTNER);
    }

    private boolean isConfirmDialogShow() {
        return (getSupportFragmentManager().findFragmentByTag("text_alert_dialog") == null);
    }

    @Override
    protected String getGAScreenName() {
        return "招待";
    }

    /**
     * Holds the fields of the server's invite JSON, with the expiry already formatted for display.
     */
    public class Invite {
        private final String INVITE_URL_KEY = "invite_url";
        private final String INVITE_MESSAGE_KEY = "invite_message";
        private final String INVITE_MESSAGE_HTML_KEY = "invite_message_html";
        private final String EXPIRED_AT_KEY = "expired_at";
        public String inviteUrl;
        public String inviteMessage;
        public String inviteMessageHtml;
        public String expireDate;

        public void parse(JSONObject json) {
            try {
                inviteUrl = json.getString(INVITE_URL_KEY);
                inviteMessage = json.getString(INVITE_MESSAGE_KEY);
                inviteMessageHtml = json.getString(INVITE_MESSAGE_HTML_KEY);

                // expired_at is read as seconds and turned into milliseconds for Date. For
                // example, 1,500,000,000 becomes 1,500,000,000,000.
                long milliSecond = (long) (json.getLong(EXPIRED_AT_KEY) * 1000);

                Date d = new Date();
                d.setTime(milliSecond);

                // Formatted with the date_yyyy_m_d_hh_mm pattern from the resources.
                expireDate = CalendarHelper.getStringFromDate(d, getString(R.string.date_yyyy_m_d_hh_mm));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
