/*
 * Shows one tab of a question pager as a paged list of questions filtered by the QuestionPagerItem
 * passed to newInstance, with a header title and a per-tab count sent to the parent
 * QuestionPagerFragment. initListView starts the list over with a fresh adapter, and readMoreItems
 * fetches the next page for the tab's query, appending rows or showing an empty-state view. The
 * list is rebuilt this way on first creation, on a question update broadcast received while
 * resumed, and when the answer or all-question screens return. Share actions on rows go through
 * mQAShareListener, which either hands off to QAShareHelper or overlays a ShareFragment in a child
 * container. mShareFragment and mIsQAShareLoading together decide what back and home do.
 */
package jp.garrator.couples.ui.question;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.question.QuestionListAdapter;
import jp.garrator.couples.helper.QAShareHelper;
import jp.garrator.couples.helper.QuestionClickEventHandler;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.response.QuestionStatusResponse;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.history.anniversary.ShareFragment;
import jp.garrator.couples.util.Constants;

/**
 * Implements OnBackPressedListener so back presses can be routed here; onBackPressed either closes
 * the share overlay or finishes the activity.
 */
public class QuestionPagerContentFragment extends BaseFragment implements
        OnBackPressedListener {

    /**
     * Selects the tab's filter: which Question query readMoreItems calls, which header string and
     * empty-state view appear, and which count setQuestionCount reports. NOT_ANSWERED_BOTH maps to
     * the questions only the partner has answered.
     */
    public enum QuestionPagerItem {
        NOT_ANSWERED_BOTH, NOT_ANSWERED_ALL, ANSWERED_BOTH, ANSWERED_ALL
    }

    /**
     * Bundle key under which newInstance stores the tab item and onCreate reads it back.
     */
    private static final String ARGS_QUESTION_PAGER_ITEM = "ARGS_QUESTION_PAGER_ITEM";

    /**
     * Request codes for startActivityForResult; onActivityResult picks what to refresh by them.
     * REQUEST_ANSWER is used by both the adapter's click handler and the card click handler.
     */
    private static final int REQUEST_ANSWER = 0;

    private static final int REQUEST_DETAIL = 1;

    private static final int REQUEST_ALL_QUESTION = 2;

    private ListView mListView;

    private QuestionListAdapter mAdapter;

    private Resources mResources;

    private TextView mHeaderTextView;

    private QuestionPagerItem mItem;

    /**
     * Empty-state view for the two answered tabs, shown when their first page comes back empty;
     * its text is set per tab.
     */
    private View mNoAnsweredQuestionsView;

    /**
     * Empty-state view for the two not-answered tabs, with the same show and hide rules as
     * mNoAnsweredQuestionsView.
     */
    private View mNoNotAnsweredQuestionsView;

    /**
     * Handed to QAShareHelper as the view to use while a share is loading.
     */
    private View mQAShareLoadingView;

    /**
     * Non-null from the moment a ShareFragment is placed in the child container until
     * removeShareFragment runs; back and home check it.
     */
    private ShareFragment mShareFragment;

    private ProgressBar mProgressBar;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it can only
     * rebuild the list while the fragment is resumed.
     */
    private GcmUpdateReceiver gcmUpdateReceiver;

    /**
     * Page size passed as the limit to each list query.
     */
    private static final int QUESTION_LIMIT = 10;

    /**
     * Id of the last question opened from a row or card; fetchQuestion reloads it after the detail
     * screen returns. It stays 0 until a click happens.
     */
    private long mClickedQuestionId;

    /**
     * Clears mIsQAShareLoading when QAShareHelper reports its share load finished, which lets back
     * and home act again.
     */
    private QAShareHelper.OnLoadFinishListener mOnLoadFinishListener = new QAShareHelper.OnLoadFinishListener() {
        @Override
        public void onFinish() {
            mIsQAShareLoading = false;
        }
    };

    /**
     * Handles the three share actions forwarded from the adapter; each does nothing unless
     * canStorage() returns true. Twitter and Instagram set mIsQAShareLoading before handing off,
     * so back and home are ignored until mOnLoadFinishListener clears it.
     */
    private BaseLinearListFragment.QAShareListener mQAShareListener = new BaseLinearListFragment.QAShareListener() {
        @Override
        public void onTwitterClick(Question question) {
            if(canStorage()) {
                mIsQAShareLoading = true;
                QAShareHelper.onTwitterClick(question, getFragmentActivity(),
                        QuestionPagerContentFragment.this, mQAShareLoadingView, mOnLoadFinishListener);
            }
        }

        @Override
        public void onInstagramClick(Question question) {
            if(canStorage()) {
                mIsQAShareLoading = true;
                QAShareHelper.onInstagramClick(question, getFragmentActivity(),
                        QuestionPagerContentFragment.this, mQAShareLoadingView, mOnLoadFinishListener);
            }
        }

        @Override
        public void onEditClick(Question question) {
            if(canStorage()) {
                // Both action bars are hidden while the ShareFragment covers the list;
                // onBackPressed shows them again.
                hideActionBar();
                hideCustomActionbar();
                mShareFragment = ShareFragment.newInstance(question);

                final FragmentTransaction transaction = getChildFragmentManager()
                        .beginTransaction();
                transaction
                        .replace(R.id.fragment_question_pager_content_share_fragment_container, mShareFragment);
                // commitAllowingStateLoss lets the replace go through even after state has been
                // saved, at the cost of the change not surviving a restore.
                transaction.commitAllowingStateLoss();
            }
        }
    };

    /**
     * True from the start of a Twitter or Instagram share until QAShareHelper's finish callback.
     */
    private boolean mIsQAShareLoading = false;

    /**
     * Set when a page returns empty; readMoreItems then issues no request until initListView
     * resets it.
     */
    private boolean mIsAllQuestionLoaded;

    /**
     * Also gates scroll-triggered loads in onScrollStateChanged.
     */
    private boolean mIsWaitingResponse;

    /**
     * Raised by onScroll when the visible window reaches the end of the adapter, and consumed by
     * onScrollStateChanged once scrolling stops.
     */
    private boolean mReachListBottom;

    /**
     * 1-based page number for the next request; readMoreItems advances it and initListView puts it
     * back to 1.
     */
    private int mCurrentPage = 1;

    /**
     * Set by setShowQuestionTutorial before the view is built; onCreateView shows the tutorial
     * once and clears it.
     */
    private boolean mShowQuestionTutorial;

    /**
     * Instances must be made here, because onCreate reads mItem from the arguments set below and
     * getArguments() would be null otherwise.
     */
    public static Fragment newInstance(QuestionPagerItem item) {
        final Bundle bundle = new Bundle();

        bundle.putSerializable(ARGS_QUESTION_PAGER_ITEM, item);

        final Fragment fragment = new QuestionPagerContentFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for this fragment to receive onOptionsItemSelected calls, including the home
        // item.
        setHasOptionsMenu(true);

        mItem = (QuestionPagerItem) getArguments().getSerializable(
                ARGS_QUESTION_PAGER_ITEM);

        // On a question update broadcast the list is rebuilt from page 1 and the counts reloaded,
        // but only when no page request is running; a broadcast that arrives mid-request is
        // dropped, not queued.
        gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                if(!mIsWaitingResponse) {
                    initListView();
                    readMoreItems();
                    setQuestionCount();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_question_pager_content,
                null, false);

        mListView = getLv(view, R.id.fragment_question_pager_content_list_view);

        final View header = inflater.inflate(R.layout.header_question_pager_content,
                null, false);

        // The header is added here, before initListView sets an adapter in onActivityCreated,
        // since older ListView versions reject addHeaderView after setAdapter. The header occupies
        // list position 0, so list positions run one ahead of adapter positions.
        mListView.addHeaderView(header);

        mHeaderTextView = getTv(header, R.id.header_question_pager_content_text_view);

        mProgressBar = (ProgressBar)view.findViewById(R.id.fragment_question_pager_content_progress_bar);
        mQAShareLoadingView = view.findViewById(R.id.include_qa_share_loading_container);
        mNoAnsweredQuestionsView = view.findViewById(R.id.fragment_question_pager_content_no_answered_questions_container);
        mNoNotAnsweredQuestionsView = view.findViewById(R.id.fragment_question_pager_content_no_not_answered_container);
        // Both empty-state buttons open AllQuestionActivity, whose return reloads counts and the
        // list.
        mNoAnsweredQuestionsView.findViewById(R.id.include_no_answered_questions_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAllQuestionActivity();
            }
        });
        mNoNotAnsweredQuestionsView.findViewById(R.id.include_no_not_answered_questions_button).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        startAllQuestionActivity();
                    }
                }
        );

        // The tutorial is shown at most once per flag set, because the flag is cleared right
        // after.
        if(mShowQuestionTutorial) {
            showQuestionTutorial();
            mShowQuestionTutorial = false;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mResources must be set before readMoreItems, whose callbacks use it for empty-state
        // labels.
        mResources = getFragmentActivity().getResources();

        setQuestionCount();
        setHeaderTitle();

        initListView();

        readMoreItems();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Matches the broadcast action of TargetItem.QUESTIONS in the default category.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TargetItem.QUESTIONS.getAction());
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        getFragmentActivity().registerReceiver(gcmUpdateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    /**
     * Starts the list over: resets paging and the end flag, and swaps in a new empty adapter so
     * callbacks still running for the old one fail their identity check. Callers must follow it
     * with readMoreItems to load page 1.
     */
    private void initListView() {
        mCurrentPage = 1;
        mIsAllQuestionLoaded = false;

        mAdapter = new QuestionListAdapter(getFragmentActivity(),
                new ArrayList<Question>());

        mAdapter.setClickListener(new QuestionListAdapter.OnClickListener() {
            @Override
            public void onClick(Question question) {
                // The adapter's own click opens the edit answer screen with REQUEST_ANSWER, so its
                // return rebuilds the list; the id is kept for fetchQuestion.
                QuestionClickEventHandler.startEditAnswerActivity(
                        QuestionPagerContentFragment.this, question, REQUEST_ANSWER);
                mClickedQuestionId = question.getIdentity();
            }

            @Override
            public void onTwitterClick(Question question) {
                if(mQAShareListener != null) {
                    mQAShareListener.onTwitterClick(question);
                }
            }

            @Override
            public void onInstagramClick(Question question) {
                if(mQAShareListener != null) {
                    mQAShareListener.onInstagramClick(question);
                }
            }

            @Override
            public void onEditClick(Question question) {
                if(mQAShareListener != null) {
                    mQAShareListener.onEditClick(question);
                }
            }
        });

        mListView.setAdapter(mAdapter);

        // A card tap goes to QuestionClickEventHandler with both request codes, which chooses the
        // screen to open. Tapping the header row yields null data from getItemAtPosition, which
        // the null check skips.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Question question = (Question) parent
                        .getItemAtPosition(position);
                if (question != null) {
                    QuestionClickEventHandler
                            .handleQuestionCardClick(
                                    QuestionPagerContentFragment.this,
                                    question, REQUEST_DETAIL, REQUEST_ANSWER);
                    mClickedQuestionId = question.getIdentity();
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Loads only after scrolling settles with the bottom flag raised and no request
                // running; clearing the flag first means one settle triggers one load.
                if(mReachListBottom && scrollState == SCROLL_STATE_IDLE && !mIsWaitingResponse) {
                    mReachListBottom = false;
                    readMoreItems();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Compares the end of the visible window, counted in list positions that include
                // the header, with the adapter's question count, which does not.
                if(mAdapter.getCount() == (firstVisibleItem + visibleItemCount)) {
                    mReachListBottom = true;
                }
            }
        });
    }

    /**
     * Picks the header string for this tab; NOT_ANSWERED_BOTH uses the partner-only-answered
     * title.
     */
    private void setHeaderTitle() {
        switch (mItem) {
            case NOT_ANSWERED_BOTH:
                mHeaderTextView.setText(R.string.qa_pager_only_partner_answered_questions);
                break;

            case NOT_ANSWERED_ALL:
                mHeaderTextView.setText(R.string.qa_pager_all_not_answered_questions);
                break;

            case ANSWERED_BOTH:
                mHeaderTextView.setText(R.string.qa_pager_both_answered_questions);
                break;

            case ANSWERED_ALL:
                mHeaderTextView.setText(R.string.qa_pager_all_answered_questions);
                break;
        }
    }

    private void setQuestionCount() {
        // Fetches all four counts, saves them with savePreferences, and reports only the one for
        // this tab to the parent. A failure reports nothing, leaving the parent's count as it was.
        Question.getStatus(new RequestResult<QuestionStatusResponse>(this) {

            // Filled by connectedSuccess and read by updateViewOnSuccess; each stays 0 if
            // connectedSuccess has not run.
            int totalQuestionCount;

            int bothAnsweredQuestionsCount;

            int onlyPartnerAnsweredQuestionsCount;

            int answeredQuestionCount;

            @Override
            public void connectedSuccess(
                    QuestionStatusResponse response) {
                totalQuestionCount = response.getTotalQuestionsCount();
                answeredQuestionCount = response.getAnsweredQuestionsCount();
                onlyPartnerAnsweredQuestionsCount = response
                        .getOnlyPartnerAnsweredQuestionsCount();
                bothAnsweredQuestionsCount = response.getBothAnsweredQuestionsCount();

                response.savePreferences(getFragmentActivity());
            }

            @Override
            public void updateViewOnSuccess(
                    QuestionStatusResponse dbData) {

                switch (mItem) {
                    case NOT_ANSWERED_BOTH:
                        updateQuestionCount(
                                QuestionPagerItem.NOT_ANSWERED_BOTH,
                                onlyPartnerAnsweredQuestionsCount);
                        break;

                    case NOT_ANSWERED_ALL:
                        // The unanswered count is derived: with 120 questions in total and 45
                        // answered, this tab reports 75.
                        final int notAnsweredQuestionCount = totalQuestionCount
                                - answeredQuestionCount;

                        updateQuestionCount(
                                QuestionPagerItem.NOT_ANSWERED_ALL,
                                notAnsweredQuestionCount);
                        break;

                    case ANSWERED_BOTH:
                        updateQuestionCount(
                                QuestionPagerItem.ANSWERED_BOTH,
                                bothAnsweredQuestionsCount);
                        break;

                    case ANSWERED_ALL:
                        updateQuestionCount(
                                QuestionPagerItem.ANSWERED_ALL,
                                answeredQuestionCount);
                        break;
                }
            }

            @Override
            public void updateViewOnFailure(int errorCode,
                                            final String message) {
            }
        });
    }

    /**
     * Requests page mCurrentPage of this tab's query unless the end has been reached. The request
     * is asynchronous, and mCurrentPage advances right after it is issued, so a later call asks
     * for the following page even before this one returns.
     */
    private void readMoreItems() {

        if(!mIsAllQuestionLoaded) {
            // This sets mIsWaitingResponse, which the GCM receiver reads so it does not rebuild
            // the list while a page is in flight. Every success and failure callback for the
            // current list calls enableReadMoreItems to release it.
            disableReadMoreItems();
            // Callbacks for a list that initListView has since replaced are ignored.
            final QuestionListAdapter adapter = mAdapter;

            // Each case issues one query for its tab and handles its result the same way: an empty
            // page ends paging, any other page is appended.
            switch (mItem) {
                case NOT_ANSWERED_BOTH:

                    Question.getOnlyPartnerAnsweredQuestions(getFragmentActivity(), QUESTION_LIMIT,
                            mCurrentPage, new RequestResult<List<Question>>(this) {
                                // Holds the server list from connectedSuccess; updateViewOnSuccess
                                // reads it and ignores its dbData argument.
                                private List<Question> serverResponse;

                                @Override
                                public void connectedSuccess(List<Question> response) {
                                    serverResponse = response;
                                }

                                @Override
                                public void updateViewOnSuccess(List<Question> dbData) {
                                    if (adapter != mAdapter) {
                                        return;
                                    }
                                    // An empty page marks the end. The empty-state view appears
                                    // only if no earlier page loaded anything; otherwise the list
                                    // just stops growing.
                                    if (serverResponse.isEmpty()) {
                                        mIsAllQuestionLoaded = true;
                                        if (mAdapter.isEmpty()) {
                                            mNoNotAnsweredQuestionsView.setVisibility(View.VISIBLE);
                                            ((TextView)mNoNotAnsweredQuestionsView.findViewById(R.id.include_no_not_answered_questions_text_view)).setText(
                                                    mResources.getString(R.string.qa_pager_no_both_not_answered_questions_label)
                                            );
                                        }

                                    } else {
                                        // Any rows hide the empty-state view, which an earlier
                                        // empty result may have shown.
                                        mNoNotAnsweredQuestionsView.setVisibility(View.GONE);
                                        mAdapter.addMoreItems(serverResponse);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    enableReadMoreItems();
                                }

                                @Override
                                public void updateViewOnFailure(int errorCode, String message) {
                                    if (adapter == mAdapter) {
                                        enableReadMoreItems();
                                    }
                                }
                            });
                    break;

                case NOT_ANSWERED_ALL:

                    Question.getNotAnsweredQuestions(getFragmentActivity(), QUESTION_LIMIT,
                            mCurrentPage,
                            new RequestResult<List<Question>>(this) {

                                private List<Question> serverResponse;

                                @Override
                                public void connectedSuccess(List<Question> response) {
                                    serverResponse = response;
                                }

                                @Override
                                public void updateViewOnSuccess(List<Question> dbData) {

                                    if (adapter != mAdapter) {
                                        return;
                                    }

                                    // Keeps only questions whose answerFromMe is null; the rest of
                                    // the page is dropped on this side.
                                    final List<Question> questions = new ArrayList<>();

                                    for (Question question : serverResponse) {
                                        if (question.getAnswerFromMe() == null) {
                                            questions.add(question);
                                        }
                                    }

                                    // End detection uses the unfiltered page, so a page whose
                                    // questions were all filtered out does not stop paging.
                                    if (serverResponse.isEmpty()) {
                                        mIsAllQuestionLoaded = true;
                                        if (mAdapter.isEmpty()) {
                                            mNoNotAnsweredQuestionsView.setVisibility(View.VISIBLE);
                                            ((TextView)mNoNotAnsweredQuestionsView.findViewById(R.id.include_no_not_answered_questions_text_view)).setText(
                                                    mResources.getString(R.string.qa_pager_no_all_not_answered_questions_label)
                                            );
                                        }

                                    } else {
                                        mNoNotAnsweredQuestionsView.setVisibility(View.GONE);
                                        mAdapter.addMoreItems(questions);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    enableReadMoreItems();
                                    // When a non-empty page was filtered down to nothing, the next
                                    // page is fetched at once: a page of 10 questions all answered
                                    // by me adds no rows and requests the following page.
                                    // enableReadMoreItems runs before this so the nested call's
                                    // disableReadMoreItems is not undone.
                                    if (!serverResponse.isEmpty() && questions.isEmpty()) {
                                        readMoreItems();
                                    }
                                }

                                @Override
                                public void updateViewOnFailure(int errorCode, String message) {
                                    if (adapter == mAdapter) {
                                        enableReadMoreItems();
                                    }
                                }

                            });
                    break;

                case ANSWERED_BOTH:

                    Question.getBothAnsweredQuestions(getFragmentActivity(), QUESTION_LIMIT,
                            mCurrentPage,
                            new RequestResult<List<Question>>(this) {
                                private List<Question> serverResponse;

                                @Override
                                public void connectedSuccess(List<Question> response) {
                                    serverResponse = response;
                                }

                                @Override
                                public void updateViewOnSuccess(List<Question> dbData) {
                                    if (adapter != mAdapter) {
                                        return;
                                    }

                                    // The answered tabs use mNoAnsweredQuestionsView and its text
                                    // view; the not-answered tabs use the other empty-state view.
                                    if (serverResponse.isEmpty()) {
                                        mIsAllQuestionLoaded = true;
                                        if (mAdapter.isEmpty()) {
                                            mNoAnsweredQuestionsView.setVisibility(View.VISIBLE);
                                            ((TextView)mNoAnsweredQuestionsView.findViewById(R.id.include_no_answered_questions_text_view)).setText(
                                                    mResources.getString(R.string.qa_pager_no_both_answered_questions_label)
                                            );
                                        }
                                    } else {
                                        mNoAnsweredQuestionsView.setVisibility(View.GONE);
                                        mAdapter.addMoreItems(serverResponse);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    enableReadMoreItems();
                                }

                                @Override
                                public void updateViewOnFailure(int errorCode, String message) {
                                    if (adapter == mAdapter) {
                                        enableReadMoreItems();
                                    }
                                }

                            });
                    break;

                case ANSWERED_ALL:

                    Question.getAnsweredQuestions(getFragmentActivity(), QUESTION_LIMIT,
                            mCurrentPage,
                            new RequestResult<List<Question>>(this) {
                                private List<Question> serverResponse;

                                @Override
                                public void connectedSuccess(List<Question> response) {
                                    serverResponse = response;
                                }

                                @Override
                                public void updateViewOnSuccess(List<Question> dbData) {
                                    if (adapter != mAdapter) {
                                        return;
                                    }
                                    if (serverResponse.isEmpty()) {
                                        mIsAllQuestionLoaded = true;
                                        if (mAdapter.isEmpty()) {
                                            mNoAnsweredQuestionsView.setVisibility(View.VISIBLE);
                                            ((TextView)mNoAnsweredQuestionsView.findViewById(R.id.include_no_answered_questions_text_view)).setText(
                                                    mResources.getString(R.string.qa_pager_no_all_answered_questions_label)
                                            );
                                        }

                                    } else {
                                        mNoAnsweredQuestionsView.setVisibility(View.GONE);
                                        mAdapter.addMoreItems(serverResponse);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    enableReadMoreItems();
                                }

                                @Override
                                public void updateViewOnFailure(int errorCode, String message) {
                                    if (adapter == mAdapter) {
                                        enableReadMoreItems();
                                    }
                                }

                            });
                    break;
            }
            mCurrentPage ++;
        }
    }

    /**
     * With the share overlay open, restores both action bars and removes it; otherwise finishes
     * the activity, unless a Twitter or Instagram share is loading, in which case back does
     * nothing.
     */
    @Override
    public void onBackPressed() {
        if(mShareFragment != null) {
            showActionBar();
            showCustomActionbar();
            removeShareFragment();
        } else if(!mIsQAShareLoading) {

            getFragmentActivity().finish();
        }
    }

    /**
     * Home is ignored while a share is loading; otherwise it closes the share overlay if one is
     * present, or finishes the activity. Every item, including home, is still passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                if(!mIsQAShareLoading) {
                    if(mShareFragment == null) {
                        getFragmentActivity().finish();
                    } else {
                        removeShareFragment();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on requestCode only; resultCode and data are not checked, so a cancelled screen
     * triggers the same refresh as a completed one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case REQUEST_ANSWER:
                // Page 1 is reloaded into a new adapter, dropping every page loaded so far.
                initListView();

                readMoreItems();
                // update header count
                setQuestionCount();
                break;

            case REQUEST_DETAIL:
                // After the detail screen only the counts and the clicked question are reloaded;
                // the adapter and its loaded pages are kept.
                setQuestionCount();
                fetchQuestion();
                break;

            case REQUEST_ALL_QUESTION:
                setQuestionCount();

                initListView();
                readMoreItems();
                break;

            case Constants.REQUEST_QUESTION_EDIT_ANSWER_ACTIVITY:
                // Shows both action bars again and refreshes the counts without touching the list.
                showActionBar();
                showCustomActionbar();
                // update header count
                setQuestionCount();
                break;


        }
    }

    /**
     * Opens AllQuestionActivity with REQUEST_ALL_QUESTION; onActivityResult then reloads the
     * counts and rebuilds the list.
     */
    private void startAllQuestionActivity() {
        Intent intent = new Intent(getFragmentActivity(), AllQuestionActivity.class);
        startActivityForResult(intent, REQUEST_ALL_QUESTION);
    }

    /**
     * Expects mShareFragment to be non-null, which both callers check first. Clearing the field
     * afterwards makes back and home finish the activity again.
     */
    private void removeShareFragment() {
        final FragmentTransaction transaction = getChildFragmentManager()
                .beginTransaction();
        transaction.remove(mShareFragment);
        transaction.commitAllowingStateLoss();
        mShareFragment = null;
    }

    /**
     * Contract for receiving a tab's count; updateQuestionCount calls updateCount on a
     * QuestionPagerFragment parent.
     */
    public interface QuestionCountListener {
        public void updateCount(QuestionPagerItem item, int count);
    }

    /**
     * Reports the count only when the parent is a QuestionPagerFragment; with any other parent, or
     * none, the count is dropped.
     */
    private void updateQuestionCount(QuestionPagerItem item, int count) {
        final Fragment fragment = getParentFragment();

        if(fragment instanceof QuestionPagerFragment) {
            ((QuestionPagerFragment)fragment).updateCount(item, count);
        }
    }

    /**
     * Asks a QuestionPagerFragment parent to show its custom action bar view; with any other
     * parent it does nothing.
     */
    public void showCustomActionbar() {
        final Fragment fragment = getParentFragment();

        if(fragment instanceof QuestionPagerFragment) {
            final QuestionPagerFragment questionPagerFragment = (QuestionPagerFragment)getParentFragment();
            questionPagerFragment.showCustomActionbarView();
        }
    }

    /**
     * Counterpart of showCustomActionbar, called when the ShareFragment opens.
     */
    public void hideCustomActionbar() {
        final Fragment fragment = getParentFragment();
        if(fragment instanceof QuestionPagerFragment) {
            final QuestionPagerFragment questionPagerFragment = (QuestionPagerFragment)getParentFragment();
            questionPagerFragment.hideCustomActionbarView();
        }
    }

    /**
     * Reloads mClickedQuestionId from the server and, on success, replaces that row in the current
     * adapter with what Question.findByIdentity returns for the id. A failure leaves the row as it
     * was.
     */
    public void fetchQuestion() {
        Question.get(mClickedQuestionId, new RequestResult<List<Question>>(this) {
            @Override
            public void updateViewOnSuccess(List<Question> dbData) {
                mAdapter.replaceQuestion(Question.findByIdentity(mClickedQuestionId));
            }

            @Override
            public void updateViewOnFailure(int errorCode, String message) {}
        });
    }

    private void enableReadMoreItems() {
        // Called from the current list's request callbacks, on success or failure, so the spinner and the
        // waiting flag never stay set after a response.
        mProgressBar.setVisibility(View.GONE);
        mIsWaitingResponse = false;
    }

    /**
     * Raises the waiting flag and shows the spinner; each callback of the current list's request
     * undoes this through enableReadMoreItems.
     */
    private void disableReadMoreItems() {
        mIsWaitingResponse = true;
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Takes effect only if called before onCreateView, the one place the flag is read.
     */
    public void setShowQuestionTutorial(boolean flag) {
        mShowQuestionTutorial = flag;
    }

    /**
     * Adds a non-cancelable QuestionTutorialFragment5 to the activity's fragment manager with no
     * container or tag; commitAllowingStateLoss lets this run from onCreateView even after state
     * has been saved.
     */
    private void showQuestionTutorial() {

        QuestionTutorialFragment5 tutorialFragment = new QuestionTutorialFragment5();
        tutorialFragment.setCancelable(false);
        FragmentTransaction ft = getFragmentActivity().getSupportFragmentManager().beginTransaction();
        ft.add(tutorialFragment, null);
        ft.commitAllowingStateLoss();
    }
}
