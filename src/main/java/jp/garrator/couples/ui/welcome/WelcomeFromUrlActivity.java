/*
 * Handles an invitation link that opens the app. It reads the code and nickname query parameters
 * from the intent data and shows an invite dialog. On confirm, it makes sure a user with a session
 * exists, creating one if needed, and may ask a data-share question. It then sends the pairing
 * request with the code. Success shows a welcome dialog and then routes to the main or profile
 * screen. Failure shows the error text and routes to the main or welcome screen. The isEnable flag
 * and the progress bar taken from the invite dialog are shared by every step of this chain.
 */
package jp.garrator.couples.ui.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.PartnerInvitationConfirmationDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.dialog.TextOKAlertDialog;
import jp.garrator.couples.dialog.WelcomeInviteDialog;
import jp.garrator.couples.dialog.WelcomeSuccessDialog;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.request.CouplesRequest;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.request.UserRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.SplashActivity;
import jp.garrator.couples.util.CouplesError;

public class WelcomeFromUrlActivity extends BaseActivity {
    /**
     * Query parameter names read from the link URI.
     */
    public static final String CODE = "code";
    public static final String NICKNAME = "nickname";
    private static final String DATA_SHARE_DIALOG_TAG = "data_share_dialog";
    private static final String TEXT_ALERT_DIALOG_TAG = "text_ok_alert_dialog";
    private static final String WELCOME_INVITE_DIALOG_TAG = "welcome_invite_dialog";

    private String mCode;
    private String mPartnerNickname;
    private ProgressBar mProgressBar;
    /**
     * Turned off in checkUser while a request chain runs, so repeated taps on the invite dialog's
     * positive button start nothing new. Turned back on when a request finishes or the data-share
     * dialog is cancelled.
     */
    private boolean isEnable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Written on every launch of this screen, including the invalid-link path that finishes
        // right away.
        SharedPreferencesHelper.save(getApplicationContext(), "spKey_InvitationFlowPass", true);

        setContentView(R.layout.activity_welcome_from_url);

