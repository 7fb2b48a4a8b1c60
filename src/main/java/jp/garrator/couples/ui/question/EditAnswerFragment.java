/*
 * Lets the user write or edit their own answer to one question and post it. The arguments carry
 * the question id and a tutorial flag. onCreate reads the flag and swaps the action bar for a
 * custom title, onCreateView wires the text watcher and starts the floating hint, and
 * onActivityCreated loads the question and any existing answer. Posting from the menu's post view
 * updates the answer, stores the returned answers on the question, then after a short pause either
 * continues the beginner tutorial or closes with RESULT_OK. In tutorial mode back and home do not
 * close the screen.
 */
package jp.garrator.couples.ui.question;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.QuestionHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.helper.WindowHelper;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Answer;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

public class EditAnswerFragment extends BaseFragment implements View.OnClickListener, TextWatcher, OnBackPressedListener {

    private static final String ARGS_SHOW_TUTORIAL = "ARGS_SHOW_TUTORIAL";

    private EditText mEditText;
    private Question mQuestion;
    /**
     * Stays null until onActivityCreated finds the user's earlier answer or the first post creates
     * one.
     */
    private Answer mAnswer;
    private TextView mQuestionTitle;
    /**
     * Read once from the arguments in onCreate, so it must be set before any view or finish logic
     * runs.
     */
    private boolean mShowTutorial;
    /**
     * True only while the hint is shown, so only the first edit after it appears triggers the
     * fade-out.
     */
    private boolean mTextwatcherShowedTutorial;
    private View mAnswerTutorial;
    private ProgressBar progressBar;
    /**
     * Set when the hint is shown and never cleared, so it selects the tutorial path after a
     * successful post even once the hint has faded.
     */
    private boolean mActTutorial;

