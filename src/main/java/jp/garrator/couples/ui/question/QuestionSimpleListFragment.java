/*
 * Shows the questions of one category in a LinearListView and sends each tap to another screen.
 * The category comes from the arguments set by newInstance. onActivityCreated builds the adapter
 * from it, wires the click handler and loads the data. fetchQuestions fills the adapter from the
 * local database at once and again when the Question.getQuestions request succeeds. An OK result
 * from the detail or answer screen triggers another fetch.
 */
package jp.garrator.couples.ui.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.question.SimpleQuestionListAdapter;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.view.LinearListView;

public class QuestionSimpleListFragment extends BaseFragment {
    /**
     * Request codes tell onActivityResult which screen returned; only DETAIL and ANSWER lead to a
     * reload.
     */
    private static final int REQUEST_LIST = 0;
    private static final int REQUEST_DETAIL = 1;
    private static final int REQUEST_ANSWER = 2;

    private LinearListView mLinearListView;
    private Question.Category mCategory;
    private SimpleQuestionListAdapter mAdapter;

    /**
     * The same key is used for the category extra passed to QuestionListActivity.
     */
    public static Fragment newInstance(Question.Category category) {
        Bundle args = new Bundle();
        args.putSerializable("jp.garrator.couples.QUESTION_CATEGORY", category);
        Fragment fragment = new QuestionSimpleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_simple_question_list, container, false);
        mLinearListView = (LinearListView) root.findViewById(R.id.fragment_simple_question_list);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The category has to be read before the adapter is built, because the adapter is
        // constructed with it.
        mCategory = (Question.Category) getArguments().getSerializable("jp.garrator.couples.QUESTION_CATEGORY");
        mAdapter = new SimpleQuestionListAdapter(getFragmentActivity(), mCategory);
        mLinearListView.setAdapter(mAdapter);
        setOnClickAdapter();

        fetchQuestions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so cancelling a screen never reloads the list.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LIST:
                    break;
                case REQUEST_DETAIL:
                    fetchQuestions();
                    break;
                case REQUEST_ANSWER:
                    fetchQuestions();
                    break;
            }
        }
    }

    private void setOnClickAdapter() {
        mLinearListView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView parent, View view, int position, long id) {
                // Rows are of three kinds: a header, a footer, or a question.
                SimpleQuestionListAdapter.Item item = mAdapter.getItem(position);
                if (item.isHeader()) {
                    // ヘッダーのタップでは何もしない
                } else if (item.isFooter()) {
                    // The footer opens the full list for the same category.
                    Intent intent = new Intent(getFragmentActivity(), QuestionListActivity.class);
                    intent.putExtra("jp.garrator.couples.QUESTION_CATEGORY", mCategory);
                    startActivityForResult(intent, REQUEST_LIST);
                } else {
                    // A question the user has already answered opens its detail; otherwise it
                    // opens the answer editor.
                    if (item.getQuestion().getAnswerFromMe() != null) {
                        // 回答済み
                        Intent intent = new Intent(getFragmentActivity(), QuestionDetailActivity.class);
                        intent.putExtra("jp.garrator.couples.QUESTION_ID", item.getQuestion().getIdentity());
                        startActivityForResult(intent, REQUEST_DETAIL);
                    } else {
                        // 回答を作成
                        Intent intent = new Intent(getFragmentActivity(), EditAnswerActivity.class);
                        intent.putExtra("jp.garrator.couples.QUESTION_ID", item.getQuestion().getIdentity());
                        startActivityForResult(intent, REQUEST_ANSWER);
                    }
                }
            }
        });
    }

    private void fetchQuestions() {
        // Stored questions are shown at once, before the network request returns.
        mAdapter.addAll(Question.findAllByCategory(mCategory));
        // On success the list from findDBInBackground is handed to the adapter; on failure nothing
        // changes, so the database data stays on screen.
        Question.getQuestions(getFragmentActivity(), mCategory, new RequestResult<List<Question>>(this) {
            @Override
            public List<Question> findDBInBackground() {
                return Question.findAllByCategory(mCategory);
            }

            @Override
            public void updateViewOnSuccess(List<Question> dbData) {
                mAdapter.addAll(dbData);
            }

            @Override
            public void updateViewOnFailure(int errorCode, String message) {
            }
        });
    }
}
