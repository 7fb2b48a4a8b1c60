/*
 * Wraps a category's questions into Item rows, in the order header, questions, footer, and draws
 * each kind of row with its own layout. addAll rebuilds the rows from scratch and notifies the
 * list; until it is called, the adapter is empty. For the ranking category at most ten questions
 * are kept, and each one is drawn with the rank icon matching its place.
 */
package jp.garrator.couples.adapter.question;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Question;

/**
 * 質問一覧をListViewに表示するためのアダプター
 *
 * ListViewの内容
 * -----------------------------------
 * カテゴリ項目
 * -----------------------------------
 * 一覧
 * -----------------------------------
 * もっとみるボタン
 * -----------------------------------
 */

public class SimpleQuestionListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Item> mItems;
    private Resources mResources; // R.java から resourseにアクセス用（FooterやHeaderに使ってる)
    private Question.Category mCategory;

    /**
     * ランキングアイコンを定義している enum
     */
    private enum RankingIcons {

        RANKING_1(R.drawable.question_ranking_1),
        RANKING_2(R.drawable.question_ranking_2),
        RANKING_3(R.drawable.question_ranking_3),
        RANKING_4(R.drawable.question_ranking_04),
        RANKING_5(R.drawable.question_ranking_05),
        RANKING_6(R.drawable.question_ranking_06),
        RANKING_7(R.drawable.question_ranking_07),
        RANKING_8(R.drawable.question_ranking_08),
        RANKING_9(R.drawable.question_ranking_09),
        RANKING_10(R.drawable.question_ranking_10);

        private int mIconId;
        private RankingIcons(int id) {mIconId = id;}
        /** アイコンのIDを取得する */
        public int getIconId() {return mIconId;}
    }

    /**
     * One row of the list. A header or footer carries a string resource id and a null question; a
     * question row carries the question and zero for both ids.
     */
    public static class Item {

        private Question question;
        private int headerTextId;
        private int footerTextId;
        private boolean isHeader;
        private boolean isFooter;

        public Item(Question question, int headerTextId, int footerTextId,  boolean isHeader, boolean isFooter) {
            this.question = question;
            this.headerTextId = headerTextId;
            this.footerTextId = footerTextId;
            this.isHeader = isHeader;
            this.isFooter = isFooter;
        }

        public Question getQuestion() {
            return question;
        }

        public boolean isHeader() {
            return isHeader;
        }

        public boolean isFooter() { return isFooter; }

        public int getHeaderTextId() {
            return headerTextId;
        }

        public int getFooterTextId() {
            return footerTextId;
        }

    }

    public SimpleQuestionListAdapter(Context context, Question.Category category) {

        mContext = context;
        mCategory = category;
        mResources = context.getResources();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = new ArrayList<> ();

    }

    private void setItems (List<Question> questions){

        // A category other than EASY or RANKING produces only the footer row.
        if (mCategory == Question.Category.EASY) {

            // header
            mItems.add(new Item(null, R.string.easy_question_header, 0, true, false));

            // questions
            for (Question question : questions) {
                mItems.add(new Item(question, 0, 0, false, false));
            }

        } else if (mCategory == Question.Category.RANKING) {

            // header
            mItems.add(new SimpleQuestionListAdapter.Item(null, R.string.question_ranking_header, 0, true, false));

            // question
            int questionSize;
            // ランキングお題は最大10個だけ処理する。(10個より少ない場合は、少ない方で）
            int maxQuestion = 10;
            // Example: with 12 ranking questions, only the first 10 become rows, which gives 12
            // rows once the header and footer are counted.
            if (questions.size() > maxQuestion) {
                questionSize = maxQuestion;
            } else {
                questionSize = questions.size();
            }
            for (int i = 0; i < questionSize; i++) {
                mItems.add(new SimpleQuestionListAdapter.Item(questions.get(i),0, 0, false, false));
            }

        }

        // footer
        mItems.add(new Item(null, 0, R.string.question_footer_see_all, false, true));
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id.
        return position;
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * 既存の項目を消して指定された質問を mItems に追加する
     */
    public void addAll(List<Question> questions) {

        // Clearing first means setItems never appends to an old list.
        if (!mItems.isEmpty()) mItems.clear();

        // 項目を作成
        setItems(questions);
        // Observers are notified only after the whole list has been rebuilt.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Item item = getItem(position);
        View view = null;

        // Every row is inflated anew and convertView is ignored, so each row's layout always
        // matches its Item kind.
        if (item.isHeader()) {

            // header
            view = mInflater.inflate(R.layout.header_all_question_list, parent, false);
            TextView headerText = (TextView) view.findViewById(R.id.header_all_question_list_text);
            headerText.setText(mResources.getString(item.getHeaderTextId()));

        } else if (item.isFooter()) {

            // footer
            view = mInflater.inflate(R.layout.footer_all_question_list, parent, false);
            TextView footerText = (TextView) view.findViewById(R.id.footer_all_question_list_title);
            footerText.setText(mResources.getString(item.getFooterTextId()));

        } else {

            // header, footerは除外
            view = mInflater.inflate(R.layout.item_all_question_list, parent, false);
            // For ranking rows, the icon index is position minus 1 to skip the header. The third
            // question sits at position 3 and gets RANKING_3, and the cap of ten keeps the index
            // within the ten icons.
            TextView textView = (TextView) view.findViewById(R.id.item_all_question_title);

            // 質問
            textView.setText(item.getQuestion().getTitle());

            // ランキングお題の場合のみアイコンを表示
            if (mCategory == Question.Category.RANKING) {
                // アイコン
                // ヘッダー分をはずすため position -1 する
                textView.setCompoundDrawablesWithIntrinsicBounds(RankingIcons.values()[position - 1].getIconId(), 0, 0, 0);
            } else {
                // Non-ranking rows get no icon.
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        return view;
    }
}
