/*
 * Shows the user's answered or unanswered questions in a two-page ViewPager, chosen by the Type
 * stored in the arguments. newInstance packs the type, the initial page and a tutorial flag into
 * the arguments, and onCreateView inflates the layout and finds the pager. onActivityCreated then
 * reads the type, sets the title, builds the adapter and action bar helper, moves to the initial
 * page and can flag the tutorial on that page's fragment. The adapter caches one fragment per
 * position, which is how onActivityCreated and onBackPressed reach a page's fragment. Content
 * fragments report counts back through updateCount, and back presses are forwarded to the current
 * page.
 */
package jp.garrator.couples.ui.question;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.QuestionPagerActionBarHelper;
import jp.garrator.couples.item.QuestionPagerTabItem;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.question.QuestionPagerActivity.Type;
import jp.garrator.couples.util.GAUtil;

/**
 * ユーザーの答えていない／答えた質問一覧のFragment
 * both と all の2つのタブを ViewPager と Actionbar で切り替えて表示する
 */
public class QuestionPagerFragment extends BaseFragment implements QuestionPagerContentFragment.QuestionCountListener, OnBackPressedListener {
    /** 画面の種類（答えた質問か答えていない質問か） */
    private Type mType;

    /**
     * Set in onCreateView and null before it; the show/hide methods check it for that reason.
     */
    private View mRootView;
    private ViewPager mViewPager;
    /**
     * Created in initViewPager, so it exists only after onActivityCreated has run; updateCount
     * relies on it.
     */
    private QuestionPagerActionBarHelper mQuestionPagerActionBarHelper;
    private QuestionPagerAdapter mQuestionPagerAdapter;

    /**
     * Argumentsのキー（画面の種類）
     */
    private static final String ARGS_TYPE = "ARGS_TYPE";
    /** 表示時の初期ページ */
    private static final String ARGS_INITALPAGE = "ARGS_INITALPAGE";
    /** 一覧画面でチュートリアルを表示するかどうか */
    private static final String ARGS_SHOW_TUTORIAL = "ARGS_SHOW_TUTORIAL";

    /**
     * Opens on the first page (0) and shows no tutorial.
     */
    public static QuestionPagerFragment newInstance(Type type) {
        return newInstance(type, 0, false);
    }

