/*
 * Presents a non-cancelable tutorial dialog where the user taps a man or woman image and then a
 * submit button to save that choice to the server. Each image tap records the gender, swaps both
 * images to show which one is selected and enables submit; submit disables itself, shows the
 * progress bar and sends the gender's one-letter param through Push.updateArticleGender. Success
 * notifies the listener and closes the dialog, while failure shows a toast and re-enables submit
 * so the user can retry.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.CouplesError;

public class TrendTutorialGenderSelectionDialog extends BaseDialogFragment implements
        View.OnClickListener {
    private ProgressBar mProgressBar;
    private ImageView mManSelecter;
    private ImageView mWomanSelecter;
    private View mSubmit;
    private TrendTutorialGenderSelectionDialog.GenderSelectTutorialDialogListener mListener;

    private Gender mSelectGender;

    public static TrendTutorialGenderSelectionDialog newInstance() {
        return new TrendTutorialGenderSelectionDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.dialog_date_tutorial_gender_selection, container, false);

        mProgressBar = view.findViewById(R.id.dialog_date_tutorial_gender_selection_progress_bar);
        mManSelecter = view.findViewById(R.id.dialog_date_tutorial_gender_selection_man);
        mManSelecter.setOnClickListener(this);
        mWomanSelecter = view.findViewById(R.id.dialog_date_tutorial_gender_selection_woman);
        mWomanSelecter.setOnClickListener(this);
        mSubmit = view.findViewById(R.id.dialog_date_tutorial_gender_selection_button);
        mSubmit.setOnClickListener(this);
        // Submit starts disabled until a gender is picked.
        setSubmitEnabled(false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back and outside taps do not close the dialog; within this class it closes only through
        // a successful save.
        setCancelable(false);
    }

    /**
     * Alpha 0.5 shows the disabled state and 1.0 the enabled one, alongside the click state
     * itself.
     */
    private void setSubmitEnabled(boolean enabled) {
        if (enabled) {
            mSubmit.setAlpha(1.0f);
        } else {
            mSubmit.setAlpha(0.50f);
        }
        mSubmit.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_date_tutorial_gender_selection_man:
                mSelectGender = Gender.MAN;
                mManSelecter.setImageResource(R.drawable.icon_date_tutorial_man_select);
                mWomanSelecter.setImageResource(R.drawable.icon_date_tutorial_woman);
                setSubmitEnabled(true);
                break;
            case R.id.dialog_date_tutorial_gender_selection_woman:
                mSelectGender = Gender.WOMAN;
                mManSelecter.setImageResource(R.drawable.icon_date_tutorial_man);
                mWomanSelecter.setImageResource(R.drawable.icon_date_tutorial_woman_select);
                setSubmitEnabled(true);
                break;
            case R.id.dialog_date_tutorial_gender_selection_button:
                // Submit is only enabled after a selection, so this guard keeps sendGender from
                // reading a null gender.
                if (mSelectGender != null) {
                    // Disabling before the request blocks a second submit while one is in flight.
                    setSubmitEnabled(false);
                    sendGender();
                }
                break;
            default:
                break;
        }
    }

    private void sendGender() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Sends "M" for MAN or "F" for WOMAN as the gender param.
        Push.updateArticleGender(
                getActivity(),
                mSelectGender.param,
                new RequestListener.SuccessListener<Push>() {
                    public void onResponse(Push result) {
                        // Drops a response that arrives after the fragment was removed, when the
                        // activity and views may be gone.
                        if (!isAdded()) {
                            return;
                        }
                        mListener.onGenderSelected();
                        // The state-loss variant avoids an exception when the response arrives
                        // after the activity saved its state.
                        dismissAllowingStateLoss();
                    }
                },
                new RequestListener.FailureListener() {
                    public void onErrorResponse(CouplesError error) {
                        if (!isAdded()) {
                            return;
                        }
                        ToastHelper.shortMessage(
                                getActivity(),
                                R.string.dialog_article_gender_tutorial_can_not_save_gender);
                        // Restores submit and hides the progress bar while keeping the chosen
                        // gender, so the user can resend with one tap.
                        setSubmitEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
        );
    }

    public void setListener(TrendTutorialGenderSelectionDialog.GenderSelectTutorialDialogListener listener) {
        this.mListener = listener;
    }

    public interface GenderSelectTutorialDialogListener {
        void onGenderSelected();
    }

    /**
     * Each value carries the param string sent to the server.
     */
    public enum Gender {
        MAN("M"),
        WOMAN("F");

        final String param;

        Gender(String param) {
            this.param = param;
        }
    }

}
