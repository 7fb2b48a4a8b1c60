/*
 * Runs a two-step tutorial overlay tracked by a boolean that starts false on each new instance.
 * The first tap anywhere swaps the keyword-search hint for the date-search hint. The second tap
 * records the tutorial as finished through TutorialHelper and closes the dialog.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.ui.BaseDialogFragment;

public class TalkSearchTutorialDialog extends BaseDialogFragment implements View.OnClickListener {

    private View mKeywordSearchIcon;
    private View mKeywordSearchBalloon;
    private View mDateSearchIcon;
    private View mDateSearchBalloon;
    private boolean mIsShowDateSearchTutorial = false;

    public static TalkSearchTutorialDialog newInstance() {
        return new TalkSearchTutorialDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tutorial_55_talk_search, container, false);
        // The whole root takes clicks, so a tap anywhere advances the tutorial.
        view.setOnClickListener(this);

        mKeywordSearchIcon = view.findViewById(R.id.dialog_talk_search_tutorial_keyword_icon);
        mKeywordSearchBalloon = view.findViewById(R.id.dialog_talk_search_tutorial_keyword_balloon);
        mDateSearchIcon = view.findViewById(R.id.dialog_talk_search_tutorial_date_icon);
        mDateSearchBalloon = view.findViewById(R.id.dialog_talk_search_tutorial_date_balloon);

        // Both icons get the current theme's color as their background.
        ThemeColorItem theme = ThemeColorHelper.getTheme(getContext());
        mKeywordSearchIcon.setBackgroundResource(theme.getColorResId());
        mDateSearchIcon.setBackgroundResource(theme.getColorResId());

        return view;
    }

    @Override
    public void onClick(View v) {
        if (!mIsShowDateSearchTutorial) {
            // INVISIBLE keeps the keyword icon's space in the layout, while GONE removes the
            // balloon from it.
            mKeywordSearchIcon.setVisibility(View.INVISIBLE);
            mKeywordSearchBalloon.setVisibility(View.GONE);
            mDateSearchIcon.setVisibility(View.VISIBLE);
            mDateSearchBalloon.setVisibility(View.VISIBLE);
            mIsShowDateSearchTutorial = true;
        } else {
            // Recorded only on the second tap, after both hints have been shown.
            TutorialHelper.finishTalkSearchTutorial(getContext());
            dismissAllowingStateLoss();
        }
    }
}
