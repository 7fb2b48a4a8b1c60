/*
 * Shows the favorite-list tutorial layout in an untitled, full-screen dialog with a transparent
 * window background. onCreateDialog prepares the window and onCreateView supplies the content,
 * whose root view is the only click target. Any tap records through TutorialHelper that the
 * tutorial is done, then closes the dialog.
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

import jp.garrator.couples.R;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.ui.BaseDialogFragment;

/**
 * ヘッダーのお気に入りボタンの案内。タップで閉じ、二度と出さない。
 */
public class TrendFavoriteListTutorialDialog extends BaseDialogFragment implements View.OnClickListener {

    public static TrendFavoriteListTutorialDialog newInstance() {
        return new TrendFavoriteListTutorialDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_date_favorite_list, container, false);
        // The listener sits on the root view, so a tap anywhere on the layout closes the dialog.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to run before any content is set on the window, so it is done here
        // before the view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onClick(View v) {
        TutorialHelper.disableTrendFavoriteTutorial(getActivity());
        // Allowing state loss lets the tap close the dialog even after the activity has saved its
        // state.
        dismissAllowingStateLoss();
    }
}
