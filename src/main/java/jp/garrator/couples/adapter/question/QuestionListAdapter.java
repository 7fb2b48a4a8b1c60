/*
 * Shows each question as a card, with the user's own answer on one side and the partner's answer
 * on the other, and reuses row views through ViewHolder. fetchProfile reads both people's profiles
 * when the adapter is built. Avatars are loaded with Glide only when a row view is first inflated,
 * while nicknames, answers and the comment count are rebound on every getView. The answer button
 * and the three share and edit views carry their row position in the view tag, and onClick turns
 * that tag back into a Question for the registered OnClickListener. Each of the three share and
 * edit views also gets its own touch listener that scales it on press and release.
 */
package jp.garrator.couples.adapter.question;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Collection;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.Answer;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.User;

/**
 * 質問と自分・パートナーの回答をカードで表示するアダプター
 */
public class QuestionListAdapter extends ArrayAdapter<Question> implements View.OnClickListener {

    private LayoutInflater mInflater;
    private Myself mMyself;
    private User mPartner;

    /**
     * Callbacks the hosting screen implements. Each callback receives the Question of the row
     * whose view was tapped.
     */
    public interface OnClickListener {
        void onClick(Question question);
        void onTwitterClick(Question question);
        void onInstagramClick(Question question);
        void onEditClick(Question question);
    }

    // クリック通知用のリスナー
    private OnClickListener clickListener;

