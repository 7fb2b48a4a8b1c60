/*
 * Keeps a two-tab action bar, BOTH and ALL, in step with a ViewPager. Tapping a tab container and
 * swiping to a page both go through setCurrentTab, which records the tab, recolors indicators and
 * titles, and moves the pager. Page changes also reach the optional OnSelectedPage callback. Tab
 * titles show counts whose wording depends on whether the pager lists answered or unanswered
 * questions. They start at zero until updateQuestionCount is called.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.item.QuestionPagerTabItem;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.ui.question.QuestionPagerActivity;
import jp.garrator.couples.ui.question.QuestionPagerContentFragment;

public class QuestionPagerActionBarHelper {
    public interface OnSelectedPage {
        void onSelected(int position);
    }

    private View mRoot;
    private QuestionPagerTabItem mNowSelectedTab;
    private ThemeColorItem mThemeColor;
    private boolean mIsThemeColorTalkOnly;
    private ViewPager mViewPager;
    private Resources mResources;
    private QuestionPagerActivity.Type mType;

    private enum ActionBarTabState {
        SELECTED,
        UNSELECTED;
    }

    /**
     * Indexed by QuestionPagerTabItem id but sized from ActionBarTabItem, so every tab id must be
     * below that enum's length.
     */
    private ActionBarTabState[] states;

    private OnSelectedPage onSelectedPage;

    /**
     * mRoot must hold both tab containers plus their title and indicator views, and the fields
     * they use must be set before setListener and initTabs run.
     */
    public QuestionPagerActionBarHelper(Context context, QuestionPagerActivity.Type type, QuestionPagerTabItem defaultTab, View root, ViewPager viewPager) {
        this.mType = type;
        this.mResources = context.getResources();
        this.mNowSelectedTab = defaultTab;
        this.mRoot = root;
        this.mViewPager = viewPager;
        this.mThemeColor = ThemeColorHelper.getTheme(context);
        this.mIsThemeColorTalkOnly = ThemeColorHelper.isThemeColorTalkOnly(context);
        setListener();
        initTabs();
    }

    private void initTabs() {
        states = new ActionBarTabState[ActionBarTabItem.values().length];
        // The pager type picks the label pair; an ANSWERED_QUESTION pager starts with the
        // both-answered and all-answered titles at count 0.
        if (mType == QuestionPagerActivity.Type.ANSWERED_QUESTION) {
            updateQuestionCount(QuestionPagerContentFragment.QuestionPagerItem.ANSWERED_BOTH, 0);
            updateQuestionCount(QuestionPagerContentFragment.QuestionPagerItem.ANSWERED_ALL, 0);
        } else {
            updateQuestionCount(QuestionPagerContentFragment.QuestionPagerItem.NOT_ANSWERED_BOTH, 0);
            updateQuestionCount(QuestionPagerContentFragment.QuestionPagerItem.NOT_ANSWERED_ALL, 0);
        }
        updateStates();
    }

    /**
     * Marks exactly the tab equal to mNowSelectedTab as SELECTED and every other tab UNSELECTED,
     * then redraws.
     */
    private void updateStates() {
        for (QuestionPagerTabItem tab : QuestionPagerTabItem.values()) {
            if (tab == mNowSelectedTab) {
                states[tab.getId()] = ActionBarTabState.SELECTED;
            } else {
                states[tab.getId()] = ActionBarTabState.UNSELECTED;
            }
        }
        updateTabs();
    }

    private void updateTabs() {
        for (QuestionPagerTabItem tab : QuestionPagerTabItem.values()) {
            if (states[tab.getId()] == ActionBarTabState.SELECTED) {
                // With the talk-only theme setting, the indicator keeps its layout background;
                // otherwise it is painted in the theme color.
                if (!mIsThemeColorTalkOnly) {
                    mRoot.findViewById(tab.getIndicatorViewId()).setBackgroundResource(mThemeColor.getColorResId());
                }
                mRoot.findViewById(tab.getIndicatorViewId()).setVisibility(View.VISIBLE);
                ((TextView) mRoot.findViewById(tab.getTitleViewId())).setTextColor(mResources.getColor(R.color.couples_number001));
            } else {
                mRoot.findViewById(tab.getIndicatorViewId()).setVisibility(View.GONE);
                ((TextView) mRoot.findViewById(tab.getTitleViewId())).setTextColor(mResources.getColor(R.color.couples_number15));
            }
        }
    }

    private void setListener() {
        mRoot.findViewById(R.id.actionbar_question_pager_both_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(QuestionPagerTabItem.BOTH);
            }
        });

        mRoot.findViewById(R.id.actionbar_question_pager_all_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(QuestionPagerTabItem.ALL);
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The page position is mapped to a tab via QuestionPagerTabItem.valueOf, so page
                // order must match tab ids.
                setCurrentTab(QuestionPagerTabItem.valueOf(position));
                // A tab tap also reaches this callback when its setCurrentItem call changes the
                // page.
                if (onSelectedPage != null) {
                    onSelectedPage.onSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Shared by the tap and swipe paths; the page is set after the states so the redraw never lags
     * behind the pager.
     */
    private void setCurrentTab(QuestionPagerTabItem item) {
        mNowSelectedTab = item;
        updateStates();
        setCurrentPage();
    }

    private void setCurrentPage() {
        mViewPager.setCurrentItem(mNowSelectedTab.getId());
    }

    /**
     * The BOTH variants write the same title view, and so do the ALL variants; the pager type
     * decides which pair is used. The count is the format argument, so a count of 5 is formatted
     * into the chosen string.
     */
    public void updateQuestionCount(QuestionPagerContentFragment.QuestionPagerItem questionPagerItem, int count) {
        switch (questionPagerItem) {
            case NOT_ANSWERED_BOTH:
                ((TextView)mRoot.findViewById(R.id.actionbar_question_pager_both_title))
                        .setText(mResources.getString(R.string.qa_pager_title_of_only_partner_answered, count));
                break;
            case NOT_ANSWERED_ALL:
                ((TextView)mRoot.findViewById(R.id.actionbar_question_pager_all_title))
                        .setText(mResources.getString(R.string.qa_pager_title_of_all_not_answered, count));
                break;
            case ANSWERED_BOTH:
                ((TextView)mRoot.findViewById(R.id.actionbar_question_pager_both_title))
                        .setText(mResources.getString(R.string.qa_pager_title_of_both_answered, count));
                break;
            case ANSWERED_ALL:
                ((TextView)mRoot.findViewById(R.id.actionbar_question_pager_all_title))
                        .setText(mResources.getString(R.string.qa_pager_title_of_all_answered, count));
                break;
        }
    }

    /**
     * Optional; a null listener is allowed, since onPageSelected checks for it.
     */
    public void setOnSelectedPage(OnSelectedPage onSelectedPage) {
        this.onSelectedPage = onSelectedPage;
    }
}
