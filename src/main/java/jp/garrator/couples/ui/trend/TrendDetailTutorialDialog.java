/*
 * Shows a full-screen, transparent tutorial overlay on the trend detail screen that advances or
 * closes on a tap anywhere. For a new user it runs in two steps: the first tap swaps the pick
 * balloon and icon for the favorite ones, and the second marks both tutorials done and dismisses.
 * For an existing user the message is replaced with the update text, and one tap disables the pick
 * tutorial and dismisses.
 */
package jp.garrator.couples.ui.trend;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.ui.BaseDialogFragment;

public class TrendDetailTutorialDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String BUNDLE_IS_NEW_USER = "bundle_is_new_user";

    /**
     * Read from the arguments in onCreate. It decides both the message text and the click flow.
     */
    private boolean mIsNewUser = false;
    /**
     * Set by a new user's first tap, so the second tap finishes the tutorial instead of repeating
     * the swap.
     */
    private boolean mIsShowClipDialog = false;

    /**
     * Stores the flag in the arguments, which onCreate reads back, so it is not lost if the
     * fragment is recreated.
     */
    public static TrendDetailTutorialDialog newInstance(boolean isNewUser) {
        TrendDetailTutorialDialog dialog = new TrendDetailTutorialDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_IS_NEW_USER, isNewUser);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mIsNewUser = arguments.getBoolean(BUNDLE_IS_NEW_USER, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_date_detail_favorite, container, false);
        view.setOnClickListener(this);
        if (!mIsNewUser) {
            TextView messageTxt = (TextView) view.findViewById(R.id.trend_detail_pick_balloon_message);
            messageTxt.setText(R.string.trend_tutorial_pick_update_message);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Lays the window out over the whole screen, with no title and a clear background, so only
        // the inflated layout is visible.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (mIsNewUser) {
            if (!mIsShowClipDialog) {
                mIsShowClipDialog = true;
                getView().findViewById(R.id.trend_detail_pick_balloon).setVisibility(View.INVISIBLE);;
                getView().findViewById(R.id.trend_detail_pick_icon).setVisibility(View.INVISIBLE);;
                getView().findViewById(R.id.trend_detail_favorite_balloon).setVisibility(View.VISIBLE);;
                getView().findViewById(R.id.trend_detail_favorite_icon).setVisibility(View.VISIBLE);;
                return;
            }
            TutorialHelper.finishDateDetailTutorial(getActivity());
            TutorialHelper.disableTrendPickTutorial(getActivity());
        }else {
            TutorialHelper.disableTrendPickTutorial(getActivity());
        }
        dismiss();
    }

}