        getUrlParams();
    }

    private void getUrlParams() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Uri.getQueryParameter already decodes the value. Either value may be null when the
        // parameter is absent.
        mCode = uri.getQueryParameter(CODE);
        mPartnerNickname = uri.getQueryParameter(NICKNAME);

        // URLが不正な場合
        if (TextUtils.isEmpty(mCode) && TextUtils.isEmpty(mPartnerNickname)) {
            Intent splashIntent = new Intent(this, SplashActivity.class);
            startActivity(splashIntent);
            finish();
            // 正常な場合
        } else {
            try {
                // A second decode with URLDecoder. If it throws, the nickname keeps the value read
                // from the URI.
                if (mPartnerNickname != null) {
                    mPartnerNickname = URLDecoder.decode(mPartnerNickname, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            WelcomeInviteDialog dialog = WelcomeInviteDialog.newInstance(mPartnerNickname);
            // Not cancelable, so the user must leave through one of its two buttons.
            dialog.setCancelable(false);
            dialog.setListener(new WelcomeInviteDialog.WelcomeInviteDialogListener() {
                @Override
                public void onWelcomeInvitePositiveButtonClicked(ProgressBar progressBar) {
                    // The progress bar belongs to the invite dialog. It is stored here so later
                    // request callbacks can hide it. It must be set before checkUser runs, because
                    // checkUser shows it.
                    mProgressBar = progressBar;
                    if (isEnable) {
                        checkUser();
                    }
                }

                @Override
                public void onWelcomeInviteNegativeButtonClicked() {
                    showCancelDialog();
                }
            });
            dialog.show(getSupportFragmentManager(), WELCOME_INVITE_DIALOG_TAG);
        }
    }

    private void showCancelDialog() {
        String title = getString(R.string.dialog_welcome_invite_cancel_confirm_title);
        String yes = getString(R.string.yes_label);
        String no = getString(R.string.no_label);
        // Yes/No confirmation with an empty message and request code 0.
        TextAlertDialog dialog = TextAlertDialog.newInstance(title, "", 0, yes, no);
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int code) {
                // Yes closes this screen. No does nothing, so the invite dialog stays open.
                finish();
            }

            @Override
            public void onTextNegativeButtonClicked(int code) {
            }
        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "");
        // Allowing state loss lets the dialog be added even after the activity's state has been
        // saved.
        ft.commitAllowingStateLoss();
    }

    private void checkUser() {
        mProgressBar.setVisibility(View.VISIBLE);
        isEnable = false;

        // Chooses the next step. With no user, or a user without a session id, it creates one
        // first. An enabled user with a session goes through the data-share check. Any other user
        // goes straight to pairing.
        final Myself myself = Myself.find();

        // ユーザーが存在しない場合、ユーザを作成する
        if (myself == null) {
            createUser("");
            // ユーザーが存在するがsessionIdが無い場合も、ユーザーを作成する
        } else if (myself != null && !myself.hasSessionId()) {
            createUser("");
        } else if (myself.isEnable()) {
            showDataShareDialog();
        }else {
            createCouples();
        }
    }

    private void showDataShareDialog() {
        // Memo:先に登録して起動した場合は、チュートリアルを実施するのでシェアダイアログは出さない
        if (!TutorialHelper.showBeginnerTutorial(getApplicationContext())) {
            PartnerInvitationConfirmationDialog dialog = PartnerInvitationConfirmationDialog.newInstance(true);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, DATA_SHARE_DIALOG_TAG);
            dialog.setCancelable(true);
            dialog.setOnPartnerInvitationConfirmation(new PartnerInvitationConfirmationDialog.PartnerInvitationConfirmation() {
                @Override
                public void onOkClick() {
                    createCouples();
                }
                @Override
                public void onCancel() {
                    // Cancelling stops the chain: it hides the progress bar and lets the positive
                    // button work again.
                    mProgressBar.setVisibility(View.GONE);
                    isEnable =true;
                }
            });
            ft.commitAllowingStateLoss();
        } else {
            createCouples();
        }
    }

    private void createUser(String name) {
        // Creates the user with an empty name. On success the session id is refreshed before
        // pairing, so createCouples runs with the new session.
        UserRequest.create(this, name, new RequestListener.SuccessListener<Myself>() {
            @Override
            public void onResponse(Myself myself) {
                SessionIdHolder sessionIdHolder = SessionIdHolder.getInstance();
                sessionIdHolder.refreshSessionId();

                createCouples();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                isEnable = true;
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void createCouples() {
        CouplesRequest request = CouplesRequest.getInstance(getApplicationContext());

        // Sends the pairing request with the code taken from the link.
        request.create(mCode, new RequestListener.SuccessListener<Myself>() {
            @Override
            public void onResponse(Myself response) {
                isEnable = true;
                mProgressBar.setVisibility(View.GONE);

                showWelcomeSuccessDialog();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                isEnable = true;
                mProgressBar.setVisibility(View.GONE);
                showErrorDialog(error);
            }
        });
    }

    private void showWelcomeSuccessDialog() {
        WelcomeSuccessDialog dialog = WelcomeSuccessDialog.newInstance(mPartnerNickname);
        dialog.setCancelable(false);
        dialog.setListener(new WelcomeSuccessDialog.WelcomeSuccessDialogListener() {
            @Override
            public void onWelcomeSuccessPositiveButtonClicked() {
                showStartActivity();
            }
        });
        // Uses the same tag as the invite dialog.
        dialog.show(getSupportFragmentManager(), WELCOME_INVITE_DIALOG_TAG);
        // If the stored app state reports the pair as merged, the user record is refreshed from
        // the server. Otherwise a helper flag records that the pair matched but is not merged yet.
        if (App.find() != null && App.find().isPairMerged()) {
            Myself.find().refresh(getApplicationContext(), null);
        } else {
            PartnerInvitationHelper.setIsPairMatchingNotMerged(getApplicationContext(), true);
        }
    }

    private void showStartActivity() {
        Myself myself = Myself.find();


        // Records an analytics event with a fixed token before leaving this screen.
        AdjustEvent adjustEvent = new AdjustEvent("7w759j");
        Adjust.trackEvent(adjustEvent);

        Intent intent;
        // An enabled user goes to the main screen with a profile refresh requested. Anyone else
        // goes to profile entry.
        if (myself != null && myself.isEnable()) {
            intent = MainActivity.createIntentProfileRefresh(this, true);
        } else {
            intent = WelcomeProfileActivity.createIntent(this, false);
        }

        // Clearing the top of the task and then finishing means Back will not return to this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void errorStartActivity() {
        Myself myself = Myself.find();

        Intent intent;
        // Same routing as after success, but it asks for no profile refresh, and a user who is not
        // enabled goes to the plain welcome screen instead.
        if (myself != null && myself.isEnable()) {
            intent = MainActivity.createIntentProfileRefresh(this, false);
        } else {
            intent = new Intent(this, WelcomeActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showErrorDialog(CouplesError error) {
        // With a null error, no dialog is shown. The progress bar is already hidden and the user
        // stays on this screen.
        if (error != null) {
            TextOKAlertDialog textDialog;
            textDialog = TextOKAlertDialog.newInstance(error.getMessage(), null, getString(R.string.yes_label));
            textDialog.setListener(new TextOKAlertDialog.TextOKDialogListener() {
                @Override
                public void onTextPositiveButtonClicked() {
                    // 表示中の招待ダイアログとデータ共有ダイアログを閉じる
                    WelcomeInviteDialog welcomeInviteDialog = (WelcomeInviteDialog) getSupportFragmentManager().findFragmentByTag(WELCOME_INVITE_DIALOG_TAG);
                    if (welcomeInviteDialog != null) {
                        welcomeInviteDialog.dismiss();
                    }
                    PartnerInvitationConfirmationDialog partnerInvitationConfirmationDialog = (PartnerInvitationConfirmationDialog) getSupportFragmentManager().findFragmentByTag(DATA_SHARE_DIALOG_TAG);
                    if (partnerInvitationConfirmationDialog != null) {
                        partnerInvitationConfirmationDialog.dismiss();
                    }

                    errorStartActivity();
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(textDialog, TEXT_ALERT_DIALOG_TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected String getGAScreenName() {
        // Screen name reported to analytics for this activity.
        return "Couplesをはじめますか";
    }

}