    /**
     * The id goes under the same key QuestionDetailActivity uses for its extra, and
     * onActivityCreated reads it back.
     */
    public static Fragment newInstance(long questionId, boolean showTutorial) {
        Bundle args = new Bundle();
        args.putLong("jp.garrator.couples.QUESTION_ID", questionId);
        args.putBoolean(ARGS_SHOW_TUTORIAL, showTutorial);
        Fragment fragment = new EditAnswerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getGAScreenName() {
        return "回答する";
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
        setTitle(R.string.qa_answer);

        mShowTutorial = getArguments().getBoolean(ARGS_SHOW_TUTORIAL);
        if (mShowTutorial) {
            // In tutorial mode the up arrow, home icon and normal title are hidden, and a custom
            // view repeats the same qa_answer title.
            getActionBar().setDisplayShowCustomEnabled(true);

            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);

            final View view = ((LayoutInflater) getFragmentActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.action_bar_title, null);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(R.string.qa_answer);
            getActionBar().setCustomView(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_edit_question_answer, null, false);
        progressBar = getPb(v, R.id.progress_bar);
        mEditText = getEt(v, R.id.fragment_edit_question_answer_edit_text);
        mEditText.addTextChangedListener(this);
        mQuestionTitle = getTv(v, R.id.fragment_edit_question_answer_text);

        ImageView myselfImage = getIv(v, R.id.fragment_edit_question_answer_edit_myself_image);
        // The result is dereferenced at once, so a current user must already be stored when this
        // screen opens.
        Myself myself = Myself.find();
        String url = UrlHelper.Image.getUrlWithoutCdn(myself.getImageUrl(), 200, 200);
        Glide.with(getFragmentActivity()).load(url).placeholder(R.color.image_placeholder).error(R.drawable.image_placeholder).centerCrop().into(myselfImage);

        mAnswerTutorial = v.findViewById(R.id.answer_tutorial);

        // The hint view exists only after inflation, so the animation can start no earlier than
        // here.
        if (mShowTutorial) {
            showAnswerTutorialView();
        }
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the title and edit text exist. setText fires
        // afterTextChanged, so when an earlier answer is prefilled in tutorial mode the hint fades
        // out at once.
        long questionId = getArguments().getLong("jp.garrator.couples.QUESTION_ID");
        mQuestion = Question.findByIdentity(questionId);
        mQuestionTitle.setText(mQuestion.getTitle());
        Answer answer = mQuestion.getAnswerFromMe();
        if (answer != null) {
            mAnswer = answer;
            mEditText.setText(mAnswer.getBody());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through finish(), which does nothing in tutorial mode, and the item is still
        // passed to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.post_bar, menu);
        // The post button is a view inside the badge item's action view, so its clicks reach
        // onClick rather than onOptionsItemSelected.
        TextView doneText = (TextView) menu.findItem(R.id.badge).getActionView().findViewById(R.id.item_post);
        doneText.setOnClickListener(this);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.item_post:
                WindowHelper.hideSoftInputFromWindow(getFragmentActivity());
                // A first answer is created locally, flagged as the user's own, and saved before
                // the request. Later posts reuse the same object.
                if (mAnswer == null) {
                    mAnswer = new Answer();
                    mAnswer.setFromMe(true);
                    mAnswer.save();
                }
                // Disabling the tapped view blocks a second post while the request runs. Only the
                // failure listener enables it again.
                v.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                // The body is whatever the field holds at tap time, and empty text is not rejected
                // here.
                mAnswer.setBody(mEditText.getText().toString());
                mAnswer.update(getFragmentActivity(), mQuestion, new RequestListener.SuccessListener<List<Answer>>() {
                    @Override
                    public void onResponse(List<Answer> response) {
                        QuestionHelper.showClipDialog(getFragmentActivity());
                        mQuestion.setQuestionType(Question.Type.ANSWERED);
                        for (Answer answer : response) {
                            mQuestion.setAnswer(answer);
                        }
                        mQuestion.save();
                        mAnswer.save();
                        progressBar.setVisibility(View.GONE);
                        // The 500 ms sleep runs on the thread pool, and onPostExecute then acts on
                        // the UI thread, so leaving the screen follows the clip dialog by about
                        // half a second.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // The tutorial path marks beginner step 4 done and brings
                                // QuestionActivity back with CLEAR_TOP and a finish flag.
                                // Otherwise the host activity returns RESULT_OK and closes.
                                if (mActTutorial) {
                                    TutorialHelper.finishBeginnerTutorialStep(getFragmentActivity(), 4);
                                    Intent intent = new Intent(getActivity(), QuestionActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("SAVE_QUESTION_TUTORIAL3_FINISH", true);
                                    startActivity(intent);
                                } else {
                                    getFragmentActivity().setResult(Activity.RESULT_OK);
                                    getFragmentActivity().finish();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        // Only the button and spinner are restored, and no message is shown from
                        // here.
                        v.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The first edit after the hint appears fades it out. The flag is cleared inside
        // hideAnswerTutorialView, so later edits skip this.
        if (mTextwatcherShowedTutorial) {
            hideAnswerTutorialView();
        }
    }

    private void showAnswerTutorialView() {
        mTextwatcherShowedTutorial = true;
        mActTutorial = true;
        ObjectAnimator.ofFloat(mAnswerTutorial, "alpha", 0, 1).setDuration(500).start();

        // The hint bobs between 170 dp and 8 dp higher, starting after the 500 ms fade-in and
        // reversing forever. At a density of 2 that is y = 340 px to 324 px.
        int animStart = Utils.dp2px(getFragmentActivity(), 170);
        int animEnd = animStart - Utils.dp2px(getFragmentActivity(), 8);
        ObjectAnimator anim = ObjectAnimator.ofFloat(mAnswerTutorial, "y", animStart, animEnd);
        anim.setStartDelay(500);
        anim.setDuration(500);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
    }

    private void hideAnswerTutorialView() {
        ObjectAnimator.ofFloat(mAnswerTutorial, "alpha", 1, 0).setDuration(500).start();
        mTextwatcherShowedTutorial = false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    // During the tutorial the screen cannot be left without answering
    private void finish() {
        if (!mShowTutorial) {
            getFragmentActivity().finish();
        }
    }
}
