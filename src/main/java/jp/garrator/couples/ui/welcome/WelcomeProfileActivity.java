/*
 * Validates the nickname, makes sure a session exists and sends the first profile, then routes
 * onward. If there is no session, UserRequest.create runs first, then the session holder is
 * refreshed, then updateFirstProfile runs. mAssociatedDate is shared by onCreate, the date picker
 * and the profile request. While a request is in flight the Next button is disabled and the
 * progress bar shown, and every success or failure callback restores both.
 */
package jp.garrator.couples.ui.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.dialog.TextOKAlertDialog;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.ProfileRequest;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.request.UserRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.GCMUtil;

/**
 * 初回のプロフィール入力画面（ニックネーム、付き合った日、招待コード）。
 * 保存後は、招待前なら恋人の招待画面へ、ペア成立後ならメイン画面へ進む。
 * 入力を終えるまでは Myself の isSeenFirstProfile が立ち、起動時にこの画面へ戻る。
 */
public class WelcomeProfileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * When this extra is absent, startNextActivity decides from the pairing state instead.
     */
    private static final String EXTRA_INVITE_PARTNER = "invite_partner";

    private EditText mNicknameEdit;
    private EditText mPromotionCodeEdit;
    private TextView mAssociatedDateText;
    private Button mNextButton;
    private ProgressBar mProgressBar;
    /**
     * Starts as the current time. onCreate replaces it with the stored date if there is one, and
     * the date dialog replaces it on each pick.
     */
    private Date mAssociatedDate = new Date();

    /**
     * @param invitePartner true: 保存後に恋人を招待する（新規登録）、false: ペア成立済みでメイン画面へ進む
     */
    public static Intent createIntent(Context context, boolean invitePartner) {
        Intent intent = new Intent(context, WelcomeProfileActivity.class);
        intent.putExtra(EXTRA_INVITE_PARTNER, invitePartner);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_profile);

        mNicknameEdit = getEt(R.id.welcome_profile_nickname_edit);
        mPromotionCodeEdit = getEt(R.id.welcome_profile_promotion_code_edit);
        mAssociatedDateText = getTv(R.id.welcome_profile_associated_date);
        mAssociatedDateText.setOnClickListener(this);
        mNextButton = getBtn(R.id.welcome_profile_next_btn);
        mNextButton.setOnClickListener(this);
        mProgressBar = getPb(R.id.progress_bar);

        // Prefills from the stored user when one exists; otherwise the nickname stays empty and
        // the date stays at now.
        Myself myself = Myself.find();
        if (myself != null) {
            mNicknameEdit.setText(myself.getNickname());
            if (myself.getAssociatedDate() != null) {
                mAssociatedDate = myself.getAssociatedDate();
            }
            // Set on entry and cleared only in updateFirstProfile's success callback, so a failed
            // or abandoned save leaves it set.
            myself.setSeenFirstProfile(true);
            Myself.save(myself);
        }
        mAssociatedDateText.setText(DateUtils.getYearMonthDay(mAssociatedDate.getTime()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_profile_associated_date:
                showDateDialog();
                break;
            case R.id.welcome_profile_next_btn:
                // Trimmed, so a nickname of only spaces counts as empty; the trimmed value is what
                // gets saved.
                String nickname = mNicknameEdit.getText().toString().trim();
                if (nickname.length() == 0) {
                    TextOKAlertDialog dialog = TextOKAlertDialog.newInstance(
                            getString(R.string.activity_welcome_profile_alert_nickname), null, getString(R.string.yes_label));
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(dialog, "text_ok_alert_dialog");
                    // commitAllowingStateLoss keeps the alert from throwing if the click arrives
                    // after state is saved.
                    ft.commitAllowingStateLoss();
                } else {
                    save(nickname);
                }
                break;
            default:
                break;
        }
    }

    private void showDateDialog() {
        Calendar now = Calendar.getInstance();
        // The picker opens on the current selection and is capped at today.
        now.setTime(mAssociatedDate);
        DateDialogFragment dialog = DateDialogFragment.newInstanceWithMax(now, Calendar.getInstance());
        dialog.setListener(new DateDialogFragment.DateDialogListener() {
            @Override
            public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
                Date date = TimeHelper.getDateOf(year, monthOfYear, dayOfMonth);
                // Any date later than the current instant is replaced by the current instant. For
                // example, a returned date one day ahead is stored as now.
                mAssociatedDate = date.after(new Date()) ? new Date() : date;
                mAssociatedDateText.setText(DateUtils.getYearMonthDay(mAssociatedDate.getTime()));
            }
        });
        dialog.show(getSupportFragmentManager(), DateDialogFragment.class.getSimpleName());
    }

    /**
     * セッションが無ければユーザーを作ってから、初回プロフィールを送る。
     */
    private void save(final String nickname) {
        // Disabled first so a second tap cannot start a parallel save.
        mNextButton.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        Myself myself = Myself.find();
        // An existing session skips user creation and goes straight to the profile request.
        if (myself != null && myself.hasSessionId()) {
            updateFirstProfile(nickname);
            return;
        }
        UserRequest.create(this, nickname, new RequestListener.SuccessListener<Myself>() {
            @Override
            public void onResponse(Myself response) {
                // The order matters: the session holder is refreshed before the profile is sent
                // with the same nickname.
                SessionIdHolder.getInstance().refreshSessionId();
                updateFirstProfile(nickname);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // On failure only the controls are restored, so the user can tap Next again.
                mNextButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void updateFirstProfile(String nickname) {
        // The date is sent as Unix time, and the promotion code is sent as typed: untrimmed and
        // possibly empty.
        ProfileRequest.getInstance(this).updateFirstProfile(nickname, Base.dateToUnixTime(mAssociatedDate),
                mPromotionCodeEdit.getText().toString(), new RequestListener.SuccessListener<List<User>>() {
                    @Override
                    public void onResponse(List<User> response) {
                        mNextButton.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                        // Myself is re-read from storage after the request and its flag cleared,
                        // so launch no longer returns to this screen.
                        Myself myself = Myself.find();
                        myself.setSeenFirstProfile(false);
                        Myself.save(myself);
                        // Push registration runs only after the profile has been saved.
                        new GCMUtil(WelcomeProfileActivity.this).setGCM();
                        startNextActivity(myself);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        mNextButton.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void startNextActivity(Myself myself) {
        // 起動時（Splash）から来た場合は extra が無いので、ペアの有無で決める
        boolean invitePartner = getIntent().getBooleanExtra(EXTRA_INVITE_PARTNER, !myself.hasPartner());
        // An explicit extra wins over the pairing state; for example, createIntent(context, true)
        // leads to the invite screen even if a partner exists.
        if (invitePartner) {
            // This screen is not finished here, so it stays below the invite screen.
            startActivity(new Intent(this, WelcomeInvitePartnerActivity.class));
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // Clearing the task removes the welcome screens, so Back from the main screen does not
            // return to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected String getGAScreenName() {
        return "初回プロフィール";
    }
}
