/*
 * Shows today's question title and a submit button whose look and target depend on whether the
 * user has already answered it. refresh calls Question.getTodayQuestions with a RequestResult
 * callback. connectedSuccess keeps the first question's id, findDBInBackground reloads that
 * question from the local store, and updateViewOnSuccess stores it in mQuestion and updates the
 * views. submit opens the detail screen for an answered question and the answer editor otherwise.
 * A RESULT_OK from either one refreshes this fragment and the parent QuestionFragment.
 */
package jp.garrator.couples.ui.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.Utils;

public class TodayQuestionFragment extends BaseFragment {

	/**
	 * These request codes tell the two launched screens apart, though onActivityResult treats both
	 * the same way.
	 */
	private static final int REQUEST_EDIT_ANSWER    = 1024;
	private static final int REQUEST_QUESTION_DETAIL = 2048;
	private Button mSubmitButton;
	private TextView mTitleTextView;
	private Question mQuestion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_today_question, null, false);
		mSubmitButton = getBtn(root, R.id.fragment_today_question_submit_button);
		mTitleTextView = getTv(root, R.id.fragment_today_question_content);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The double-click check stops a quick second tap from starting the target
				// activity twice.
				if (!Utils.isDoubleClickEvent()) {
					submit();
				}
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load happens here because refresh needs the fragment's activity.
		refresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed returns leave the screen unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case REQUEST_EDIT_ANSWER:
		case REQUEST_QUESTION_DETAIL:
			refresh();
			refreshQuestionFragment();
			break;
		default:
			break;
		}
	}

	private void submit() {
		// mQuestion stays null until a refresh fills it, so taps before the first load do nothing.
		if (mQuestion == null) {
			return;
		}

		if (mQuestion.getAnswerFromMe() != null) {
			Intent intent = new Intent(getFragmentActivity(), QuestionDetailActivity.class);
			intent.putExtra("jp.garrator.couples.QUESTION_ID", mQuestion.getIdentity());
			startActivityForResult(intent, REQUEST_QUESTION_DETAIL);
		} else {
			Intent intent = new Intent(getFragmentActivity(), EditAnswerActivity.class);
			intent.putExtra("jp.garrator.couples.QUESTION_ID", mQuestion.getIdentity());
			startActivityForResult(intent, REQUEST_EDIT_ANSWER);
		}
	}

	private void refresh() {
		Question.getTodayQuestions(getFragmentActivity(), new RequestResult<List<Question>>(this){
			// Stays 0 when the server list is empty; findDBInBackground then returns null, which
			// updateViewOnSuccess ignores, so the previous view stays in place.
			private long topQuestionId;

			@Override
			public void connectedSuccess(List<Question> response) {
				if (!response.isEmpty()){
					topQuestionId = response.get(0).getIdentity();
				}
			}

			@Override
			public List<Question> findDBInBackground() {
				if (topQuestionId != 0L) {
					Question topQuestion = Question.findByIdentity(topQuestionId);
					List<Question> questions = new ArrayList<>();
					questions.add(topQuestion);
					return questions;
				}
				return null;
			}

			@Override
			public void updateViewOnSuccess(List<Question> dbData) {
				// Only the first question is used. For example, a list of three shows only the one
				// whose id came first in the response.
				if (dbData != null && !dbData.isEmpty()){
					mQuestion = dbData.get(0);
					mTitleTextView.setText(mQuestion.getTitle());

					// An answered question gets a gray button with the answered label, and submit
					// then routes to the detail screen; an unanswered one gets a green button that
					// leads to the editor.
					if (mQuestion.getAnswerFromMe() != null) {
						mSubmitButton.setBackgroundResource(R.drawable.drw_btn_gray);
						mSubmitButton.setText(R.string.qa_answered);
					} else {
						mSubmitButton.setBackgroundResource(R.drawable.drw_btn_green);
						mSubmitButton.setText(R.string.qa_answer);
					}
				}
			}

			@Override
			public void updateViewOnFailure(int errorCode, String message) {
				// 失敗後の処理は何もなし
			}
		});
	}

	/**
	 * The parent's status and list are refreshed only when the parent is a QuestionFragment; any
	 * other parent is left alone.
	 */
	private void refreshQuestionFragment() {
		Fragment fragment = getParentFragment();
		if (fragment instanceof QuestionFragment) {
			QuestionFragment qa = (QuestionFragment) fragment;
			qa.fetchStatus();
			qa.refresh();
		}
	}
}
