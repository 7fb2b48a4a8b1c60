/*
 * Promotes date search in talks with two variants chosen by a shared-preference flag that reads
 * true until false is saved. While the flag is true, the dialog offers a trial; afterwards it
 * links to details. The listener comes from the parent fragment if there is one, otherwise from
 * the host activity, and is held from onAttach to onDetach. Pressing the action button while the
 * flag is true saves false and calls the try-out callback, so later dialogs show the detail
 * variant.
 */
package jp.garrator.couples.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.ui.BaseDialogFragment;

public class TalkDateSearchDialog extends BaseDialogFragment implements View.OnClickListener {

    private TalkDateSearchDialogListener mListener;

    public static TalkDateSearchDialog newInstance() {
        return new TalkDateSearchDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A parent fragment takes priority, and the activity is used only when there is none.
        final Fragment fragment = getParentFragment();

        try {
            if (fragment != null) {
                mListener = (TalkDateSearchDialogListener) fragment;
            } else {
                mListener = (TalkDateSearchDialogListener) activity;
            }
        } catch (final ClassCastException e) {
            // The host must implement the listener, and attaching to one that does not fails at
            // once with this message.
            throw new ClassCastException("must be implemented TalkDateSearchDialogListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a host that has been detached.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_fragment_talk_date_search, container, false);
        root.findViewById(R.id.dialog_call_close_button).setOnClickListener(this);

        final TextView description = (TextView) root.findViewById(R.id.dialog_talk_date_search_description);
        TextView button = (TextView) root.findViewById(R.id.dialog_talk_date_search_button);
        button.setOnClickListener(this);

        // Flag true selects the trial text with the extra note shown; false selects the detail
        // text with the note removed from layout.
        if (SharedPreferencesHelper.getBooleanInitTrue(getContext(), "jp.garrator.couples.KEY_SHARED_PREFERENCE_SHOW_TALK_DATE_SEARCH_DIALOG")) {
            description.setText(R.string.couples_plus_available_talk_date_search);
            button.setText(R.string.try_out);
            root.findViewById(R.id.dialog_talk_date_search_three_times_you_can_try).setVisibility(View.VISIBLE);

        } else {
            description.setText(R.string.couples_plus_can_talk_date_search);
            button.setText(R.string.couples_plus_in_detail);
            root.findViewById(R.id.dialog_talk_date_search_three_times_you_can_try).setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_call_close_button:
                // dismissAllowingStateLoss does not throw if the click arrives after the host's
                // state has been saved.
                dismissAllowingStateLoss();
                break;
            case R.id.dialog_talk_date_search_button:

                // Without a listener, the click only closes the dialog and leaves the flag
                // unchanged.
                if (mListener == null) {
                    dismissAllowingStateLoss();
                    return;
                }

                // Read again on click rather than cached from onCreateView, so it reflects the
                // latest saved value.
                if (SharedPreferencesHelper.getBooleanInitTrue(getContext(), "jp.garrator.couples.KEY_SHARED_PREFERENCE_SHOW_TALK_DATE_SEARCH_DIALOG")){

                    // Saved before the callback, so the trial counts as used whatever the listener
                    // does next.
                    SharedPreferencesHelper.save(getContext(), "jp.garrator.couples.KEY_SHARED_PREFERENCE_SHOW_TALK_DATE_SEARCH_DIALOG", false);
                    mListener.onTryOutClick();

                } else {
                    mListener.onDetailClick();
                }

                dismissAllowingStateLoss();

                break;
            default:
                break;
        }
    }


    public interface TalkDateSearchDialogListener {

        void onTryOutClick();

        void onDetailClick();
    }
}