    public QuestionListAdapter(Context context, List<Question> items) {
        super(context, 0, items);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs during construction, so both profiles are loaded before the first getView.
        fetchProfile();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Listeners and avatars are attached only here. A recycled view keeps the ones it already
        // has, so a later fetchProfile does not reload avatars in rows that already exist.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_qa_card_for_all, parent, false);

            holder.cardTitle = (TextView) convertView.findViewById(R.id.item_qa_card_title);
            holder.commentCount = (TextView) convertView.findViewById(R.id.item_qa_card_comment_count);
            holder.shareTwitter = convertView.findViewById(R.id.item_qa_card_share_twitter);
            holder.shareInstagram = convertView.findViewById(R.id.item_qa_card_share_instagram);
            holder.cardEdit = convertView.findViewById(R.id.item_qa_card_edit);
            holder.shareTwitter.setOnClickListener(this);
            holder.shareInstagram.setOnClickListener(this);
            holder.cardEdit.setOnClickListener(this);
            // getOnTouchListener is called separately for each view, so every button keeps its own
            // move flag and animation.
            holder.shareTwitter.setOnTouchListener(getOnTouchListener());
            holder.shareInstagram.setOnTouchListener(getOnTouchListener());
            holder.cardEdit.setOnTouchListener(getOnTouchListener());
            holder.myselfImageView = (ImageView) convertView.findViewById(R.id.item_qa_card_myself_image);
            holder.myselfNickname = (TextView) convertView.findViewById(R.id.item_qa_card_myself_nickname);
            holder.myselfAnswer = (TextView) convertView.findViewById(R.id.item_qa_card_myself_answer);
            holder.myselfAnswerBtn = (Button) convertView.findViewById(R.id.item_qa_card_myself_answer_btn);
            holder.myselfAnswerBtn.setOnClickListener(this);
            holder.partnerImageView = (ImageView) convertView.findViewById(R.id.item_qa_card_partner_image);
            holder.partnerNickname = (TextView) convertView.findViewById(R.id.item_qa_card_partner_nickname);
            holder.partnerAnswer = (TextView) convertView.findViewById(R.id.item_qa_card_partner_answer);

            // Imageのロード(アイコン画像)
            if (mMyself != null) {
                String imageUrl = UrlHelper.Image.getUrlWithoutCdn(mMyself.getImageUrl(), 100, 100);
                Glide.with(getContext())
                        .load(imageUrl)
                        .centerCrop()
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .into(holder.myselfImageView);
            }
            if (mPartner != null) {
                String imageUrl = UrlHelper.Image.getUrlWithoutCdn(mPartner.getImageUrl(), 100, 100);
                Glide.with(getContext())
                        .load(imageUrl)
                        .centerCrop()
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .into(holder.partnerImageView);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Everything from here on runs for new and recycled views alike, so every visible field is
        // reset for this row's question.
        Question question = getItem(position);
        holder.cardTitle.setText(question.getTitle());

        if (mMyself != null) holder.myselfNickname.setText(mMyself.getNickname());

        if (mPartner != null) {
            String nickname;
            // A partner identity of zero or less gets the trial nickname string instead of the
            // stored nickname.
            if (mPartner.getIdentity() > 0) nickname = mPartner.getNickname();
            else nickname = getContext().getString(R.string.trial_partner_nickname);
            holder.partnerNickname.setText(nickname);
        }

        Answer myselfAnswer = question.getAnswerFromMe();
        // Only one of the answer text and the answer button is visible: the text when an answer
        // exists, the button otherwise.
        if (myselfAnswer != null) {
            holder.myselfAnswer.setVisibility(View.VISIBLE);
            holder.myselfAnswerBtn.setVisibility(View.GONE);
            holder.myselfAnswer.setText(myselfAnswer.getBody());
        } else {
            holder.myselfAnswer.setVisibility(View.GONE);
            holder.myselfAnswerBtn.setVisibility(View.VISIBLE);
        }
        Answer partnerAnswer = question.getAnswerFromPartner();
        if (partnerAnswer != null) {
            // The color is set in both branches because a recycled view may still carry the other
            // state's color.
            holder.partnerAnswer.setTextColor(getContext().getResources().getColor(R.color.couples_number000));
            holder.partnerAnswer.setText(partnerAnswer.getBody());
        } else {
            holder.partnerAnswer.setText(getContext().getString(R.string.unanswered));
            holder.partnerAnswer.setTextColor(getContext().getResources().getColor(R.color.couples_number005));
        }

        // Without comments, the count shows the zero string rather than calling getCount.
        if (question.hasComments()) {
            holder.commentCount.setText(String.valueOf(question.getCount()));
        } else {
            holder.commentCount.setText(getContext().getString(R.string.number_zero));
        }

        // Positions are written on every bind because a recycled view's tags still point to its
        // previous row.
        holder.myselfAnswerBtn.setTag(position);
        holder.shareTwitter.setTag(position);
        holder.shareInstagram.setTag(position);
        holder.cardEdit.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.item_qa_card_myself_answer_btn:
                // The tag is unboxed from Integer, so this depends on getView having set it.
                int position = (int) v.getTag();
                Question question = getItem(position);
                // Taps are dropped silently when no listener has been set.
                if (clickListener != null) clickListener.onClick(question);
                break;
            case R.id.item_qa_card_share_twitter:
                position = (int) v.getTag();
                question = getItem(position);
                if (clickListener != null) clickListener.onTwitterClick(question);
                break;
            case R.id.item_qa_card_share_instagram:
                position = (int) v.getTag();
                question = getItem(position);
                if (clickListener != null) clickListener.onInstagramClick(question);
                break;
            case R.id.item_qa_card_edit:
                position = (int) v.getTag();
                question = getItem(position);
                if (clickListener != null) clickListener.onEditClick(question);
                break;
        }
    }

    /**
     * クリックリスナーを設定する。回答ボタンがクリックされた場合に, {@link jp.garrator.couples.adapter.question.QuestionListAdapter.OnClickListener#onClick} が呼ばれる
     */
    public void setClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * 指定されたリストを追加する
     */
    public void addMoreItems(List<Question> items) {
        // super.addAll calls ArrayAdapter's method directly and skips the clearing overrides
        // below, so these items are appended to the existing ones.
        super.addAll(items);
    }

    /**
     * 既存の項目を消して指定された項目を追加する(可変長引数版)
     */
    @Override
    public void addAll(Question... items) {
        // Clearing first turns addAll into a replace. For example, adding 3 questions to an
        // adapter holding 10 leaves 3.
        clear();
        super.addAll(items);
    }

    /**
     * 既存の項目を消して指定されたリストを追加する
     */
    @Override
    public void addAll(Collection<? extends Question> collection) {
        clear();
        super.addAll(collection);
    }

