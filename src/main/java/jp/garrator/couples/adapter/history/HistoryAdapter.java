/*
 * Renders a timeline of Stream items in a list. Each item gets one of five card layouts, chosen by
 * its type: answered questions, events, photo pagers, chat messages or month headers. Each built
 * row is cached by position, so it is built once until the data changes. Question cards pass card,
 * share and edit taps to an OnClickListener set by the host, while the more button and link
 * thumbnails start activities themselves. getView reports each newly built position to an
 * OnPositionChangeListener and records the last requested position; notifyDataSetChanged empties
 * the row cache, and setStreams also forgets which photo page each row was showing.
 */
package jp.garrator.couples.adapter.history;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Answer;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageToken;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.question.QuestionListActivity;
import jp.garrator.couples.ui.talk.helper.TalkMessageHelper;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.util.ViewCache;
import jp.garrator.couples.view.HistoryTalkMessageWithURLThumbView;

/**
 * getItem and getCount read mStreams rather than the list handed to super, so after setStreams
 * they follow the new list.
 */
public class HistoryAdapter extends ArrayAdapter<Stream> {

    private List<Stream> mStreams;
    private User mMyself;
    private User mPartner;
    private OnClickListener mOnClickListener;
    private OnPositionChangeListener mOnPositionChangeListener;
    /**
     * Position of the most recent getView call, whether that row came from the cache or was built;
     * exposed by getPosition.
     */
    private int mNowPosition;
    private LayoutInflater mLayoutInflater;
    private Fragment mFragment;
    /** 写真一枚1枚は位置を保存 */
    private Map<Integer, Integer> mPagerPositions;
    /**
     * When false, default events are drawn with the user-event layout instead of their own card.
     */
    private boolean mDefaultEnabled;
    /**
     * Switches the question label and photo pager title strings to their favorite variants.
     */
    private boolean mIsFavorite;
    /**
     * Holds built rows by position; getView ignores convertView and relies on this cache instead.
     */
    private ViewCache mViewCache;
    private Resources mResources;

    /**
     * Sets up the inflater, an empty page map and an empty cache but no listeners, so
     * setOnPositionChangeListener must be called before the first getView.
     */
    public HistoryAdapter(final Context context, final List<Stream> streams, final User myself, final User partner, final Fragment fragment, final boolean defaultEnabled, final boolean favorite) {
        super(context, 0, streams);

        mStreams = streams;
        mMyself = myself;
        mPartner = partner;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFragment = fragment;
        mPagerPositions = new HashMap<>();
        mDefaultEnabled = defaultEnabled;
        mIsFavorite = favorite;
        mViewCache = new ViewCache();

        mResources = context.getResources();
    }

