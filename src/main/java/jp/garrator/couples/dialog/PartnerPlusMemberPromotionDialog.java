/*
 * Shows a promotion dialog whose title and button text depend on whether the user has a partner.
 * In onAttach, the listener is taken from the target fragment if one is set, otherwise from the
 * activity, and attaching fails if that object does not implement
 * PartnerPlusMemberPromotionDialogListener. onCreateView inflates the layout and looks up the
 * partner's nickname on a pool thread; the texts and the click handler are set only when that
 * lookup finishes. Tapping invite calls onInvite and then dismisses the dialog.
 */
package jp.garrator.couples.dialog;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.BaseDialogFragment;

public class PartnerPlusMemberPromotionDialog extends BaseDialogFragment implements View.OnClickListener {
    private PartnerPlusMemberPromotionDialogListener mListener;

    public interface PartnerPlusMemberPromotionDialogListener {
        void onInvite();
    }

    public void setListener(PartnerPlusMemberPromotionDialogListener listener) {
        this.mListener = listener;
    }

    public static PartnerPlusMemberPromotionDialog newInstance() {
        return new PartnerPlusMemberPromotionDialog();
    }

    /**
     * The target fragment set here takes priority over the activity when onAttach chooses the
     * listener.
     */
    public static PartnerPlusMemberPromotionDialog newInstance(Fragment fragment) {
        PartnerPlusMemberPromotionDialog dialog = new PartnerPlusMemberPromotionDialog();
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any listener passed to setListener before attach is replaced here.
        Fragment fragment = getTargetFragment();
        try {
            if (fragment != null) {
                mListener = (PartnerPlusMemberPromotionDialogListener) fragment;
            } else {
                mListener = (PartnerPlusMemberPromotionDialogListener) activity;
            }
        } catch (ClassCastException e) {
            // The rethrown exception carries only this message, not the original cause.
            throw new ClassCastException("must be implemented PartnerPlusMemberPromotionDialogListener.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.dialog_fragment_partner_plus_member_promotion, container, false);

        // パートナーの名前を取得
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // The lookups run off the main thread; a missing partner gives a null name.
                Myself myself = Myself.find();
                User partner = User.findByIdentity(myself.getPartnerId());
                return partner == null ? null : partner.getNickname();
            }

            @Override
            protected void onPostExecute(String partnerName) {
                super.onPostExecute(partnerName);
                // The result is used only if the dialog still has an activity. Until this runs,
                // the invite button has no click handler, so taps on it do nothing.
                if (!isDetached() && getActivity() != null) {
                TextView title = (TextView) getView().findViewById(R.id.dialog_partner_plus_member_promotion_title);
                    TextView submit = (TextView) getView().findViewById(R.id.dialog_partner_plus_member_promotion_invite);
                    submit.setOnClickListener(PartnerPlusMemberPromotionDialog.this);
                    // A partner id of -1 selects the not-paired texts; otherwise only the title
                    // changes and the button keeps its layout text.
                    if (Myself.find().getPartnerId() == -1) {
                        submit.setText(getString(R.string.plus_member_not_pair_submit));
                        title.setText(getString(R.string.plus_member_not_pair_title));
                    } else {
                        // An empty name falls back to the default name with no suffix; otherwise
                        // the name gets the honorific suffix string. The title is then that name
                        // followed by registration_required.
                        partnerName = TextUtils.isEmpty(partnerName) ? getString(R.string.dialog_welcome_invite_default_name) : partnerName + getString(R.string.ms_mr_name);
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer
                                .append(partnerName)
                                .append(getString(R.string.registration_required));
                        title.setText(stringBuffer.toString());
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_partner_plus_member_promotion_invite:
              if (mListener != null) {
                  mListener.onInvite();
              }
                // The dialog is dismissed whether or not a listener is set.
                dismiss();
                break;
        }
    }
}
