/*
 * Shows a welcome view whose message depends on two flags from newInstance, and closes only
 * through its button, which then calls the listener. The flags live in the arguments Bundle, so
 * they survive recreation. The listener is a plain field, so it has to be set again after
 * recreation.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

/**
 * デート記事の画面を初めて開いた時の案内。閉じると WelcomeTutorialDialogListener に知らせ、
 * 画面が性別の選択かお気に入りの案内へ進む。
 */
public class TrendTutorialWelcomeDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String BUNDLE_IS_NEW_USER = "bundle_is_new_user";
    private static final String BUNDLE_HAS_ARTICLE_AREA_ID = "bundle_has_article_area_id";

    public interface WelcomeTutorialDialogListener {
        void onWelcomeTutorialFinish();
    }

    /**
     * Not kept in the arguments; after recreation it stays null until setListener runs again, and
     * the button then only dismisses.
     */
    private WelcomeTutorialDialogListener mListener;

    public static TrendTutorialWelcomeDialog newInstance(boolean isNewUser, boolean hasArticleAreaId) {
        TrendTutorialWelcomeDialog dialog = new TrendTutorialWelcomeDialog();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_IS_NEW_USER, isNewUser);
        args.putBoolean(BUNDLE_HAS_ARTICLE_AREA_ID, hasArticleAreaId);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(WelcomeTutorialDialogListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_date_tutorial_welcome, container, false);
        TextView message = (TextView) view.findViewById(R.id.dialog_date_tutorial_welcome_message);
        // Message choice: an existing user gets the update text whatever the area flag says; a new
        // user without an area id gets the area text; a new user with one keeps the layout's
        // default text.
        if (!getArguments().getBoolean(BUNDLE_IS_NEW_USER)) {
            message.setText(R.string.trend_tutorial_welcome_update_message);
        } else if (!getArguments().getBoolean(BUNDLE_HAS_ARTICLE_AREA_ID)) {
            message.setText(R.string.trend_tutorial_welcome_area_message);
        }
        view.findViewById(R.id.dialog_date_tutorial_welcome_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back presses and outside taps can't close the dialog, so the button is the only way to
        // finish it.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        // dismissAllowingStateLoss doesn't throw if the click comes after the Activity saved its
        // state; the listener is called after the dismiss.
        dismissAllowingStateLoss();
        if (mListener != null) {
            mListener.onWelcomeTutorialFinish();
        }
    }
}
