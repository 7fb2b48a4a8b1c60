/*
 * Runs the login screen: it reads the e-mail and password, rejects empty fields, and sends a login
 * request while both buttons are disabled and a progress bar is shown. On success it refreshes the
 * session id and fetches the profile list. Only after that list arrives, and only if the returned
 * user is in the logged-in state, does it register push, request features, store
 * partner-invitation state and replace the task with the main screen. A login failure whose
 * message contains the wrong-credentials text raises a counter, and from the third such failure on
 * it offers to show the password as plain text. Each of the three completion callbacks re-enables
 * the buttons and hides the progress bar.
 */
package jp.garrator.couples.ui.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.BeforeStartDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.dialog.TextAlertDialog.TextDialogListener;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.listener.RequestListener.FailureListener;
import jp.garrator.couples.listener.RequestListener.SuccessListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.request.UserRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GCMUtil;

/**
 * One instance handles taps on both buttons and editor actions from both text fields.
 */
public class WelcomeLoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText mMailEdit;
    private EditText mPasswordEdit;
    private ProgressBar mProgressBar;
    private Button mLoginBtn;
    private Button mStartBtn;
    /**
     * Created in onCreate and checked for null before use in the login success path.
     */
    private GCMUtil gcmUtil;

    // counts failed logins caused by a wrong e-mail or password
    private int mLoginErrorCode10 = 0;
    /**
     * Set to true once the user accepts the show-password dialog and never set back during this
     * instance, so after that the dialog is no longer offered.
     */
    private boolean isPassWordVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_login);

        mMailEdit = getEt(R.id.welcome_login_mail_edit);
        mMailEdit.setOnEditorActionListener(this);
        mPasswordEdit = getEt(R.id.welcome_login_password_edit);
        // Hides the soft keyboard when the password field loses focus, for example when a button
        // tap takes focus away.
        mPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        mPasswordEdit.setOnEditorActionListener(this);

        mProgressBar = getPb(R.id.progress_bar);

        getTv(R.id.welcome_cancel_text).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getTv(R.id.welcome_login_login_trouble).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = WebActivity.createIntent(getApplicationContext(),
                                                         R.string.login_trouble_title,
                                                         WebActivity.Urls.LOGIN_TROUBLE);
                startActivity(intent);
            }
        });

        // ログインボタン
        mLoginBtn = getBtn(R.id.welcome_login_login_btn);
        mLoginBtn.setOnClickListener(this);

        // 初めての方はこちらボタン
        mStartBtn = getBtn(R.id.welcome_login_welcome_btn);
        mStartBtn.setOnClickListener(this);
        gcmUtil = new GCMUtil(this);

        mLoginErrorCode10 = 0;
        isPassWordVisible = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_login_login_btn:
                // Making the button focusable and focusing it moves focus off a text field, which
                // fires the password field's focus listener and hides the keyboard before the
                // request starts.
                mLoginBtn.setFocusable(true);
                mLoginBtn.setFocusableInTouchMode(true);
                mLoginBtn.requestFocus();
                checkToRequest();
                break;
            case R.id.welcome_login_welcome_btn:
                mStartBtn.setFocusable(true);
                mStartBtn.setFocusableInTouchMode(true);
                mStartBtn.requestFocus();
                // The sign-up screen opens only when the dialog reports onNext; dismissing the
                // dialog leaves the user here.
                BeforeStartDialog beforeStartDialog = BeforeStartDialog.newInstance();
                beforeStartDialog.setOnSelectListener(new BeforeStartDialog.OnSelectListener() {

                    @Override
                    public void onNext() {
                        startActivity(WelcomeProfileActivity.createIntent(WelcomeLoginActivity.this, true));
                    }
                });
                beforeStartDialog.show(getSupportFragmentManager());
                break;
            default:
                break;
        }
    }

    /**
     * Checks only for empty strings, so whitespace counts as input; with both fields empty only
     * the e-mail toast shows, because the password is not checked.
     */
    private void checkToRequest() {
        String mail = mMailEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();

        if (mail.length() == 0) {
            ToastHelper.shortMessage(this, R.string.please_input_email);
        } else if (password.length() == 0) {
            ToastHelper.shortMessage(this, R.string.please_input_password);
        } else {
            loginRequest(mail, password);
        }
    }

    private void loginRequest(String mail, String password) {
        // Disabling the login button also blocks the keyboard Go action, since onEditorAction
        // checks isEnabled, so a second request cannot start while one is in flight.
        mLoginBtn.setEnabled(false);
        mStartBtn.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        UserRequest.getInstance(this).login(mail, password, new SuccessListener<Myself>() {

            @Override
            public void onResponse(final Myself myself) {
                // ログイン後にセッションIDを更新
                SessionIdHolder sessionIdHolder = SessionIdHolder.getInstance();
                sessionIdHolder.refreshSessionId();

                // ログイン成功後にプロフィールリストを取得
                User.getProfileList(WelcomeLoginActivity.this, new SuccessListener<List<User>>() {

                    @Override
                    public void onResponse(List<User> response) {
                        mLoginBtn.setEnabled(true);
                        mStartBtn.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                        // If the state is anything other than LOGGED_IN, the buttons are
                        // re-enabled but no message is shown and the user stays on this screen.
                        if (myself.getState() == Myself.State.LOGGED_IN) {
                            if (gcmUtil != null) {
                                gcmUtil.setGCM();
                            }
                            // Fire-and-forget request: both callbacks are empty, so its result or
                            // failure does not affect login.
                            FeatureRequest.getInstance(getApplicationContext())
                                          .getFeatures(new SuccessListener() {

                                              @Override
                                              public void onResponse(Object response) {

                                              }
                                          }, new FailureListener() {

                                              @Override
                                              public void onErrorResponse(CouplesError error) {

                                              }
                                          });
                            // A positive partner id sets the welcome-success dialog flag; zero or
                            // a negative value instead saves a boolean under a literal preference
                            // key.
                            if (myself.getPartnerId() > 0) {
                                PartnerInvitationHelper.setWelcomeSuccessDialog(getApplicationContext(), true);
                            } else {
                                SharedPreferencesHelper.save(getApplicationContext(), "SP_KEY_PARTNERINVITATION_FROM_LOGIN", true);
                            }
                            TutorialHelper.login(getApplicationContext());
                            ToastHelper.shortMessage(getApplicationContext(), R.string.success_login);
                            startMainActivity();
                        }

                    }
                }, new FailureListener() {

                    @Override
                    public void onErrorResponse(CouplesError error) {
                        mLoginBtn.setEnabled(true);
                        mStartBtn.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });

            }
        }, new FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // The message may be null, which the next condition guards against.
                String loginErrorMessage = error.getMessage();

                // Counts a failure only when the server message contains the localized
                // wrong-credentials text as a substring, so other errors leave the counter
                // unchanged.
                if (loginErrorMessage != null && loginErrorMessage.indexOf(getString(R.string.wrong_email_or_password)) >= 0) {
                    mLoginErrorCode10++;
                }

                // Example: the third wrong-credential failure brings the counter to 3 and shows
                // the dialog; if the user taps no, the flag stays false and the dialog appears
                // again on the fourth and every later such failure.
                if (mLoginErrorCode10 >= 3 && isPassWordVisible == false) {
                    TextAlertDialog textDialog = TextAlertDialog.newInstance(
                        getString(R.string.show_password),
                        "",
                        0,
                        getString(R.string.yes_label),
                        getString(R.string.no_label));
                    textDialog.setListener(new TextDialogListener() {
                        @Override
                        public void onTextPositiveButtonClicked(int type) {
                            // visible password text
                            mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            isPassWordVisible = true;
                        }

                        @Override
                        public void onTextNegativeButtonClicked(int type) {
                        }
                    });
                    textDialog.show(getSupportFragmentManager(), "text_alert_dialog");
                }

                // Runs for every login failure, whether or not the dialog was shown.
                mLoginBtn.setEnabled(true);
                mStartBtn.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);

            }
        });
    }

    private void startMainActivity() {
        // finish() only marks the activity to close; the requests and startActivity below still
        // run in this call.
        finish();

        // プッシュ設定を取得
        Push.fetchPushSettings(this, new SuccessListener() {

            @Override
            public void onResponse(Object response) {

            }
        }, new FailureListener() {

            @Override
            public void onErrorResponse(CouplesError error) {

            }
        });
        // ストリームお気に入り一覧を取得
        Stream.getFavoriteList(getApplicationContext(), new SuccessListener<List<Stream>>() {

            @Override
            public void onResponse(List<Stream> response) {

            }
        }, new FailureListener() {

            @Override
            public void onErrorResponse(CouplesError error) {

            }
        });

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the existing task, so Back from the main screen
        // does not come back to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRA_SHOW_SPLASH", false);
        startActivity(intent);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Go action from either field triggers a login; returning false leaves the event
        // unconsumed so default editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_GO && mLoginBtn.isEnabled()) {
            checkToRequest();
        }
        return false;
    }


    /**
     * Overrides the superclass hook with a fixed screen-name string.
     */
    @Override
    protected String getGAScreenName() {
        return "ログイン";
    }
}