    private static class ViewHolder {
        TextView cardTitle;
        TextView commentCount;
        View shareTwitter;
        View shareInstagram;
        View cardEdit;
        ImageView myselfImageView;
        TextView myselfNickname;
        TextView myselfAnswer;
        Button myselfAnswerBtn;
        ImageView partnerImageView;
        TextView partnerNickname;
        TextView partnerAnswer;
    }

    /**
     * Builds a fresh listener with its own state on every call.
     */
    private View.OnTouchListener getOnTouchListener(){
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            // Holds the animation that is currently running, so the next touch event can cancel
            // it.
            AnimatorSet scaleAnimation = new AnimatorSet();
            boolean isMove = false;
            float eventX = 0;
            float eventY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the view's own touch handling run, which is what turns a
                // down and up pair into a click.
                boolean ret = false;

                //指でタッチした時
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    isMove = false;
                    // Remembers where the press began so later move events can measure how far the
                    // finger travelled.
                    eventX = Math.abs(event.getX());
                    eventY = Math.abs(event.getY());

                    scaleAnimation.cancel();
                    scaleAnimation = new AnimatorSet();
                    scaleAnimation.playTogether(
                            ObjectAnimator.ofFloat(view, "scaleX", 1.15f),
                            ObjectAnimator.ofFloat(view, "scaleY", 1.15f)
                    );
                    // Grows the view to 1.15 times its size over 200 ms while the finger is down.
                    scaleAnimation.setDuration(200).start();
                }
                //指をタッチしたまま動かした時
                else if(MotionEvent.ACTION_MOVE == event.getAction()){
                    float move_eventX = Math.abs(event.getX());
                    float move_eventY = Math.abs(event.getY());
                    float movedX = Math.abs(eventX-move_eventX);
                    float movedY = Math.abs(eventY-move_eventY);
                    // Both axes must move more than 20 pixels. A touch at (10, 10) that reaches
                    // (35, 25) moves 25 and 15, so it still counts as a tap.
                    if(movedX > 20 && movedY > 20){
                        isMove = true;
                    }
                }
                //指を離した
                else if(MotionEvent.ACTION_UP == event.getAction()){
                    // Returning true on release consumes the up event, so a drag past the
                    // threshold does not fire onClick.
                    ret = isMove;

                    // The running animation is cancelled first so that two animator sets do not
                    // drive scaleX and scaleY at the same time.
                    scaleAnimation.cancel();
                    scaleAnimation = new AnimatorSet();
                    // Bounces through 1.1, 1, 1.1 and 1 over 300 ms, ending at normal size.
                    scaleAnimation.playTogether(
                            ObjectAnimator.ofFloat(view, "scaleX", 1.1f,1,1.1f,1),
                            ObjectAnimator.ofFloat(view, "scaleY", 1.1f,1,1.1f,1)
                    );
                    scaleAnimation.setDuration(300).start();
                }
                //何らかの理由でタッチキャンセルされた時
                else if(MotionEvent.ACTION_CANCEL == event.getAction()){
                    // A cancelled touch is consumed and plays the same bounce, but faster, over
                    // 100 ms.
                    ret = true;
                    scaleAnimation.cancel();
                    scaleAnimation = new AnimatorSet();
                    scaleAnimation.playTogether(
                            ObjectAnimator.ofFloat(view, "scaleX", 1.1f,1,1.1f,1),
                            ObjectAnimator.ofFloat(view, "scaleY", 1.1f,1,1.1f,1)
                    );
                    scaleAnimation.setDuration(100).start();
                }

                return ret;
            }
        };
        return touchListener;
    }

    public void fetchProfile() {
        // Myself.find() must return a profile because its partner id is read on the next line. The
        // partner may be null, and getView checks for that before using it.
        mMyself = Myself.find();
        mPartner = User.findByIdentity(mMyself.getPartnerId());
    }

    public void replaceQuestion(Question question) {
        if (!isEmpty()) {
            // getPosition finds the index by equals and returns -1 when the question is absent,
            // which the range check rejects.
            int pos = getPosition(question);
            if (pos >= 0 && pos < getCount()) {
                // remove drops the first equal entry, and insert then puts the passed object back
                // at that same index, so an updated instance replaces the old one in place. Each
                // call notifies observers while notify-on-change is on, which is the ArrayAdapter
                // default.
                remove(question);
                insert(question, pos);
            }
        }
    }
}
