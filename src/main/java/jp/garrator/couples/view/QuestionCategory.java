/*
 * Builds a question-category picker in code: a title header, then one inflated row per pair of
 * categories, each row with a left and a right button. Each button carries its category as its
 * tag, and the shared onClick opens QuestionListActivity with that category as an extra. If
 * setParentFragment was called, the activity is started through the fragment for a result;
 * otherwise it is started from the context with no result.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.question.QuestionListActivity;
import jp.garrator.couples.util.Utils;

public class QuestionCategory extends LinearLayout implements View.OnClickListener {

    /**
     * Request code for the fragment's startActivityForResult call, which the fragment can match in
     * its result handling.
     */
    public static final int REQUEST_QUESTION_CATEGORY = 1001;

    public QuestionCategory(Context context) {
        super(context);
        initialize();
    }

    public QuestionCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public QuestionCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {

        setOrientation(LinearLayout.VERTICAL);

        {
            TextView title = new TextView(getContext());
            // Sizes are converted from dp to pixels: 18dp side padding and a 20dp header height.
            // setTextSize(15) is in sp.
            int dimension = Utils.dp2px(getContext(), 18.0F);
            title.setPadding(dimension, 0, dimension, 0);
            title.setTextSize(15);
            title.setTextColor(getResources().getColor(R.color.couples_number102));
            title.setText(R.string.qa_category_grid_title);

            dimension = Utils.dp2px(getContext(), 20.0F);
            addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dimension));
        }

        // Each inner array must hold exactly two categories, because only indices 0 and 1 are
        // read; its order sets the left and right position, and each inner array becomes one row.
        Question.Category[][] categories = new Question.Category[][]{
                {Question.Category.DAILY, Question.Category.LOVE},
                {Question.Category.MEMORY, Question.Category.FUTURE},
                {Question.Category.WISH, Question.Category.FUN},
                {Question.Category.ABOUT_ME, Question.Category.BEFORE_ASSOCIATED},
        };

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (Question.Category[] categoryLine : categories) {
            // Inflated with a null root, so layout_ attributes on the item's root are not applied,
            // and addView below gives the row default LinearLayout params.
            LinearLayout line = (LinearLayout)inflater.inflate(R.layout.item_question_category, null, false);

            {
                TextView leftTextView = (TextView) line.findViewById(R.id.item_question_category_left_title);
                leftTextView.setText(categoryLine[0].getTitleResId());
                leftTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(categoryLine[0].getImageResId()), null, null, null);

                ImageView leftImageView = (ImageView) line.findViewById(R.id.item_question_category_left_bg_image);
                leftImageView.setImageResource(categoryLine[0].getBackgroundImageResId());

                View leftBtn = line.findViewById(R.id.item_question_category_left_button);
                leftBtn.setOnClickListener(this);
                // The category is stored as the button's tag so the shared onClick can tell which
                // one was tapped.
                leftBtn.setTag(categoryLine[0]);
            }

            {
                TextView rightTextView = (TextView) line.findViewById(R.id.item_question_category_right_title);
                rightTextView.setText(categoryLine[1].getTitleResId());
                rightTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(categoryLine[1].getImageResId()), null, null, null);

                ImageView rightImageView = (ImageView)line.findViewById(R.id.item_question_category_right_bg_image);
                rightImageView.setImageResource(categoryLine[1].getBackgroundImageResId());

                View rightBtn = line.findViewById(R.id.item_question_category_right_button);
                rightBtn.setOnClickListener(this);
                rightBtn.setTag(categoryLine[1]);
            }

            addView(line);
        }
    }

    /**
     * Optional. When null, clicks start the activity directly from the context and no result is
     * delivered.
     */
    private Fragment mParentFragment;

    public void setParentFragment(Fragment fragment) {
        mParentFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Reads the tag set on the left or right button in initialize.
        Question.Category category = ((Question.Category) v.getTag());
        if (mParentFragment != null) {
            Intent intent = new Intent(getContext(), QuestionListActivity.class);
            intent.putExtra("jp.garrator.couples.QUESTION_CATEGORY", category);
            // Started through the fragment so that the fragment, not its activity, receives the
            // result for REQUEST_QUESTION_CATEGORY.
            mParentFragment.startActivityForResult(intent, REQUEST_QUESTION_CATEGORY);
        } else {
            Intent intent = new Intent(getContext(), QuestionListActivity.class);
            intent.putExtra("jp.garrator.couples.QUESTION_CATEGORY", category);
            getContext().startActivity(intent);
        }


    }
}
