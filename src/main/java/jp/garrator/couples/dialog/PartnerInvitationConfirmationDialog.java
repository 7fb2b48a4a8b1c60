/*
 * Shows a confirmation layout whose title, subtitle and subtitle color depend on one boolean
 * argument: true gives the pair-approval text, and false or no argument gives the
 * partner-invitation text. The OK button closes the dialog and then calls onOkClick. Cancelling
 * the dialog calls onCancel on the same listener. Both calls are skipped when no listener is set.
 */
package jp.garrator.couples.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

/**
 * Partner invitation confirmation dialog.
 */
public class PartnerInvitationConfirmationDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String DIALOG_PAIR_PRE_APPROVAL = "dialog_pair_pre_approval";

    public interface PartnerInvitationConfirmation {
        void onOkClick();

        void onCancel();
    }

    /**
     * Public, so it can be set directly as well as through setOnPartnerInvitationConfirmation.
     */
    public PartnerInvitationConfirmation mPartnerInvitationConfirmation;


    /**
     * The framework needs an empty public constructor to recreate the fragment, so state is passed
     * through the arguments instead.
     */
    public PartnerInvitationConfirmationDialog() {
    }

    /**
     * create dialog
     *
     * @return PartnerInvitationConfirmationDialog
     */
    public static PartnerInvitationConfirmationDialog newInstance() {
        // No arguments are set here, so getArguments returns null in onCreateView and the
        // invitation text is shown.
        return new PartnerInvitationConfirmationDialog();
    }

    public static PartnerInvitationConfirmationDialog newInstance(boolean isPairPreApproval) {
        PartnerInvitationConfirmationDialog dialog = new PartnerInvitationConfirmationDialog();
        Bundle args = new Bundle();
        args.putBoolean(DIALOG_PAIR_PRE_APPROVAL, isPairPreApproval);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_partner_invite_confirmation, container, false);

        TextView title = (TextView) view.findViewById(R.id.dialog_partner_invite_confirmation_title);
        TextView subTitle = (TextView) view.findViewById(R.id.dialog_partner_invite_confirmation_sub_title);
        // The null check covers the no-argument newInstance, and getBoolean falls back to false,
        // so only an explicit true selects the approval text.
        if (getArguments() != null && getArguments().getBoolean(DIALOG_PAIR_PRE_APPROVAL, false)) {
            title.setText(R.string.dialog_pair_approval_confirmation_title);
            subTitle.setText(R.string.dialog_pair_approval_confirmation_sub_title);
            subTitle.setTextColor(getResources().getColor(R.color.couples_number003));
        } else {
            title.setText(R.string.dialog_partner_invite_confirmation_title);
            subTitle.setText(R.string.dialog_partner_invite_confirmation_sub_title);
            subTitle.setTextColor(getResources().getColor(R.color.couples_number200));
        }
        // The OK control is a TextView; it is the only view wired to onClick.
        TextView resendButton = (TextView) view.findViewById(R.id.partner_invite_ok);
        resendButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.partner_invite_ok:
                // dismiss does not go through onCancel, so pressing OK reports only onOkClick; the
                // dismissal is started before the listener runs.
                dismiss();
                if (mPartnerInvitationConfirmation != null) {
                    mPartnerInvitationConfirmation.onOkClick();
                }
                break;
        }
    }

    /**
     * Sets on partner invitation confirmation.
     *
     * @param listener the listener
     */
    public void setOnPartnerInvitationConfirmation(PartnerInvitationConfirmation listener) {
        mPartnerInvitationConfirmation = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mPartnerInvitationConfirmation != null) {
            mPartnerInvitationConfirmation.onCancel();
        }
    }

}
