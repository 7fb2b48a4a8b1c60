/*
 * Shows every question in a ListView, read from the local Question store ten ids at a time, with a
 * header and a footer progress bar. A new page loads once the list has reached the bottom and
 * scrolling has stopped. Taps go to QuestionClickEventHandler, and onActivityResult refetches the
 * tapped question by its remembered id. Twitter and Instagram taps run through QAShareHelper under
 * a loading flag that keeps home and back from finishing the activity. Edit taps open a
 * ShareFragment overlay that back removes. The fragment keeps a reference to the sibling
 * EasyQuestionLinearListFragment so it can refresh it, and it can show a non-cancelable tutorial
 * dialog.
 */
package jp.garrator.couples.ui.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.question.QuestionListAdapter;
import jp.garrator.couples.helper.QAShareHelper;
import jp.garrator.couples.helper.QuestionClickEventHandler;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.history.anniversary.ShareFragment;
import jp.garrator.couples.util.Constants;

public class AllQuestionFragment extends BaseFragment implements OnBackPressedListener, BaseLinearListFragment.QAShareListener {
    /**
     * Page size: both the width of each id window and the step by which mCurrentFetchedQuestionId
     * grows.
     */
    private static final int QUESTION_COUNT_OF_ONE_TRANSACTION = 10;
    /**
     * Both request codes lead to the same single-row reload in onActivityResult.
     */
    private static final int REQUEST_ANSWER = 0;
    private static final int REQUEST_DETAIL = 1;
    private static final String ARGS_SHOW_TUTORIAL = "ARGS_SHOW_TUTORIAL";
    private static final String TAG_TUTORIAL = "TAG_TUTORIAL";
    private ListView mListView;
    private LayoutInflater mInflater;
    private ProgressBar mProgressBar;
    private QuestionListAdapter mQuestionListAdapter;
    /**
     * Highest id covered by the windows asked for so far, not the number of rows shown;
     * initAdapter resets it to 0.
     */
    private long mCurrentFetchedQuestionId;
    /**
     * Set by onScroll once the bottom is in view, and cleared at the end of readMoreItems.
     */
    private boolean mReachListBottom;
    /**
     * Id of the most recently tapped question. onActivityResult reloads only this row, so every
     * path that starts another screen sets it first.
     */
    private long mClickedQuestionId;
    private EasyQuestionLinearListFragment mEasyQuestionLinearListFragment;
    private ShareFragment mShareFragment;
    private View mQAShareLoadingView;
    /**
     * True from a share tap until QAShareHelper calls mOnLoadFinishListener; while true, home and
     * back do not finish the activity.
     */
    private boolean mIsQAShareLoading = false;
    private QuestionTutorialFragment2 mTutorialFragment;
    private QAShareHelper.OnLoadFinishListener mOnLoadFinishListener = new QAShareHelper.OnLoadFinishListener() {
        @Override
        public void onFinish() {
            mIsQAShareLoading = false;
        }
    };