    public void setOnClickListener(final OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnPositionChangeListener(final OnPositionChangeListener listener) {
        mOnPositionChangeListener = listener;
    }

    public int getPosition() {
        return mNowPosition;
    }

    @Override
    public Stream getItem(int position) {
        return mStreams.get(position);
    }

    @Override
    public int getCount() {
        return mStreams.size();
    }

    /**
     * Replaces the backing list and drops saved photo pages, because positions now refer to other
     * items; the redraw it triggers also flushes the row cache.
     */
    public void setStreams(final List<Stream> streams) {
        mStreams = streams;
        mPagerPositions = new HashMap<>();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Recorded before the cache lookup, so cached rows update it too.
        mNowPosition = position;
        // A hit returns the earlier row unchanged; convertView is never reused, so each position
        // keeps its own row instance.
        View view = mViewCache.getView(position);
        if (view == null) {
            final Stream stream = getItem(position);
            // Called only when a row is built, not on cache hits, and without a null check, so the
            // listener must already be set.
            mOnPositionChangeListener.onPositionChange(position);
            switch (stream.getStreamType()) {
                case ANSWERS:
                    view = makeAnswerView(stream, position);
                    break;
                case EVENTS:
                    view = makeEventView(stream, position);
                    break;
                case PHOTO:
                    view = makePhotosView(stream, position);
                    break;
                case CHAT:
                    view = makeChatView(stream, position);
                    break;
                case DATE:
                    view = makeDateView(stream, position);
                    break;
                default:
                    break;
            }
            // Stored so the next request for this position skips the build.
            mViewCache.putView(position, view);
        }
        return view;
    }

    /**
     * Builds one question card showing both nicknames and avatars; every tap target calls
     * mOnClickListener only if it is set, so a card without a listener does nothing on tap.
     */
    private View makeOneAnswerView(final Question question) {
        final View view = mLayoutInflater.inflate(R.layout.item_qa_card, null, false);

        ((TextView) view.findViewById(R.id.item_qa_card_title)).setText(question.getTitle());
        ((TextView) view.findViewById(R.id.item_qa_card_myself_nickname)).setText(mMyself.getNickname());
        ((TextView) view.findViewById(R.id.item_qa_card_partner_nickname)).setText(mPartner.getNickname());

        ImageView myselfImageView = (ImageView) view.findViewById(R.id.item_qa_card_myself_image);
        ImageView partnerImageView = (ImageView) view.findViewById(R.id.item_qa_card_partner_image);
        Glide.with(getContext()).load(mMyself.getImageUrl()).centerCrop().placeholder(R.color.image_placeholder).error(R.drawable.image_placeholder).into(myselfImageView);
        Glide.with(getContext()).load(mPartner.getImageUrl()).centerCrop().placeholder(R.color.image_placeholder).error(R.drawable.image_placeholder).into(partnerImageView);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(question);
                }
            }
        });

        // Each button gets its own touch listener instance from getOnTouchListener, because the
        // listener keeps per-gesture state.
        final View twitterBtn = view.findViewById(R.id.item_qa_card_share_twitter);
        twitterBtn.setOnTouchListener(getOnTouchListener());
        twitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onTwitterClick(question);
                }
            }
        });

        final View instagramBtn = view.findViewById(R.id.item_qa_card_share_instagram);
        instagramBtn.setOnTouchListener(getOnTouchListener());
        instagramBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onInstagramClick(question);
                }
            }
        });

        final View editBtn = view.findViewById(R.id.item_qa_card_edit);
        editBtn.setOnTouchListener(getOnTouchListener());
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onEditClick(question);
                }
            }
        });


        // With an answer, its text is shown and the button hidden; without one, only the button is
        // made visible and it fires the same onClick callback as tapping the card.
        final Answer myAnswer = question.getAnswerFromMe();
        if (myAnswer != null) {
            view.findViewById(R.id.item_qa_card_myself_answer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.item_qa_card_myself_answer_btn).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.item_qa_card_myself_answer)).setText(myAnswer.getBody());
        } else {
            final Button btn = (Button) view.findViewById(R.id.item_qa_card_myself_answer_btn);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(question);
                    }
                }
            });
        }

        // The partner text and its color change only for a non-empty body; a missing or empty
        // answer leaves the layout's default text and color.
        final Answer partnerAnswer = question.getAnswerFromPartner();
        if (partnerAnswer != null) {
            final TextView textView = (TextView) view.findViewById(R.id.item_qa_card_partner_answer);
            if (!TextUtils.isEmpty(partnerAnswer.getBody())) {
                textView.setText(partnerAnswer.getBody());
                textView.setTextColor(getContext().getResources().getColor(R.color.couples_number000));
            }
        }

        // The count view is filled only when comments exist; otherwise it keeps its layout text.
        if (question.hasComments()) {
            ((TextView) view.findViewById(R.id.item_qa_card_comment_count)).setText(String.valueOf(question.getCount()));
        }

        return view;
    }

    /**
     * Opens the full question list for a day: ids are copied in stream order into a long array,
     * and the date goes as epoch milliseconds.
     */
    private void handleAnswerView(final Stream stream) {
        final List<Question> questions = stream.getQuestions();
        final long[] questionIds = new long[questions.size()];
        for (int i = 0; i < questions.size(); i++) {
            questionIds[i] = questions.get(i).getIdentity();
        }
        final Intent intent = new Intent(getContext(), QuestionListActivity.class);
        intent.putExtra("jp.garrator.couples.QUESTION_IDS", questionIds);
        intent.putExtra("jp.garrator.couples.QUESTION_DATE", stream.getDate().getTime());
        getContext().startActivity(intent);
    }

    /**
     * Builds the daily question summary card; the header shows the day of month and the long
     * weekday, and the label takes the total question count, not the number of cards shown.
     */
    private View makeAnswerView(final Stream stream, final int position) {
        final View view = mLayoutInflater.inflate(R.layout.item_history_question, null, false);
        // The last row gets the background with a bottom dot; see isBottomPosition.
        if (isBottomPosition(position)) {
            view.findViewById(R.id.item_history_question_bg).setBackgroundResource(R.drawable.history_bg_with_bottom_dot);
        }
        ((TextView) view.findViewById(R.id.include_history_date_day)).setText(String.valueOf(stream.getDate().getDate()));
        final TextView label = (TextView) view.findViewById(R.id.item_history_question_label);
        if (mIsFavorite) {
            label.setText(mResources.getString(R.string.favorite_question_many_label, stream.getQuestions().size()));
        } else {
            label.setText(mResources.getString(R.string.history_question_many_label, stream.getQuestions().size()));
        }

        final String weekLong = DateUtils.getWeekLong(stream.getDate().getTime());
        ((TextView) view.findViewById(R.id.include_history_date_weekday)).setText(weekLong);

        final View container = view.findViewById(R.id.item_history_question_container);
        final ViewGroup viewGroup = (ViewGroup) container;

        // Cards are appended until index QUESTIONS_SUMMARY_LIMIT. With L as that limit and more
        // than L questions, cards 0 to L-1 are added, then at i == L the more button is shown and
        // the loop ends; with L or fewer questions the button is never made visible here.
        final List<Question> questions = stream.getQuestions();
        for (int i = 0; i < questions.size(); i++) {
            if (i == Stream.QUESTIONS_SUMMARY_LIMIT) {
                final Button button = (Button) view.findViewById(R.id.item_history_question_more_button);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAnswerView(stream);
                    }
                });
                break;
            }
            final View qaCardView = makeOneAnswerView(questions.get(i));
            viewGroup.addView(qaCardView);
        }
        return view;
    }

    /**
     * The default-event card needs both event.isDefault() and mDefaultEnabled; every other event,
     * including default ones when disabled, uses the user-event layout.
     */
    private View makeEventView(final Stream stream, final int position) {
        final Event event = stream.getEvent();
        View view = null;
        if (event.isDefault() && mDefaultEnabled) {
            // デフォルトのイベント表示
            view = mLayoutInflater.inflate(R.layout.item_history_default_event, null, false);
            if (isBottomPosition(position)) {
                view.findViewById(R.id.item_history_default_event_bg).setBackgroundResource(R.drawable.history_bottom_bg);
            }
            ((TextView) view.findViewById(R.id.item_history_default_event_title)).setText(event.getEventTitle());
            ((TextView) view.findViewById(R.id.item_history_default_event_title)).setCompoundDrawablesWithIntrinsicBounds(0, event.getEventType().getIcon50Id(), 0, 0);
            ((TextView) view.findViewById(R.id.item_history_default_event_day)).setText(String.valueOf(event.getStartAt().getDate()));
            ((TextView) view.findViewById(R.id.item_history_default_event_weekday)).setText(DateUtils.getWeekShort(event.getStartAt().getTime()));
            ImageView image = (ImageView) view.findViewById(R.id.item_history_default_event_image);
            Glide.with(getContext()).load(event.getImageUrl()).centerCrop().placeholder(R.color.image_placeholder).error(R.drawable.image_placeholder).into(image);

            // The count is hidden, not left empty, when the event has no comments.
            if (event.hasComment()) {
                ((TextView) view.findViewById(R.id.item_history_default_event_comment_count)).setText(String.valueOf(event.getCount()));
            } else {
                view.findViewById(R.id.item_history_default_event_comment_count).setVisibility(View.GONE);
            }
        } else {
            // ユーザーが作成したイベント表示
            view = mLayoutInflater.inflate(R.layout.item_history_user_event, null, false);
            if (isBottomPosition(position)) {
                view.findViewById(R.id.item_history_user_event_bg).setBackgroundResource(R.drawable.history_bottom_bg);
            }

            ((TextView) view.findViewById(R.id.item_history_user_event_title)).setText(event.getEventTitle());
            ((TextView) view.findViewById(R.id.include_history_date_day)).setText(String.valueOf(event.getStartAt().getDate()));
            final String weekLong = DateUtils.getWeekLong(event.getStartAt().getTime());
            ((TextView) view.findViewById(R.id.include_history_date_weekday)).setText(weekLong);
            final ImageView icon = (ImageView) view.findViewById(R.id.item_history_user_event_icon);
            // Icon precedence: the memorial image first, then the calendar channel icon when a
            // calendar id is set, otherwise the event type's 60-size icon.
            if (event.isMemorial()) {
                icon.setImageResource(R.drawable.icon_schedule_memory);
            } else if (event.getCalendarId() != 0) {
                // A channel found locally is loaded at once; otherwise the icon is filled later by
                // a server request.
                final EventChannel eventChannel = EventChannel.findByIdentity(event.getCalendarId());
                if (eventChannel != null) {
                    Glide.with(getContext()).load(eventChannel.getMediumIconImageUrl()).fitCenter().into(icon);
                } else {
                    getEventChannelIconFromServer(icon, event.getCalendarId());
                }
            } else {
                icon.setImageResource(event.getEventType().getIcon60Id());
            }

            // All-day events show a fixed label instead of a start time.
            if (event.isAllDay()) {
                ((TextView) view.findViewById(R.id.item_history_user_event_time)).setText(R.string.event_all_day);
            } else {
                ((TextView) view.findViewById(R.id.item_history_user_event_time)).setText(DateUtils.getHourMinute(getContext(), event.getStartAt().getTime()));
            }

            // As in the default card, the count is hidden when there are no comments.
            if (event.hasComment()) {
                ((TextView) view.findViewById(R.id.item_history_user_event_comment_count)).setText(String.valueOf(event.getCount()));
            } else {
                view.findViewById(R.id.item_history_user_event_comment_count).setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Builds a horizontally paged photo row and restores the page last selected for this list
     * position.
     */
    private View makePhotosView(final Stream stream, final int position) {
        // Raw cast: stream.getPhotos() must return an ArrayList at runtime, or this throws
        // ClassCastException.
        ArrayList<Photo> photos = (ArrayList) stream.getPhotos();
        final View view = mLayoutInflater.inflate(R.layout.item_history_photo_pager, null, false);
        if (isBottomPosition(position)) {
            view.findViewById(R.id.item_history_photo_pager_bg).setBackgroundResource(R.drawable.history_bg_with_bottom_dot);
        }
        final HistoryPhotoAdapter adapter = new HistoryPhotoAdapter(getContext(), photos, mFragment);
        final ViewPager photoViewPager = (ViewPager) view.findViewById(R.id.item_history_photo_view_pager);
        // The page margin value is in pixels.
        photoViewPager.setPageMargin(16);
        photoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int i, final float v, final int i1) {

            }

            @Override
            public void onPageSelected(final int i) {
                // Keyed by this row's list position, so the page survives a cache flush and
                // rebuild; setStreams clears the map.
                mPagerPositions.put(position, i);
            }

            @Override
            public void onPageScrollStateChanged(final int i) {

            }
        });
        photoViewPager.setAdapter(adapter);

        // Restored after setAdapter, because ViewPager ignores setCurrentItem while it has no
        // adapter.
        if (mPagerPositions.containsKey(position)) {
            photoViewPager.setCurrentItem(mPagerPositions.get(position));
        }

        // Starts true, so an empty list counts as cards only; any photo whose type is not
        // memorial_image clears it. Example: types [memorial_image, null] give false because of
        // the null.
        boolean hasOnlyCards = true;
        // A null list becomes empty for the title and date code below, which then shows the
        // card-only title with a count of 0.
        if (photos == null) {
            photos = new ArrayList<>();
        }

        for (Photo photo : photos) {
            if (photo.getPhotoType() == null || !"memorial_image".equals(photo.getPhotoType())) {
                hasOnlyCards = false;
            }
        }
        if (hasOnlyCards) {
            ((TextView) view.findViewById(R.id.item_history_photo_pager_title)).setText(getContext().getString(R.string.photo_pager_card_only_title, photos.size()));
        } else {
            int id = R.string.photo_pager_title;
            if (mIsFavorite) {
                id = R.string.favorite_photo_pager_title;
            }
            ((TextView) view.findViewById(R.id.item_history_photo_pager_title)).setText(getContext().getString(id, photos.size()));
        }

        // The date header comes from the first photo's taken time; with no photos the header keeps
        // its layout text.
        if (photos.size() > 0) {
            ((TextView) view.findViewById(R.id.include_history_date_day)).setText(String.valueOf(stream.getPhotos().get(0).getTakenAt().getDate()));
            final String weekLong = DateUtils.getWeekLong(stream.getPhotos().get(0).getTakenAt().getTime());
            ((TextView) view.findViewById(R.id.include_history_date_weekday)).setText(weekLong);
        }
        return view;
    }

    /**
     * Builds a chat message row with the sender's avatar, text with sticker spans, the display
     * date and time, and an optional link preview.
     */
    private View makeChatView(final Stream stream, final int position) {
        final TalkMessage message = stream.getTalkMessage();
        final View view = mLayoutInflater.inflate(R.layout.item_history_chat, null, false);
        if (isBottomPosition(position)) {
            view.findViewById(R.id.item_history_chat_bg).setBackgroundResource(R.drawable.history_bottom_bg);
        }
        final ImageView image = (ImageView) view.findViewById(R.id.item_history_chat_default_event_image);
        if (message.isFromMe()) {
            Glide.with(getContext()).load(mMyself.getImageUrl()).centerCrop().placeholder(R.color.image_placeholder).error(R.drawable.image_placeholder).into(image);
        } else {
            Glide.with(getContext()).load(mPartner.getImageUrl()).centerCrop().placeholder(R.color.image_placeholder).error(R.drawable.image_placeholder).into(image);
        }

        final String messageText = message.getText();
        final SpannableString messageSpan = new SpannableString(messageText);
        // getDimension returns pixels as a float, truncated here to int.
        int stickerSize = (int) getContext().getResources().getDimension(R.dimen.history_adapter_talk);
        final List<TalkMessageToken> chatTokens = TalkMessageHelper.getSticonSpanTokens(getContext(), messageText, stickerSize);
        // Each token marks a range of messageText by begin and end index, so the tokens must come
        // from the same string the SpannableString wraps.
        for (final TalkMessageToken token : chatTokens) {
            messageSpan.setSpan(token.characterStyle, token.beginIndex, token.endIndex, token.flags);
        }
        ((TextView) view.findViewById(R.id.item_history_chat_content)).setText(messageSpan);

        final String weekLong = DateUtils.getWeekLong(message.getDisplayAt().getTime());
        ((TextView) view.findViewById(R.id.include_history_date_weekday)).setText(weekLong);
        ((TextView) view.findViewById(R.id.include_history_date_day)).setText(String.valueOf(message.getDisplayAt().getDate()));
        ((TextView) view.findViewById(R.id.item_history_chat_time)).setText(DateUtils.getHourMinute(getContext(), message.getDisplayAt().getTime()));

        final HistoryTalkMessageWithURLThumbView urlViewThumb = (HistoryTalkMessageWithURLThumbView) view.findViewById(R.id.chat_history_url_thumb);
        final Link link = message.getLink();
        // The thumbnail shows only for a non-null link that Link.canDisplayLink accepts; otherwise
        // it is hidden and its click handler cleared.
        if (link != null && Link.canDisplayLink(link)) {
            urlViewThumb.setVisibility(View.VISIBLE);
            urlViewThumb.setLink(link);
            urlViewThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Returns early when Utils.isDoubleClickEvent() reports true, so no activity
                    // starts for that tap.
                    if (Utils.isDoubleClickEvent()) {
                        return;
                    }
                    final Intent intent = DateDetailAnotherPageActivity.createIntent(getContext(), link, message);
                    getContext().startActivity(intent);
                }
            });
            urlViewThumb.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    // Dims on press and restores on release or cancel; returning false leaves
                    // click handling to the view.
                    if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        v.setAlpha(0.5f);
                    }

                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        v.setAlpha(1f);
                    }

                    if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                        v.setAlpha(1f);

                    }
                    return false;
                }
            });
        } else {
            urlViewThumb.setVisibility(View.GONE);
            urlViewThumb.setOnClickListener(null);
        }
        return view;
    }

    /**
     * Month header row: the first row in the list gets a distinct background color.
     */
    private View makeDateView(final Stream stream, final int position) {
        final View view = mLayoutInflater.inflate(R.layout.item_history_date, null, false);
        if (position == 0) {
            view.setBackgroundColor(getContext().getResources().getColor(R.color.couples_number106));
        }

        final Date date = stream.getDate();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        ((TextView) view.findViewById(R.id.item_history_date_text)).setText(cal.get(Calendar.YEAR) + mResources.getString(R.string.year) + (cal.get(Calendar.MONTH) + 1) + mResources.getString(R.string.month));
        return view;
    }

    /**
     * Callbacks from question cards: onClick serves both the card and the answer button, and the
     * others serve the share and edit buttons.
     */
    public interface OnClickListener {
        void onClick(Question question);
        void onTwitterClick(Question question);
        void onInstagramClick(Question question);
        void onEditClick(Question question);
    }

    /**
     * Receives each position whose row is built rather than taken from the cache.
     */
    public interface OnPositionChangeListener {
        void onPositionChange(int position);
    }

    /**
     * Returns a new listener on each call; its animator and gesture fields belong to that one
     * button.
     */
    private View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {
            AnimatorSet animatorSet = new AnimatorSet();
            boolean isMove = false;
            float eventX = 0.0f;
            float eventY = 0.0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press: remembers the start point, cancels any running animation, then grows the
                // button to 1.15 over 200 ms.
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    isMove = false;
                    eventX = Math.abs(event.getX());
                    eventY = Math.abs(event.getY());
                    animatorSet.cancel();
                    animatorSet = new AnimatorSet();
                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(v, "scaleX", 1.15f),
                            ObjectAnimator.ofFloat(v, "scaleY", 1.15f)
                    );
                    animatorSet.setDuration(200).start();
                } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    float move_eventX = Math.abs(event.getX());
                    float move_eventY = Math.abs(event.getY());
                    float movedX = Math.abs(eventX - move_eventX);
                    float movedY = Math.abs(eventY - move_eventY);
                    // Both axes must move more than 20 pixels, so a purely horizontal or vertical
                    // drag never sets isMove. Example: down at (10,10), move to (35,12) gives
                    // movedX 25 and movedY 2, which is still not a move. Only the next press
                    // resets the flag.
                    if (movedX > 20.0f && movedY > 20.0f) {
                        isMove = true;
                    }
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    // Release plays a pulse between 1.1 and 1.0 over 300 ms; returning isMove as
                    // true consumes the up event, so the button's click does not fire after a
                    // move.
                    animatorSet.cancel();
                    animatorSet = new AnimatorSet();
                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(v, "scaleX", 1.1f, 1.0f, 1.1f, 1.0f),
                            ObjectAnimator.ofFloat(v, "scaleY", 1.1f, 1.0f, 1.1f, 1.0f)
                    );
                    animatorSet.setDuration(300).start();
                    return isMove;
                } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                    animatorSet.cancel();
                    animatorSet = new AnimatorSet();
                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(v, "scaleX", 1.1f, 1.0f, 1.1f, 1.0f),
                            ObjectAnimator.ofFloat(v, "scaleY", 1.1f, 1.0f, 1.1f, 1.0f)
                    );
                    // Cancel uses a shorter 100 ms pulse and consumes the event.
                    animatorSet.setDuration(100).start();
                    return true;
                }

                // Other actions return false so the view still handles them.
                return false;
            }
        };
    }

    /**
     * Flushes the cache before notifying, so the redraw rebuilds every row from current data
     * instead of returning rows cached before the change.
     */
    @Override
    public void notifyDataSetChanged() {
        mViewCache.flush();
        super.notifyDataSetChanged();
    }

    /**
     * True only for the last item: with 10 items only position 9 matches; getCount reads mStreams.
     */
    private boolean isBottomPosition(int position) {
        return (position + 1 == getCount());
    }

    /**
     * Asynchronous: the icon is loaded when the response arrives, and a failure is ignored,
     * leaving the icon as the layout set it.
     */
    private void getEventChannelIconFromServer(final ImageView icon, final long calendarId) {
        EventChannel.getEventChannel(getContext(), calendarId, new RequestListener.SuccessListener<EventChannel>() {
            @Override
            public void onResponse(EventChannel response) {
                Glide.with(getContext()).load(response.getMediumIconImageUrl()).fitCenter().into(icon);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

}
