/*
 * Shows a notice that a partner invitation is still unapproved, with a re-invite button. Each time
 * its view is created, the stored invitation limit time is reset to 0 through
 * PartnerInvitationHelper, and a tap on the button is passed to the onClickListener set by the
 * host.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.ui.BaseDialogFragment;

public class PartnerInvitationUnapprovedDialog extends BaseDialogFragment implements View.OnClickListener {
    public static PartnerInvitationUnapprovedDialog newInstance() {
        return new PartnerInvitationUnapprovedDialog();
    }
    public onClickListener mOnClickListener;

    public interface onClickListener {
        void onPartnerReInviteClick();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_partner_invite_unapproved, container, false);
        view.findViewById(R.id.partner_re_invite).setOnClickListener(this);
        // This runs on every view creation, including when the dialog is recreated, so opening the
        // dialog alone clears the limit.
        PartnerInvitationHelper.setPartnerInvitationLimitTime(getContext(), 0L);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.partner_re_invite:
                // Without a listener, the tap does nothing; the dialog is not dismissed here.
                if (mOnClickListener != null) {
                    mOnClickListener.onPartnerReInviteClick();
                }
                break;
        }
    }

    public void setClickListener(onClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
