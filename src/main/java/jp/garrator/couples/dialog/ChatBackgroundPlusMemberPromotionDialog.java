/*
 * Offers three choices, invite, yes and no, and each one reports to a listener and closes the
 * dialog. The listener is found in onAttach: the target fragment if newInstance(Fragment) set one,
 * otherwise the host activity. Attaching fails with ClassCastException when that object does not
 * implement the interface. The title is built off the main thread from the partner's nickname and
 * filled in once the lookup returns.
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

/**
 * チャット背景のカップルズプラス限定の機能を使うかを促進するダイアログ
 */
public class ChatBackgroundPlusMemberPromotionDialog extends BaseDialogFragment implements View.OnClickListener {

    public interface ChatBackgroundPlusMemberPromotionDialogListener {
        void onInvite();
        void onYes();
        void onNo();
    }

    private ChatBackgroundPlusMemberPromotionDialogListener mListener;

    /**
     * onAttach overwrites this field, so a listener passed here before the dialog is attached is
     * replaced.
     */
    public void setListener(ChatBackgroundPlusMemberPromotionDialogListener listener) {
        mListener = listener;
    }

    /**
     * With no target fragment, the host activity must implement the listener, or onAttach throws.
     */
    public static ChatBackgroundPlusMemberPromotionDialog newInstance() {
        return new ChatBackgroundPlusMemberPromotionDialog();
    }

    public static ChatBackgroundPlusMemberPromotionDialog newInstance(Fragment fragment) {
        ChatBackgroundPlusMemberPromotionDialog dialog = new ChatBackgroundPlusMemberPromotionDialog();
        // The request code is not read here; the target is how onAttach finds the listener.
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    /**
     * onAttach runs before onCreateView, so the listener is in place before any button can be
     * tapped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment targetFragment = getTargetFragment();
        try {
            if (targetFragment != null) {
                mListener = (ChatBackgroundPlusMemberPromotionDialogListener) targetFragment;
            } else {
                mListener = (ChatBackgroundPlusMemberPromotionDialogListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException("must be implemented ChatBackgroundPlusMemberPromotionDialogListener.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_chat_background_plus_member_promotion, container, false);
        view.findViewById(R.id.dialog_chat_background_plus_member_promotion_invite_talk).setOnClickListener(this);
        view.findViewById(R.id.dialog_chat_background_plus_member_promotion_yes).setOnClickListener(this);
        view.findViewById(R.id.dialog_chat_background_plus_member_promotion_no).setOnClickListener(this);

        final TextView title = (TextView) view.findViewById(R.id.dialog_chat_background_plus_member_promotion_title_container);
        // Both model lookups run on a pool thread, and onPostExecute then runs on the main thread,
        // where the view may be touched.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Myself myself = Myself.find();
                User partner = User.findByIdentity(myself.getPartnerId());
                return partner.getNickname();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A dialog dismissed before the lookup ends has no title to fill.
                if (!isAdded()) return;
                // A null or empty nickname falls back to the default name; otherwise the honorific
                // is appended, followed by the "not a plus member" text.
                String name = (TextUtils.isEmpty(s)) ? getString(R.string.dialog_welcome_invite_default_name) :  s + getString(R.string.ms_mr_name);
                // For a nickname "Taro" the title is "Taro", then the honorific string, then the
                // not-a-plus-member string, with both strings taken from resources.
                StringBuffer sb = new StringBuffer();
                sb.append(name).append(getString(R.string.partners_is_not_couples_plus_member));
                title.setText(sb.toString());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Every button notifies the listener, when one is set, before dismissing the dialog.
        switch (v.getId()) {
            case R.id.dialog_chat_background_plus_member_promotion_invite_talk:
                if (mListener != null) mListener.onInvite();
                dismiss();
                break;
            case R.id.dialog_chat_background_plus_member_promotion_yes:
                if (mListener != null) mListener.onYes();
                dismiss();
                break;
            case R.id.dialog_chat_background_plus_member_promotion_no:
                if (mListener != null) mListener.onNo();
                dismiss();
                break;
        }
    }
}