    /**
     * initialPage selects the tab, with 0 for the "both" list and 1 for the "all" list;
     * showTutorial is applied to the fragment on that same page.
     */
    public static QuestionPagerFragment newInstance(Type type, int initialPage, boolean showTutorial) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_TYPE, type);
        args.putInt(ARGS_INITALPAGE, initialPage);
        args.putBoolean(ARGS_SHOW_TUTORIAL, showTutorial);
        QuestionPagerFragment fragment = new QuestionPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_ attributes are not resolved against
        // the container.
        mRootView = inflater.inflate(R.layout.fragment_question_pager, null, false);
        mViewPager = getVp(mRootView, R.id.fragment_question_pager_view_pager);
        return mRootView;
    }

    /**
     * カスタムアクションバーを表示する
     */
    public void showCustomActionbarView() {
        // Does nothing if the view has not been created yet; the bar and its underline are always
        // toggled together.
        if (mRootView != null) {
            View actionbarView = mRootView.findViewById(R.id.actionbar_question_pager);
            View actionbarUnderLineView = mRootView.findViewById(R.id.actionbar_question_pager_under_line);
            actionbarView.setVisibility(View.VISIBLE);
            actionbarUnderLineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * カスタムアクションバーを非表示にする
     */
    public void hideCustomActionbarView() {
        if (mRootView != null) {
            View actionbarView = mRootView.findViewById(R.id.actionbar_question_pager);
            View actionbarUnderLineView = mRootView.findViewById(R.id.actionbar_question_pager_under_line);
            // GONE also removes the views from layout, so the content below takes their space.
            actionbarView.setVisibility(View.GONE);
            actionbarUnderLineView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The type must be read first, because setActionBarTitle and initViewPager both branch on
        // it.
        mType = (Type) getArguments().getSerializable(ARGS_TYPE);
        setActionBarTitle();
        initViewPager();
        // 初期ページを指定した場合にページを変更
        int initalPage = getArguments().getInt(ARGS_INITALPAGE);
        // Must follow initViewPager, since the adapter has to be set before the pager can change
        // pages.
        mViewPager.setCurrentItem(initalPage);
        // 一覧画面で表示するチュートリアルを表示するかどうか判定
        boolean showTutorial = getArguments().getBoolean(ARGS_SHOW_TUTORIAL);
        if (showTutorial) {
            // getItem returns the cached fragment for this position or creates and caches it, so
            // the flag lands on the instance the adapter hands out; the cast holds because every
            // page is a QuestionPagerContentFragment.
            QuestionPagerContentFragment contentFragment = (QuestionPagerContentFragment) mQuestionPagerAdapter.getItem(initalPage);
            contentFragment.setShowQuestionTutorial(true);
        }
    }

    @Override
    public void updateCount(QuestionPagerContentFragment.QuestionPagerItem item, int count) {
        // A content fragment reports its question count, and the helper shows it on the matching
        // tab.
        mQuestionPagerActionBarHelper.updateQuestionCount(item, count);
    }

    @Override
    public void onBackPressed() {
        // Uses the adapter's cached fragment for the current position, so the back press goes to
        // the page on screen.
        Fragment selectedFragment = mQuestionPagerAdapter.getItem(mViewPager.getCurrentItem());
        if (selectedFragment instanceof OnBackPressedListener) {
            ((OnBackPressedListener) selectedFragment).onBackPressed();
        }
    }

    private void initViewPager() {
        // The child fragment manager is used because the pages are nested inside this fragment.
        mQuestionPagerAdapter = new QuestionPagerAdapter(getChildFragmentManager(), mType);
        mViewPager.setAdapter(mQuestionPagerAdapter);
        // On every page change the pager is set to the selected position again.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 選択されたページを現在のページとして設定する
                mViewPager.setCurrentItem(position);
            }
        });

        // The helper gets the root view and the pager so it can drive the tabs, starting from the
        // BOTH tab item.
        mQuestionPagerActionBarHelper = new QuestionPagerActionBarHelper(
                getFragmentActivity(),
                mType, QuestionPagerTabItem.BOTH, mRootView, mViewPager);
        mQuestionPagerActionBarHelper.setOnSelectedPage(new QuestionPagerActionBarHelper.OnSelectedPage() {
            @Override
            public void onSelected(int position) {
            // The page position indexes the analytics screen-name array for this type, so each
            // array needs one entry per tab (two).
            if (mType == Type.ANSWERED_QUESTION) {
                    GAUtil.sendView(getFragmentActivity(), getResources().getStringArray(R.array.answered_ga_list)[position]);
                } else {
                    GAUtil.sendView(getFragmentActivity(), getResources().getStringArray(R.array.not_answered_ga_list)[position]);
                }
            }
        });
        // The first screen view is always sent for entry 0, even when initialPage is 1.
        if (mType == Type.ANSWERED_QUESTION) {
            GAUtil.sendView(getFragmentActivity(), getResources().getStringArray(R.array.answered_ga_list)[0]);
        } else {
            GAUtil.sendView(getFragmentActivity(), getResources().getStringArray(R.array.not_answered_ga_list)[0]);
        }
    }

    private void setActionBarTitle() {
        if (mType == Type.ANSWERED_QUESTION) {
            setTitle(R.string.qa_pager_answered_question_action_bar_title);
        } else {
            setTitle(R.string.qa_pager_not_answered_question_action_bar_title);
        }
    }

    /**
     * Builds the pages for one Type and keeps each fragment after its first creation.
     */
    static class QuestionPagerAdapter extends FragmentPagerAdapter {
        /**
         * Position 0 is the "both" list and position 1 is the "all" list.
         */
        private static final int TAB_COUNT = 2;
        private QuestionPagerActivity.Type mType;

        /**
         * One cached instance per position, filled lazily by getItem.
         */
        private Fragment mBothFragment;
        private Fragment mAllFragment;

        public QuestionPagerAdapter(FragmentManager fragmentManager, QuestionPagerActivity.Type type) {
            super(fragmentManager);
            this.mType = type;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 uses the "all" cache.
            if (position == 0) {
                if (mBothFragment != null) return mBothFragment;
            } else {
                if (mAllFragment != null) return mAllFragment;
            }

            Fragment fragment = null;
            // For example, ANSWERED_QUESTION at position 1 gives ANSWERED_ALL, and any other type
            // at position 0 gives NOT_ANSWERED_BOTH.
            if (mType == Type.ANSWERED_QUESTION) {
                switch (position) {
                    case 0:
                        mBothFragment = QuestionPagerContentFragment.newInstance(QuestionPagerContentFragment.QuestionPagerItem.ANSWERED_BOTH);
                        fragment = mBothFragment;
                        break;
                    case 1:
                        mAllFragment = QuestionPagerContentFragment.newInstance(QuestionPagerContentFragment.QuestionPagerItem.ANSWERED_ALL);
                        fragment = mAllFragment;
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        mBothFragment = QuestionPagerContentFragment.newInstance(QuestionPagerContentFragment.QuestionPagerItem.NOT_ANSWERED_BOTH);
                        fragment = mBothFragment;
                        break;
                    case 1:
                        mAllFragment = QuestionPagerContentFragment.newInstance(QuestionPagerContentFragment.QuestionPagerItem.NOT_ANSWERED_ALL);

                        fragment = mAllFragment;
                        break;
                }
            }

            // Stays null only for a position other than 0 or 1.
            return fragment;
        }
    }
}