    /**
     * The flag travels in the arguments bundle, so it is still there when the framework recreates
     * the fragment.
     */
    public static Fragment newInstance(boolean showTutorial) {
        AllQuestionFragment fragment = new AllQuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARGS_SHOW_TUTORIAL, showTutorial);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.setTitle(R.string.qa_all_question);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_question, null, false);
        mListView = getLv(view, R.id.fragment_all_question_list_view);
        mQAShareLoadingView = getV(view, R.id.include_qa_share_loading_container);
        // Header and footer building in onActivityCreated uses this inflater, so it must be set
        // before that callback.
        mInflater = (LayoutInflater) getFragmentActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        boolean showTutorial = getArguments().getBoolean(ARGS_SHOW_TUTORIAL);
        // The tutorial is shown only on first creation. After recreation the activity's manager
        // restores the dialog under TAG_TUTORIAL, so the code only reconnects the reference
        // instead of adding a second copy.
        if (savedInstanceState == null) {
            if (showTutorial) {
                showQuestionTutorial();
            }
        } else {
            Fragment tutorial = getFragmentActivity().getSupportFragmentManager().findFragmentByTag(TAG_TUTORIAL);
            if (tutorial instanceof QuestionTutorialFragment2) {
                mTutorialFragment = (QuestionTutorialFragment2) tutorial;
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once the tutorial reports it was clicked, coming back to this screen dismisses it.
        if (mTutorialFragment != null && mTutorialFragment.isClicked()) {
            mTutorialFragment.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run here, after onCreateView, because it needs mListView and mInflater.
        initListView();
        getEasyQuestionLinearListFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code not listed here is ignored. resultCode is not checked, so the row is
        // reloaded even when the other screen was cancelled.
        switch (requestCode) {
            case REQUEST_ANSWER:
            case REQUEST_DETAIL:
                // Refetches only the tapped question and swaps it into the adapter, so its answer
                // state updates without reloading the pages.
                Question question = Question.findByIdentity(mClickedQuestionId);
                mQuestionListAdapter.replaceQuestion(question);
                mQuestionListAdapter.notifyDataSetChanged();
                break;
            // Result of the edit flow started from the overlay. It also shows the action bar that
            // onEditClick hid, and refreshes the easy list, which keeps only questions with no
            // answer from me.
            case Constants.REQUEST_QUESTION_EDIT_ANSWER_ACTIVITY:
                question = Question.findByIdentity(mClickedQuestionId);
                mQuestionListAdapter.replaceQuestion(question);
                mQuestionListAdapter.notifyDataSetChanged();
                showActionBar();
                if (mEasyQuestionLinearListFragment != null) {
                    mEasyQuestionLinearListFragment.refresh();
                }
                break;
            // This result only affects the easy list; the row here is not reloaded.
            case QAShareHelper.REQUEST_EDIT_ANSWER:
                if (mEasyQuestionLinearListFragment != null) {
                    mEasyQuestionLinearListFragment.refresh();
                }
                break;
        }
    }

    private void readMoreItems() {
        // Loading runs synchronously on this thread, between showing and hiding the footer
        // progress bar.
        mProgressBar.setVisibility(View.VISIBLE);
        List<Question> questions = getNextQuestions();
        mQuestionListAdapter.addMoreItems(questions);
        mQuestionListAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.INVISIBLE);
        // 連続読み込み対策
        // ListViewの最下部に達してからユーザーのタッチイベント (スクロールなど) を受け取る度
        // に、readMoreItems() を呼び続けてしまう問題への対処
        // ListView の最下部に達したら mReachListBottom = true となり、スクロールが止まった時のみ、
        // 「次の10件読み込み」が実行される
        mReachListBottom = false;
    }

    private List<Question> getNextQuestions() {
        // The window advances by ten on every call, e.g. ids 1-10 and then 11-20 (findQuestions
        // includes both bounds), even when fewer questions come back.
        List<Question> questions = Question.findQuestions(mCurrentFetchedQuestionId + 1, mCurrentFetchedQuestionId + QUESTION_COUNT_OF_ONE_TRANSACTION);
        mCurrentFetchedQuestionId += QUESTION_COUNT_OF_ONE_TRANSACTION;
        return questions;
    }

    private void initAdapter() {
        // 最初の10件を読み込む
        mCurrentFetchedQuestionId = 0;
        // With the counter at 0, the first window is ids 1 to 10 and leaves the counter at 10. The
        // first scroll load then asks for 11 to 20.
        mQuestionListAdapter = new QuestionListAdapter(getFragmentActivity(), getNextQuestions());
        mListView.setAdapter(mQuestionListAdapter);
    }

    private void initListView() {
        // Header and footer are added before setAdapter, as older ListView versions require;
        // buildFooterView also sets mProgressBar for readMoreItems.
        buildHeaderView();
        buildFooterView();
        initAdapter();

        mQuestionListAdapter.setClickListener(new QuestionListAdapter.OnClickListener() {
            @Override
            public void onClick(Question question) {
                // Stored before starting the activity so onActivityResult knows which row to
                // refetch.
                mClickedQuestionId = question.getIdentity();
                QuestionClickEventHandler.startEditAnswerActivity(AllQuestionFragment.this, question, REQUEST_ANSWER);
            }

            @Override
            public void onTwitterClick(Question question) {
                AllQuestionFragment.this.onTwitterClick(question);
            }

            @Override
            public void onInstagramClick(Question question) {
                AllQuestionFragment.this.onInstagramClick(question);
            }

            @Override
            public void onEditClick(Question question) {
                AllQuestionFragment.this.onEditClick(question);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads only when the bottom was reached and scrolling has come to rest, so one
                // fling triggers one page rather than one per scroll event.
                if (mReachListBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    readMoreItems();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The adapter count excludes the header and footer, while the visible positions
                // include them. With 10 questions the list has 12 rows, so the sum equals 10 when
                // row 9 (the ninth question) is the last one visible. The flag stays set after
                // that until a load clears it.
                if (mQuestionListAdapter.getCount() == (firstVisibleItem + visibleItemCount)) {
                    mReachListBottom = true;
                }

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header and footer rows were added without data, so they yield null. In that case
                // the id is left as it was, and the null is still passed to the handler.
                Question clicked = (Question) parent.getItemAtPosition(position);
                if (clicked != null) {
                    mClickedQuestionId = clicked.getIdentity();
                }
                QuestionClickEventHandler.handleQuestionCardClick(
                        AllQuestionFragment.this,
                        clicked,
                        REQUEST_DETAIL, REQUEST_ANSWER);
            }
        });
    }

    private void buildHeaderView() {
        View v = mInflater.inflate(R.layout.header_all_question_fragment, null, false);
        mListView.addHeaderView(v);
    }

    private void buildFooterView() {
        View v = mInflater.inflate(R.layout.footer_all_question_fragment, null, false);
        mProgressBar = getPb(v, R.id.footer_all_question_progress_bar);
        mListView.addFooterView(v);
    }

    private void getEasyQuestionLinearListFragment() {
        // If several matching fragments exist the last one wins; if none, the field stays null and
        // the refresh calls in onActivityResult are skipped.
        List<Fragment> fragments = getFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof EasyQuestionLinearListFragment) {
                mEasyQuestionLinearListFragment = (EasyQuestionLinearListFragment) fragment;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // While a share is loading, home is ignored here; the superclass result is
                // returned either way.
                if (!mIsQAShareLoading) {
                    getFragmentActivity().finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the overlay and shows the action bar again; commitAllowingStateLoss
        // keeps removal from throwing after state has been saved.
        if (mShareFragment != null) {
            showActionBar();
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(mShareFragment);
            transaction.commitAllowingStateLoss();
            mShareFragment = null;
        } else if (!mIsQAShareLoading) {
            getFragmentActivity().finish();
        }
    }

    @Override
    public void onTwitterClick(Question question) {
        // The id and flag are set before calling the helper, because its finish listener clears
        // the flag and its edit result is handled through REQUEST_EDIT_ANSWER.
        mClickedQuestionId = question.getIdentity();
        mIsQAShareLoading = true;
        QAShareHelper.onTwitterClick(question, getFragmentActivity(), this,
                mQAShareLoadingView, mOnLoadFinishListener);
    }

    @Override
    public void onInstagramClick(Question question) {
        mClickedQuestionId = question.getIdentity();
        mIsQAShareLoading = true;
        QAShareHelper.onInstagramClick(question, getFragmentActivity(), this,
                mQAShareLoadingView, mOnLoadFinishListener);
    }

    @Override
    public void onEditClick(Question question) {
        mClickedQuestionId = question.getIdentity();
        // Hidden while the overlay is shown; back or the result under
        // REQUEST_QUESTION_EDIT_ANSWER_ACTIVITY shows it again.
        hideActionBar();
        // The overlay goes into this fragment's child container; replace keeps at most one there,
        // and mShareFragment tracks it for back.
        mShareFragment = ShareFragment.newInstance(question);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_all_question_share_fragment_container, mShareFragment);
        transaction.commitAllowingStateLoss();
    }

    private void showQuestionTutorial() {
        mTutorialFragment = new QuestionTutorialFragment2();
        mTutorialFragment.setCancelable(false);
        // Added to the activity's manager under TAG_TUTORIAL, which is where onCreateView looks
        // for it after recreation.
        FragmentTransaction ft = getFragmentActivity().getSupportFragmentManager().beginTransaction();
        ft.add(mTutorialFragment, TAG_TUTORIAL);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected String getGAScreenName() {
        return "すべてのQ&A";
    }

}
