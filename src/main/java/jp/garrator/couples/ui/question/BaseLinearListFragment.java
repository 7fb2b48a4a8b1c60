/*
 * Base for a non-scrolling list of question cards under a header text; subclasses supply the
 * header text and the refresh that fills the list. onActivityCreated sets the header, the item tap
 * handler and an empty adapter, then calls refresh. Card taps open the detail or answer screen
 * through QuestionClickEventHandler, and results for those request codes call refresh again.
 * Twitter, Instagram and edit taps are passed to an optional QAShareListener and dropped when none
 * is set.
 */
package jp.garrator.couples.ui.question;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.question.QuestionListAdapter;
import jp.garrator.couples.helper.QuestionClickEventHandler;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.LinearListView;

public abstract class BaseLinearListFragment extends BaseFragment {

    /**
     * These share the values of AllQuestionFragment's request codes; here both simply trigger
     * refresh.
     */
    private static final int REQUEST_ANSWER = 0;
    private static final int REQUEST_DETAIL = 1;

    protected LinearListView mLinearListView;
    protected TextView mHeaderTextView;
    protected QuestionListAdapter mAdapter;
    private QAShareListener mQAShareListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_linear_list, null, false);
        mHeaderTextView = (TextView) view.findViewById(R.id.fragment_question_linear_list_header_text);
        mLinearListView = (LinearListView) view.findViewById(R.id.fragment_question_linear_list_linear_list_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refresh runs last because subclasses fill mAdapter, which initLinearListView creates.
        setHeaderTitle();
        setOnItemClickListener();
        initLinearListView();
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super.onActivityResult is not called, and every other request code is ignored.
        switch (requestCode) {
            case REQUEST_ANSWER:
            case REQUEST_DETAIL:
                refresh();
                break;
            default:
                break;
        }
    }

    private void setOnItemClickListener() {
        mLinearListView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView parent, View view, int position, long id) {
                // The tapped position is used directly as the index into mAdapter.
                QuestionClickEventHandler.handleQuestionCardClick(
                        BaseLinearListFragment.this,
                        mAdapter.getItem(position),
                        REQUEST_DETAIL, REQUEST_ANSWER);
            }
        });
    }

    private void initLinearListView() {
        // Starts empty; refresh fills it.
        mAdapter = new QuestionListAdapter(getFragmentActivity(),
                new ArrayList<Question>());
        mAdapter.setClickListener(new QuestionListAdapter.OnClickListener() {
            @Override
            public void onClick(Question question) {
                // When Utils.isDoubleClickEvent reports true the tap is dropped, so a quick second
                // tap does not open the answer screen twice.
                if (!Utils.isDoubleClickEvent()) {
                    QuestionClickEventHandler.startEditAnswerActivity(BaseLinearListFragment.this, question, REQUEST_ANSWER);
                }
            }

            @Override
            public void onTwitterClick(Question question) {
                // Without a listener, share and edit taps do nothing.
                if (mQAShareListener != null) {
                    mQAShareListener.onTwitterClick(question);
                }
            }

            @Override
            public void onInstagramClick(Question question) {
                if (mQAShareListener != null) {
                    mQAShareListener.onInstagramClick(question);
                }
            }

            @Override
            public void onEditClick(Question question) {
                if (mQAShareListener != null) {
                    mQAShareListener.onEditClick(question);
                }
            }
        });
        mLinearListView.setAdapter(mAdapter);
    }

    /**
     * Only the most recently set listener is used.
     */
    public void setQAShareListener(QAShareListener QAShareListener) {
        mQAShareListener = QAShareListener;
    }

    public interface QAShareListener {
        void onTwitterClick(Question question);

        void onInstagramClick(Question question);

        void onEditClick(Question question);
    }

    public abstract void setHeaderTitle();

    public abstract void refresh();
}
