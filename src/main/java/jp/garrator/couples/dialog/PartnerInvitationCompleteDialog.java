/*
 * Shows the invitation-complete layout with a limit-time text and a resend button. The caller sets
 * the limit time with setPartnerInvitationLimitTime before the view is created. The value lives in
 * a field, is written to the saved state, and is read back in onCreateView when the field is empty
 * after the fragment is recreated. Resend calls the listener, if one is set, and stores false
 * under the preference key SP_KEY_INVITE_MAIL_SEND; the dialog stays open.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.ui.BaseDialogFragment;

public class PartnerInvitationCompleteDialog extends BaseDialogFragment implements View.OnClickListener {

    private OnPartnerInvitationCompleteDialogClickListener mOnPartnerInvitationCompleteDialogClickListener;

    /**
     * Held in this field, not in the arguments, and kept in the saved instance state.
     */
    private String mlimitTime;

    private static final String KEY_LIMIT_TIME = "limit_time";

    private View mView;

    public interface OnPartnerInvitationCompleteDialogClickListener {
        void onReSend();
    }

    /**
     * create dialog
     *
     * @return PartnerInvitationCompleteDialog
     */
    public static PartnerInvitationCompleteDialog newInstance() {
        return new PartnerInvitationCompleteDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.dialog_fragment_partner_invite_complete, container, false);

        Button resendButton = (Button) mView.findViewById(R.id.dialog_partner_invite_complete_re_message_send);
        resendButton.setOnClickListener(this);
        TextView limitTime = (TextView) mView.findViewById(R.id.limit_time);
        // The field takes precedence; the saved value is used only when the field is null, as on a
        // fragment the system has recreated.
        if (mlimitTime == null && savedInstanceState != null) {
            mlimitTime = savedInstanceState.getString(KEY_LIMIT_TIME);
        }
        // A null limit time leaves the text view empty, because TextView shows null as an empty
        // string.
        limitTime.setText(getPartnerInvitationLimitTime());
        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current value is stored even when it is null, so null is restored as null.
        outState.putString(KEY_LIMIT_TIME, mlimitTime);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_partner_invite_complete_re_message_send:
                if (mOnPartnerInvitationCompleteDialogClickListener != null) {
                    mOnPartnerInvitationCompleteDialogClickListener.onReSend();
                }
                // The preference is written whether or not a listener is set, and after the
                // listener has run.
                SharedPreferencesHelper.save(getContext(), "SP_KEY_INVITE_MAIL_SEND", false);
                break;
        }
    }

    public void setOnPartnerInvitationCompleteDialogClickListener(OnPartnerInvitationCompleteDialogClickListener listener) {
        mOnPartnerInvitationCompleteDialogClickListener = listener;
    }

    public void setPartnerInvitationLimitTime(String time) {
        mlimitTime = time;
    }

    public String getPartnerInvitationLimitTime() {
        return mlimitTime;
    }

}
