/*
 * Dialog that collects a mail address and password to register login details for the current user.
 * On attach it gets its completion listener from the target fragment if one is set, otherwise from
 * the host activity. Clicks go through a double-click filter. Tapping the action bar closes the
 * dialog; tapping register validates both fields, sends them with Myself.updateLoginInfo, and on
 * success notifies the listener and dismisses.
 */
package jp.garrator.couples.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

import org.json.JSONObject;

public class AccountRegistrationDialog extends BaseDialogFragment implements View.OnClickListener {
    public interface AccountRegistrationDialogListener {
        void onAccountRegistered();
    }

    private AccountRegistrationDialogListener mListener;

    private EditText mMailEdit;
    private EditText mPasswordEdit;
    private TextView mRegister;

    public void setListener(AccountRegistrationDialogListener listener) {
        mListener = listener;
    }

    public static AccountRegistrationDialog newInstance() {
        return new AccountRegistrationDialog();
    }

    /**
     * The target fragment set here is the one onAttach later casts to the listener, so it must
     * implement AccountRegistrationDialogListener.
     */
    public static AccountRegistrationDialog newInstance(Fragment fragment) {
        AccountRegistrationDialog instance = new AccountRegistrationDialog();
        instance.setTargetFragment(fragment, 0);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener resolved here replaces any set through setListener before attachment.
        Fragment target = getTargetFragment();
        try {
            if (target != null) {
                mListener = (AccountRegistrationDialogListener) target;
            } else {
                mListener = (AccountRegistrationDialogListener) activity;
            }
        } catch (ClassCastException e) {
            // Rethrown with a message naming the interface the host must implement; the original
            // cause is not chained.
            throw new ClassCastException("must be implemented AccountRegistrationDialogListener.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup vg, Bundle savedInstanceState) {
        View view = inf.inflate(R.layout.dialog_account_registration, vg, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.couples_plus);

        mMailEdit = (EditText) view.findViewById(R.id.dialog_account_registration_mail_address);
        mPasswordEdit = (EditText) view.findViewById(R.id.dialog_account_registration_password);
        mRegister = (TextView) view.findViewById(R.id.dialog_account_registration_register);
        mRegister.setOnClickListener(this);

        View actionbar = view.findViewById(R.id.dialog_account_registration_actionbar);
        View actionbarContainer = view.findViewById(R.id.dialog_account_registration_actionbar_container);
        actionbar.setOnClickListener(this);
        // Both the action bar and its container take the same background: the default theme colour
        // under talk-only, otherwise the chosen theme's on-tap colour.
        if (ThemeColorHelper.isThemeColorTalkOnly(getContext())) {
            actionbar.setBackgroundResource(ThemeColorHelper.getDefaultTheme().getColorResId());
            actionbarContainer.setBackgroundResource(ThemeColorHelper.getDefaultTheme().getColorResId());
        } else {
            actionbar.setBackgroundResource(ThemeColorHelper.getTheme(getContext()).getColorOnTapResId());
            actionbarContainer.setBackgroundResource(ThemeColorHelper.getTheme(getContext()).getColorOnTapResId());
        }
        return view;
    }

    @Override
    public void onClick(final View view) {
        // Clicks for which Utils.isDoubleClickEvent returns true are ignored entirely, for both
        // the close and register targets.
        if (!Utils.isDoubleClickEvent()) {
            switch (view.getId()) {
                case R.id.dialog_account_registration_actionbar:
                    dismiss();
                    break;
                case R.id.dialog_account_registration_register:
                    if (validation()) {
                        // The request is sent only after validation passes; the typed values are
                        // read again here rather than reused from validation.
                        Myself.updateLoginInfo(getActivity(), mMailEdit.getText().toString(), mPasswordEdit.getText().toString(),
                                new RequestListener.SuccessListener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // The listener is notified before dismiss, while the
                                        // dialog is still attached.
                                        if (mListener != null) {
                                            mListener.onAccountRegistered();
                                        }
                                        dismiss();
                                    }
                                },
                                new RequestListener.FailureListener() {
                                    // On failure nothing happens, so the dialog stays open with
                                    // the entered values.
                                    @Override
                                    public void onErrorResponse(CouplesError error) {
                                    }
                                }
                        );
                    }
                    break;
            }
        }
    }

    /**
     * Checks the mail address first and the password only if the mail is non-empty, so at most one
     * alert is shown; for example an empty mail and empty password shows only the mail prompt. The
     * alert's OK button moves focus back to the empty field. Returns true only when both fields
     * are non-empty.
     */
    private boolean validation() {
        boolean isValid = false;
        String mail_address = mMailEdit.getText().toString();
        if (TextUtils.isEmpty(mail_address)) {
            String text = getString(R.string.please_input_email);
            TextOKAlertDialog textDialog = TextOKAlertDialog.newInstance(text, null, getString(R.string.yes_label));
            textDialog.setListener(new TextOKAlertDialog.TextOKDialogListener() {
                @Override
                public void onTextPositiveButtonClicked() {
                    mMailEdit.requestFocus();
                }
            });
            TextOKAlertDialog dialog = textDialog;
            dialog.show(getActivity().getSupportFragmentManager(), "text_ok_alert_dialog");
        } else {
            String password = mPasswordEdit.getText().toString();
            if (TextUtils.isEmpty(password)) {
                String text = getString(R.string.please_input_password);
                TextOKAlertDialog textDialog = TextOKAlertDialog.newInstance(text, null, getString(R.string.yes_label));
                textDialog.setListener(new TextOKAlertDialog.TextOKDialogListener() {
                    @Override
                    public void onTextPositiveButtonClicked() {
                        mPasswordEdit.requestFocus();
                    }
                });
                TextOKAlertDialog dialog = textDialog;
                dialog.show(getActivity().getSupportFragmentManager(), "text_ok_alert_dialog");
            } else {
                isValid = true;
            }
        }
        return isValid;
    }
}
