/*
 * Flattens two groups of questions, keyed 0 and 1 in the map, into one list and draws it as two
 * sections. The first row of each group uses a top layout that shows the section title above that
 * question: the easy-answer title at position 0 and the ranking title otherwise. Later rows use
 * the plain layout. When a group holds at least mLimit questions, its last row shows a bottom bar
 * that opens AllQuestionActivity. Section boundaries are computed from the two group sizes, so the
 * flattened order must put group 0 before group 1.
 */
package jp.garrator.couples.adapter.question;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.question.AllQuestionActivity;

/**
 * 簡単に答えられる質問とランキングの質問を並べるアダプター
 *
 * ListViewの内容
 * -----------------------------------
 * カテゴリのタイトル
 * -----------------------------------
 * 一覧
 * -----------------------------------
 * 一覧のもっとみるボタン
 * -----------------------------------
 */

public class QuestionAllAdapter extends ArrayAdapter<Question> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * The minimum number of questions a group needs before its last row shows the see-more bar.
     */
    private int mLimit = 5;
    private int mEasyQuestionSize;
    private int mRankingQuestionSize;

    private int QUESTION_ITEM_TOP = R.layout.item_question_all_list_top;
    private int QUESTION_ITEM = R.layout.item_question_all_list;
    private int mLayoutId;

    public QuestionAllAdapter(Context context, HashMap<Integer, ArrayList<Question>> questions) {
        super(context, 0);
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // アダプター用のデータを作成
        mEasyQuestionSize = questions.get(0).size();
        // Both keys must map to non-null lists. These two sizes are the only thing getView uses to
        // find where each section starts and ends.
        mRankingQuestionSize = questions.get(1).size();

        // Every list in the map is appended in key iteration order. getView treats index
        // mEasyQuestionSize as the first ranking question, so key 0's list has to come out first.
        for (Integer key : questions.keySet()) {
            ArrayList<Question> pairQuestions = questions.get(key);
            for (Question question :  pairQuestions) {
                add(question);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;

        // Example with 5 easy and 3 ranking questions: positions 0 and 5 take the top layout,
        // while positions 1 to 4 and 6 to 7 take the plain one.
        if ( (position != 0) &&  (position != mEasyQuestionSize)) {
            mLayoutId = QUESTION_ITEM;
            view = mLayoutInflater.inflate(mLayoutId, parent, false);
            LinearLayout bottom = (LinearLayout) view.findViewById(R.id.item_question_all_bottom);
            // With 5 easy questions, position 4 shows the bar and the other plain rows hide it.
            // When neither group reaches the limit, the bar keeps whatever visibility the layout
            // gives it.
            if (mEasyQuestionSize >= mLimit) {
                // 5個以上
                if (position == mEasyQuestionSize - 1) {
                    bottom.setVisibility(View.VISIBLE);
                    bottom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startQuestionList();
                        }
                    });
                } else {
                    bottom.setVisibility(View.GONE);
                }
            }

            // The else-if keeps the easy group's bar visible when both groups reach the limit.
            // Without it, this block would hide that bar again.
            if (mRankingQuestionSize >= mLimit) {
                // 5個以上
                if (position == mEasyQuestionSize + mRankingQuestionSize - 1) {
                    bottom.setVisibility(View.VISIBLE);
                    bottom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startQuestionList();
                        }
                    });
                } else if (!(mEasyQuestionSize >= mLimit && position == mEasyQuestionSize - 1)) {
                    bottom.setVisibility(View.GONE);
                }
            }


        } else {
            // A new view is inflated on every call and convertView is never reused, so each row is
            // built fresh.
            mLayoutId = QUESTION_ITEM_TOP;
            view = mLayoutInflater.inflate(mLayoutId, parent, false);
            if (position == 0) {
                ((TextView) view.findViewById(R.id.item_question_all_title)).setText(R.string.qa_answer_easy);
            } else {
                ((TextView) view.findViewById(R.id.item_question_all_title)).setText(R.string.qa_ranking);

            }
        }

        TextView textView = (TextView) view.findViewById(R.id.item_question_all_text);

        Question question = getItem(position);
        textView.setText(question.getTitle());

        return view;
    }

    /**
     * AllQuestionActivity を起動する
     */
    private void startQuestionList() {
        // The activity is started only when a context is held.
        if (mContext != null) {
            Intent intent = new Intent(mContext, AllQuestionActivity.class);
            mContext.startActivity(intent);
        }
    }
}
