/*
 * Runs the Q&A screen: a list of questions the user has not answered, with a header showing
 * today's question, answer counts and links to the question pagers, and a category view as the
 * footer. When the adapter is empty it fetches today's questions from the server and loads
 * unanswered questions from local Question records on a background thread. refresh() then merges
 * every question into the adapter, dropping those the user has answered and updating the rest in
 * place. fetchStatus() reloads the counts from a status call; it reruns when a matching broadcast
 * arrives while resumed and after any known child activity returns. Back closes an open share
 * fragment first, and otherwise finishes the activity unless a share is still loading.
 */
package jp.garrator.couples.ui.question;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.question.QuestionListAdapter;
import jp.garrator.couples.dialog.HomeStartTutorialDialog;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.QAShareHelper;
import jp.garrator.couples.helper.QuestionClickEventHandler;
import jp.garrator.couples.helper.QuestionHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.response.QuestionStatusResponse;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.history.anniversary.ShareFragment;
import jp.garrator.couples.util.Constants;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.QuestionCategory;

public class QuestionFragment extends BaseFragment implements View.OnClickListener, OnBackPressedListener,
        AdapterView.OnItemClickListener {

    /**
     * Request codes for the child activities started here; onActivityResult treats all of them,
     * plus three codes defined elsewhere, the same way.
     */
    private static final int REQUEST_NOT_ANSWERED_QUESTIONS = 0;
    private static final int REQUEST_ANSWERED_QUESTIONS = 1;
    private static final int REQUEST_ALL_QUESTION = 2;
    private static final int REQUEST_DETAIL = 3;
    private static final int REQUEST_ANSWER = 4;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so status reloads
     * only happen while the fragment is in the foreground.
     */
    private GcmUpdateReceiver gcmUpdateReceiver;
    private QuestionListAdapter mQuestionListAdapter;

    private ListView mListView;
    private QuestionCategory mCategoryView;
    private View mHeaderView;
    private TextView mTitleTextView;
    private Button mSubmitButton;
    private TextView mOnlyPartnerAnsweredCount;
    private TextView mBothAnsweredCount;
    /**
     * Today's question, shown only in the header and kept out of the adapter; null until the
     * today-questions request succeeds, and re-read by identity in refresh().
     */
    private Question mTodayQuestion;

    private View mNotAnsweredQuestionLabel;
    private ProgressBar mNotAnsweredQuestionLoading;
    /**
     * Non-null only while the share editor opened from onEditClick is on screen; onBackPressed
     * uses it to decide whether back closes the editor or the activity.
     */
    private ShareFragment mShareFragment;

    private View mQAShareLoadingView;
    /**
     * Set just before a Twitter or Instagram share starts and cleared by mOnLoadFinishListener, so
     * back does not finish the activity mid-share.
     */
    private boolean mIsQAShareLoading = false;

    /**
     * Tutorial overlays kept so onResume can dismiss them once they report a click.
     */
    QuestionTutorialFragment1 mTutorialFragment1;
    QuestionTutorialFragment4 mTutorialFragment4;

    private QAShareHelper.OnLoadFinishListener mOnLoadFinishListener = new QAShareHelper.OnLoadFinishListener() {
        @Override
        public void onFinish() {
            mIsQAShareLoading = false;
        }
    };

    @Override
    protected String getGAScreenName() {
        return "ふたりのQ&A";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Each broadcast that matches the filter built in onResume triggers a fresh status fetch.
        gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchStatus();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dummy_fragment_bar, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Header and footer are attached here, before initListView sets the adapter in
        // onActivityCreated; older ListView versions require headers and footers to be added
        // before setAdapter.
        View view = inflater.inflate(R.layout.fragment_question, container, false);
        mQAShareLoadingView = getV(view, R.id.include_qa_share_loading_container);
        mListView = getLv(view, R.id.fragment_question_list_view);
        mListView.setOnItemClickListener(this);

        // Header and footer are kept in fields and built once per view; onDestroyView clears them so
        // a recreated list gets views that have no parent yet.
        if (mHeaderView == null) {
            mHeaderView = inflater.inflate(R.layout.header_question_fragment, null, false);
            getV(mHeaderView, R.id.header_question_fragment_not_answered_questions_container).setOnClickListener(this);
            getV(mHeaderView, R.id.header_question_fragment_answered_questions_container).setOnClickListener(this);
            getV(mHeaderView, R.id.header_question_fragment_all_questions_container).setOnClickListener(this);

            mSubmitButton = getBtn(mHeaderView, R.id.fragment_today_question_submit_button);
            mSubmitButton.setOnClickListener(this);
            mTitleTextView = getTv(mHeaderView, R.id.fragment_today_question_content);
            mOnlyPartnerAnsweredCount = getTv(mHeaderView, R.id.header_question_fragment_not_answered_questions_count);
            mBothAnsweredCount = getTv(mHeaderView, R.id.header_question_fragment_answered_questions_count);
            mNotAnsweredQuestionLabel = getV(mHeaderView, R.id.fragment_question_not_answered_question_label);
            mNotAnsweredQuestionLoading = getPb(mHeaderView, R.id.fragment_question_not_answered_question_loading);
        }
        mListView.addHeaderView(mHeaderView);

        if (mCategoryView == null) {
            mCategoryView = new QuestionCategory(getFragmentActivity());
            mCategoryView.setParentFragment(this);
            View separator = new View(getFragmentActivity());
            separator.setBackgroundResource(R.color.couples_number104);
            // A 1dp line with a 12dp bottom margin, inserted at index 0 so it sits above the
            // category content.
            LinearLayout.LayoutParams separatorLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Utils.dp2px(getFragmentActivity(), 1));
            separatorLP.setMargins(0, 0, 0, Utils.dp2px(getFragmentActivity(), 12));
            mCategoryView.addView(separator, 0, separatorLP);
        }
        mListView.addFooterView(mCategoryView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached counts are shown at once, then fetchStatus replaces them with server values when
        // the call returns.
        initStatus();
        fetchStatus();

        initListView();

        // The adapter survives view recreation, so this initial load only runs while it holds no
        // items, such as on first creation.
        if (mQuestionListAdapter.getCount() == 0) {
            // The first element of the response is read as today's question; its identity is
            // carried to the background step through topQuestionId.
            Question.getTodayQuestions(getFragmentActivity(), new RequestResult<List<Question>>(this) {
                // レスポンスの先頭が本日の質問
                private long topQuestionId;

                @Override
                public void connectedSuccess(List<Question> response) {
                    if (!response.isEmpty()) {
                        topQuestionId = response.get(0).getIdentity();
                    }
                }

                @Override
                public List<Question> findDBInBackground() {
                    List<Question> list = null;
                    // topQuestionId stays 0 when the response was empty or connectedSuccess did
                    // not run; then null is returned and updateViewOnSuccess leaves the header
                    // unchanged.
                    if (topQuestionId != 0) {
                        // 本日の質問
                        Question topQuestion = Question.findByIdentity(topQuestionId);

                        list = new ArrayList<>();
                        list.add(topQuestion);
                    }
                    return list;
                }

                @Override
                public void updateViewOnSuccess(List<Question> response) {
                    if (response != null && !response.isEmpty()) {
                        mTodayQuestion = response.get(0);
                        // The unanswered list may have been filled before today's question was
                        // known; it is shown in the header only.
                        mQuestionListAdapter.remove(mTodayQuestion);
                        setTodayQuestion();
                    }
                }

                @Override
                public void updateViewOnFailure(int statusCode, String body) {
                }
            });

            // 未回答の質問
            new AsyncTask<Void, Void, List<Question>>() {
                @Override
                protected List<Question> doInBackground(Void... params) {
                    List<Question> questions = Question.findAll();
                    List<Question> list = QuestionHelper.getNotAnsweredQuestions(questions);
                    // Removal relies on Question equality; with a null mTodayQuestion nothing
                    // matching is removed.
                    list.remove(mTodayQuestion);
                    return list;
                }

                @Override
                protected void onPostExecute(List<Question> list) {
                    super.onPostExecute(list);
                    mQuestionListAdapter.addAll(list);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Starts the server merge; refresh also fills the adapter itself if it is still empty when
        // the response arrives.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for question and profile update actions only; the default category is added for
        // receivers matching implicit intents.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TargetItem.QUESTIONS.getAction());
        intentFilter.addAction(TargetItem.PROFILES.getAction());
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        getFragmentActivity().registerReceiver(gcmUpdateReceiver, intentFilter);

        // A tutorial step that the user tapped through is closed on returning to this screen.
        if (mTutorialFragment1 != null && mTutorialFragment1.isClicked()) {
            mTutorialFragment1.dismiss();
        }

        if (mTutorialFragment4 != null && mTutorialFragment4.isClicked()) {
            mTutorialFragment4.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old header and footer still belong to the destroyed ListView, so clearing them makes
        // the next onCreateView inflate fresh ones.
        mHeaderView = null;
        mCategoryView = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored, so a cancelled child activity still triggers a full
        // reload of counts, today's question and the list.
        switch (requestCode) {
            case REQUEST_NOT_ANSWERED_QUESTIONS:
            case REQUEST_ANSWERED_QUESTIONS:
            case REQUEST_ALL_QUESTION:
            case REQUEST_DETAIL:
            case REQUEST_ANSWER:
            case Constants.REQUEST_QUESTION_EDIT_ANSWER_ACTIVITY:
            case QuestionCategory.REQUEST_QUESTION_CATEGORY:
            case QAShareHelper.REQUEST_EDIT_ANSWER:
                fetchStatus();
                refresh();
                showActionBar();
                mQuestionListAdapter.notifyDataSetChanged();
                // The invitation prompt is offered each time one of these child activities
                // returns.
                PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(getContext(),
                        PartnerInvitationHelper.CoupleInvitationKey.SP_KEY_QA_INVITATION, null, 0L);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that come too soon after a previous one are dropped.
        if (!Utils.isDoubleClickEvent()) {
            // The item is read through the AdapterView rather than mQuestionListAdapter because
            // list positions include the header row.
            QuestionClickEventHandler.handleQuestionCardClick(this,
                    (Question) parent.getItemAtPosition(position),
                    REQUEST_DETAIL, REQUEST_ANSWER);
        }
    }

    @Override
    public void onClick(View v) {
        if (!Utils.isDoubleClickEvent()) {
            Intent intent;

            switch (v.getId()) {
                // 本日の質問
                case R.id.fragment_today_question_submit_button:
                    // Opens answer or detail for today's question depending on its state; the
                    // result comes back as REQUEST_DETAIL or REQUEST_ANSWER.
                    QuestionClickEventHandler.handleTodayQuestionCardClick(this,
                            mTodayQuestion, REQUEST_DETAIL, REQUEST_ANSWER);
                    break;
                // 未回答の質問
                case R.id.header_question_fragment_not_answered_questions_container:
                    intent = new Intent(getFragmentActivity(), QuestionPagerActivity.class);
                    // The pager reads this extra to pick which set of questions to page through.
                    intent.putExtra("EXTRA_QUESTION_TYPE", QuestionPagerActivity.Type.NOT_ANSWERED_QUESTION);
                    startActivityForResult(intent, REQUEST_NOT_ANSWERED_QUESTIONS);
                    break;
                // 回答済の質問
                case R.id.header_question_fragment_answered_questions_container:
                    intent = new Intent(getFragmentActivity(), QuestionPagerActivity.class);
                    intent.putExtra("EXTRA_QUESTION_TYPE", QuestionPagerActivity.Type.ANSWERED_QUESTION);
                    startActivityForResult(intent, REQUEST_ANSWERED_QUESTIONS);
                    break;
                // すべての質問
                case R.id.header_question_fragment_all_questions_container:
                    intent = new Intent(getFragmentActivity(), AllQuestionActivity.class);
                    startActivityForResult(intent, REQUEST_ALL_QUESTION);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closing the share editor: the action bar hidden in onEditClick is restored, the child
        // fragment is removed, and the list is reloaded since an answer may have changed.
        if (mShareFragment != null) {
            showActionBar();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mShareFragment);
            // Allowing state loss keeps the commit from throwing if back arrives after state was
            // saved.
            transaction.commitAllowingStateLoss();
            mShareFragment = null;
            refresh();
        } else if (!mIsQAShareLoading) {
            getFragmentActivity().finish();
        }
    }

    private void initListView() {
        // The adapter is built once and reused on later views, keeping loaded items across view
        // recreation.
        if (mQuestionListAdapter == null) {
            mQuestionListAdapter = new QuestionListAdapter(getFragmentActivity(), new ArrayList<Question>());
            mQuestionListAdapter.setClickListener(new QuestionListAdapter.OnClickListener() {
                @Override
                public void onClick(Question question) {
                    if (!Utils.isDoubleClickEvent()) {
                        // Opens the answer editor; its result returns as REQUEST_DETAIL and
                        // triggers a reload.
                        QuestionClickEventHandler.startEditAnswerActivity(QuestionFragment.this, question, REQUEST_DETAIL);
                    }
                }

                @Override
                public void onTwitterClick(Question question) {
                    // The flag is raised before the helper starts, and mOnLoadFinishListener
                    // lowers it when loading ends.
                    mIsQAShareLoading = true;
                    QAShareHelper.onTwitterClick(question, getFragmentActivity(), QuestionFragment.this, mQAShareLoadingView, mOnLoadFinishListener);
                }

                @Override
                public void onInstagramClick(Question question) {
                    mIsQAShareLoading = true;
                    QAShareHelper.onInstagramClick(question, getFragmentActivity(), QuestionFragment.this, mQAShareLoadingView, mOnLoadFinishListener);
                }

                @Override
                public void onEditClick(Question question) {
                    // Hides the action bar while the share editor fills the container;
                    // onBackPressed shows it again.
                    hideActionBar();
                    mShareFragment = ShareFragment.newInstance(question);
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_question_share_fragment_container, mShareFragment);
                    transaction.commitAllowingStateLoss();
                }
            });
        }
        mListView.setAdapter(mQuestionListAdapter);
    }

    // 回答ステータス取得APIを呼んでステータスを更新する
    public void fetchStatus() {
        // The anonymous fields carry the counts from connectedSuccess to updateViewOnSuccess,
        // which updates the views; the response is also saved to preferences.
        Question.getStatus(new RequestResult<QuestionStatusResponse>(this) {
            int totalQuestionCount;
            int answeredQuestionCount;

            @Override
            public void connectedSuccess(QuestionStatusResponse response) {
                totalQuestionCount = response.getTotalQuestionsCount();
                answeredQuestionCount = response.getAnsweredQuestionsCount();
                response.savePreferences(getFragmentActivity());
            }

            @Override
            public void updateViewOnSuccess(QuestionStatusResponse response) {
                // Unanswered count is total minus answered, e.g. total 50 and answered 30 puts 20
                // in mOnlyPartnerAnsweredCount and 30 in mBothAnsweredCount.
                int notAnsweredQuestionCount = totalQuestionCount - answeredQuestionCount;
                mOnlyPartnerAnsweredCount.setText(String.valueOf(notAnsweredQuestionCount));
                mBothAnsweredCount.setText(String.valueOf(answeredQuestionCount));
            }

            @Override
            public void updateViewOnFailure(int statusCode, String body) {
            }
        });
    }

    // 保存済みの値でステータスを初期表示する
    public void initStatus() {
        // Same subtraction as fetchStatus, but on counts read from preferences, so the header
        // shows figures before the network answers.
        int totalQuestionCount = SharedPreferencesHelper.getInteger(getFragmentActivity(),
                "total_questions_count");
        int answeredQuestionCount = SharedPreferencesHelper.getInteger(getFragmentActivity(),
                "answered_questions_count");
        int notAnsweredQuestionCount = totalQuestionCount - answeredQuestionCount;
        mOnlyPartnerAnsweredCount.setText(String.valueOf(notAnsweredQuestionCount));

        // The same figure fetchStatus puts in this view.
        mBothAnsweredCount.setText(String.valueOf(answeredQuestionCount));
    }

    /**
     * Re-reads today's question, then requests every question and merges the result into the
     * adapter.
     */
    public void refresh() {
        if (mTodayQuestion != null) {
            // Reloading by identity picks up an answer given since the last refresh, so the header
            // button reflects it.
            mTodayQuestion = Question.findByIdentity(mTodayQuestion.getIdentity());
            setTodayQuestion();
        }
        // The spinner stays visible until either the success or the failure callback hides it.
        mNotAnsweredQuestionLoading.setVisibility(View.VISIBLE);
        Question.getAllQuestions(getFragmentActivity(), new RequestResult<List<Question>>(this) {
            @Override
            public List<Question> findDBInBackground() {
                return Question.findAll();
            }

            @Override
            public void updateViewOnSuccess(List<Question> success) {
                mNotAnsweredQuestionLoading.setVisibility(View.GONE);
                // 0件なら「未回答の質問」ラベルを非表示にする
                if (success.isEmpty()) {
                    mNotAnsweredQuestionLabel.setVisibility(View.GONE);
                } else {
                    mNotAnsweredQuestionLabel.setVisibility(View.VISIBLE);

                    // リストが空の場合
                    if (mQuestionListAdapter.getCount() == 0) {
                        List<Question> list = QuestionHelper.getNotAnsweredQuestions(success);
                        list.remove(mTodayQuestion);
                        mQuestionListAdapter.addAll(list);
                    } else {
                        // Merge pass: each adapter item is matched by identity against the
                        // response; unmatched items stay as they are.
                        for (int i = 0; i < mQuestionListAdapter.getCount(); i++) {
                            Question q = mQuestionListAdapter.getItem(i);
                            for (Question responseQ : success) {
                                // 今あるものを更新する
                                if (q.getIdentity() == responseQ.getIdentity()) {
                                    // A non-null answer from the user means the question is
                                    // answered and leaves the list.
                                    if (responseQ.getAnswerFromMe() != null) {
                                        // 回答済になった質問は表示から消す
                                        mQuestionListAdapter.remove(q);
                                        // Removal shifts later items down one, so i is stepped
                                        // back to revisit the same index; e.g. after removing
                                        // index 2, the old index 3 item is now at 2 and is checked
                                        // next.
                                        i--;
                                    } else {
                                        // 内容を更新する
                                        q.update(responseQ);
                                    }
                                    // The search for this item stops at the first response entry
                                    // with the same identity.
                                    break;
                                }
                            }
                        }
                    }
                    mQuestionListAdapter.notifyDataSetChanged();
                    // Hides the label when the merge removed every item.
                    mNotAnsweredQuestionLabel.setVisibility(mQuestionListAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void updateViewOnFailure(int statusCode, String body) {
                // On failure only the spinner is hidden; list and label keep their previous state.
                mNotAnsweredQuestionLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Updates the header title and button; does nothing while today's question is unknown.
     */
    private void setTodayQuestion() {
        if (mTodayQuestion != null) {
            mTitleTextView.setText(mTodayQuestion.getTitle());

            // すでに回答済みの質問の場合
            if (mTodayQuestion.getAnswerFromMe() != null) {
                mSubmitButton.setBackgroundResource(R.drawable.drw_btn_gray);
                mSubmitButton.setText(R.string.qa_answered);
                // 未回答の質問の場合
            } else {
                mSubmitButton.setBackgroundResource(R.drawable.drw_btn_green);
                mSubmitButton.setText(R.string.qa_answer);
            }
        }
    }

    /**
     * Tutorial chain: this dialog's submit button opens QuestionTutorialFragment1; it cannot be
     * cancelled, so the button is the only way on.
     */
    public void showTutorialStep4() {
        final HomeStartTutorialDialog homeTutorialDialog = HomeStartTutorialDialog.newInstance(4);
        homeTutorialDialog.setOnClickSubmitListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuestionTutorial2();
                homeTutorialDialog.dismissAllowingStateLoss();
            }
        });
        homeTutorialDialog.setCancelable(false);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(homeTutorialDialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showQuestionTutorial2() {
        mTutorialFragment1 = new QuestionTutorialFragment1();
        mTutorialFragment1.setCancelable(false);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(mTutorialFragment1, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows the fourth question tutorial; onResume dismisses it once it reports a click.
     */
    public void showQuestionTutorial4() {
        mTutorialFragment4 = new QuestionTutorialFragment4();
        mTutorialFragment4.setCancelable(false);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(mTutorialFragment4, null);
        ft.commitAllowingStateLoss();
    }
}
