/*
 * Shows a full-screen, transparent tutorial dialog that draws a single question card and points
 * the user at its answer button. The caller passes a Question to setData, which fills the card
 * from that question, the locally stored Myself and the partner User, and then starts the fade-in
 * and bobbing animations. The card views are looked up in onCreateView, so setData only works once
 * the view has been created. Tapping the answer button opens EditAnswerActivity with the question
 * id and a tutorial flag, and records the tap so the host can read it through isClicked.
 */
package jp.garrator.couples.ui.question;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.Answer;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.util.Utils;

public class QuestionTutorialFragment3 extends BaseDialogFragment implements View.OnClickListener {

	private View mTutorialBg;
	private View mTutorialBalloon;
	private View mQaCardContainer;
	private TextView mCardTitle;
	private ImageView mMyselfImageView;
	private TextView mMyselfNickname;
	private ImageView mPartnerImageView;
	private TextView mPartnerNickname;
	private TextView mMyselfAnswer;
	private View mMyselfAnswerBtn;
	private TextView mPartnerAnswer;
	private TextView mCommentCount;
	private long mQuestionId;

	/**
	 * Set when the answer button launches the editor and never cleared, so isClicked stays true
	 * for the rest of this instance's life.
	 */
	private boolean mFinish;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.tutorial_41_question3, container, false);
		mTutorialBg = root.findViewById(R.id.question_tutorial_bg);
		mTutorialBalloon = root.findViewById(R.id.question_tutorial_card_balloon);

		mQaCardContainer = root.findViewById(R.id.question_tutorial_card_container);
		mCardTitle = (TextView) root.findViewById(R.id.item_qa_card_title);
		mMyselfImageView = (ImageView) root.findViewById(R.id.item_qa_card_myself_image);
		mMyselfNickname = (TextView) root.findViewById(R.id.item_qa_card_myself_nickname);
		mPartnerImageView = (ImageView) root.findViewById(R.id.item_qa_card_partner_image);
		mPartnerNickname = (TextView) root.findViewById(R.id.item_qa_card_partner_nickname);
		mMyselfAnswer = (TextView) root.findViewById(R.id.item_qa_card_myself_answer);
		mMyselfAnswerBtn = root.findViewById(R.id.item_qa_card_myself_answer_btn);
		mPartnerAnswer = (TextView) root.findViewById(R.id.item_qa_card_partner_answer);
		mCommentCount = (TextView) root.findViewById(R.id.item_qa_card_comment_count);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_TransparentDialog);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	/**
	 * 質問のセット
	 * @param question
	 */
	public void setData(Question question) {
		// Glide and getString both need an attached activity, so a detached fragment or a missing
		// question dismisses the dialog instead of filling the card.
		if (getActivity() == null || question == null) {
			dismiss();
			return;
		}

		// Kept so that onClick can pass the question id on to the answer editor.
		mQuestionId = question.getIdentity();

		mCardTitle.setTextColor(0xFF000000);
		mCardTitle.setText(question.getTitle());

		// 自分の表示
		Myself myself = Myself.find();
		mMyselfNickname.setTextColor(0xFF000000);
		mMyselfNickname.setText(myself.getNickname());
		// Asks for a 100x100 image URL; the partner image below uses the same size.
		String url = UrlHelper.Image.getUrlWithoutCdn(myself.getImageUrl(), 100, 100);
		Glide.with(getActivity())
				.load(url)
				.placeholder(R.color.image_placeholder)
				.error(R.drawable.image_placeholder)
				.centerCrop()
				.into(mMyselfImageView);

		// パートナーの表示
		User partner = User.findByIdentity(myself.getPartnerId());
		// With no stored partner record, the partner nickname and image keep whatever the layout
		// defines.
		if (partner != null) {
			mPartnerNickname.setTextColor(0xFF000000);
			// A partner record can exist while hasPartner is false; in that case a trial nickname
			// string is shown instead of the record's nickname.
			if (myself.hasPartner()) {
				mPartnerNickname.setText(partner.getNickname());
			} else {
				mPartnerNickname.setText(getString(R.string.trial_partner_nickname));
			}
			url = UrlHelper.Image.getUrlWithoutCdn(partner.getImageUrl(), 100, 100);
			Glide.with(getActivity())
					.load(url)
					.placeholder(R.color.image_placeholder)
					.error(R.drawable.image_placeholder)
					.centerCrop()
					.into(mPartnerImageView);
		}

		// 自分の答え
		mMyselfAnswer.setVisibility(View.GONE);
		// The user's own answer is always hidden and the answer button shown, whatever the
		// question holds, so the card always invites an answer.
		mMyselfAnswerBtn.setVisibility(View.VISIBLE);
		mMyselfAnswerBtn.setOnClickListener(this);

		// パートナーの答え
		Answer answer = question.getAnswerFromPartner();
		if (answer != null) {
			mPartnerAnswer.setTextColor(0xFF000000);
			mPartnerAnswer.setText(answer.getBody());
		} else {
			// A missing partner answer shows the unanswered string in a resource color rather than
			// black.
			mPartnerAnswer.setTextColor(getResources().getColor(R.color.couples_number005));
			mPartnerAnswer.setText(R.string.unanswered);
		}

		// コメントカウント
		if (question.hasComments()) {
			// The count is read only when hasComments is true; otherwise the text is set directly
			// to "0".
			mCommentCount.setText(String.valueOf(question.getCount()));
		} else {
			mCommentCount.setText("0");
		}

		// Each setData call starts the animations again from zero alpha.
		startTutorialAnimation();
	}

	/**
	 * The card fades in over 200 ms right away, the background over 1200–1400 ms, and the balloon
	 * over 1700–1900 ms. The bobbing starts at once, so the balloon is already moving while it is
	 * still transparent.
	 */
	private void startTutorialAnimation() {

		ObjectAnimator cardOA = ObjectAnimator.ofFloat(mQaCardContainer, "alpha", 0.0f, 1.0f);
		cardOA.setDuration(200);
		cardOA.start();

		ObjectAnimator bgOA = ObjectAnimator.ofFloat(mTutorialBg, "alpha", 0.0f, 1.0f);
		bgOA.setDuration(200);
		bgOA.setStartDelay(1200);
		bgOA.start();

		ObjectAnimator balloonOA = ObjectAnimator.ofFloat(mTutorialBalloon, "alpha", 0.0f, 1.0f);
		balloonOA.setDuration(200);
		balloonOA.setStartDelay(1700);
		balloonOA.start();

		// The offset is -8 dp in pixels, so the balloon moves from 8 dp above its place down to it
		// in 500 ms, then back up in reverse, without end.
		int animSlide = Utils.dp2px(getActivity(), -8);
		TranslateAnimation anim = new TranslateAnimation(0, 0, animSlide, 0);
		anim.setDuration(500);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		mTutorialBalloon.startAnimation(anim);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_qa_card_myself_answer_btn:
			Intent intent = new Intent(getActivity(), EditAnswerActivity.class);
			// The question id and tutorial flag go out as plain string keys that the editor has to
			// read under the same names.
			intent.putExtra("jp.garrator.couples.QUESTION_ID", mQuestionId);
			intent.putExtra("EXTRA_SHOW_TUTORIAL", true);
			startActivity(intent);
			mFinish = true;
			break;
		}
	}

	/**
	 * Lets the host check whether the user tapped through; the dialog does not dismiss itself
	 * here.
	 */
	public boolean isClicked() {
		return mFinish;
	}
}
