/*
 * Builds the rows of a list that mixes favorited chat messages with date headers, choosing a
 * layout from each stream's type. A chat row shows the sender's avatar, the message text with
 * sticon spans, its weekday, day and time in the theme color, and an optional link thumbnail that
 * opens a detail screen. A date row shows a year-and-month header. Rows are read from mStreams,
 * which setStreams replaces before refreshing the list, and each row view is inflated anew rather
 * than recycled.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageToken;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.talk.helper.TalkMessageHelper;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.HistoryTalkMessageWithURLThumbView;

public class TalkFavoriteAdapter extends ArrayAdapter<Stream> {

    private static final int LINE_ALPHA = 51; // 20%

    /**
     * Kept apart from the list handed to ArrayAdapter so that setStreams can swap it. getItem and
     * getCount read this field, not the superclass list, so a list passed to setStreams takes
     * effect for both.
     */
    private List<Stream> mStreams;

    private LayoutInflater mLayoutInflater;
    private Resources mResources;

    private User mMyself;
    private User mPartner;

    /**
     * Theme color applied to the weekday, day and time labels of each chat row.
     */
    private int mColor;

    public TalkFavoriteAdapter(
            Context context, List<Stream> streams, User myself, User partner, String color) {
        super(context, 0, streams);
        mStreams = streams;
        mMyself = myself;
        mPartner = partner;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = context.getResources();

        // A non-empty color string is parsed by Color.parseColor, for example "#FF8800", while
        // null or empty falls back to the couples_number100 resource. A string Color.parseColor
        // cannot read makes it throw IllegalArgumentException.
        if (color != null && color.length() > 0) {
            mColor = Color.parseColor(color);
        } else {
            mColor = mResources.getColor(R.color.couples_number100);
        }
    }

    public Stream getItem(int position) {
        return mStreams.get(position);
    }

    public int getCount() {
        return mStreams.size();
    }

    public void setStreams(List<Stream> streams) {
        this.mStreams = streams;
        notifyDataSetChanged();
    }

    /**
     * convertView is replaced on each call instead of reused, so every row is inflated fresh. Only
     * CHAT and DATE streams get a new view here.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Stream item = getItem(position);

        switch (item.getStreamType()) {
            case CHAT:
                convertView = makeTalkView(item, position);
                break;
            case DATE:
                convertView = makeDateView(item, position);
                break;
        }

        return convertView;
    }

    private View makeTalkView(Stream item, int position) {
        final TalkMessage talkMessage = item.getTalkMessage();

        View convertView = mLayoutInflater.inflate(R.layout.item_talk_favorite, null, false);

        Drawable drawable;
        // The last row takes the bottom background variant, and both variants are drawn at
        // LINE_ALPHA.
        if (isBottomPosition(position)) {
            drawable = mResources.getDrawable(R.drawable.talk_favorite_bottom_bg);
        } else {
            drawable = mResources.getDrawable(R.drawable.talk_favorite_bg);
        }
        drawable.setAlpha(LINE_ALPHA);
        convertView.setBackgroundDrawable(drawable);

        ImageView imageView = ((ImageView) convertView.findViewById(R.id.item_talk_favorite_user_image));
        String imageUrl;
        // The avatar belongs to whoever sent the message: mMyself when isFromMe is true, otherwise
        // mPartner.
        if (talkMessage.isFromMe()) {
            imageUrl = mMyself.getImageUrl();

        } else {
            imageUrl = mPartner.getImageUrl();
        }
        Glide.with(getContext()).load(imageUrl)
                .centerCrop()
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(imageView);

        TextView talkView = ((TextView) convertView.findViewById(R.id.item_talk_favorite_content));
        TextView weekdayView = ((TextView) convertView.findViewById(R.id.include_history_date_weekday));
        TextView dayView = ((TextView) convertView.findViewById(R.id.include_history_date_day));
        TextView timeView = ((TextView) convertView.findViewById(R.id.item_talk_favorite_time));

        String message = talkMessage.getText();
        // Each token from getSticonSpanTokens carries a character style and a begin/end range
        // within message. Applying them to a SpannableString of the same text renders sticons at
        // the size given by the history_adapter_talk dimension.
        SpannableString parsedMessage = new SpannableString(message);
        List<TalkMessageToken> tokenList = TalkMessageHelper
                .getSticonSpanTokens(getContext(), message,
                        (int) getContext().getResources().getDimension(R.dimen.history_adapter_talk));
        for (TalkMessageToken token : tokenList) {
            parsedMessage.setSpan(token.characterStyle,
                    token.beginIndex, token.endIndex, token.flags);
        }
        talkView.setText(parsedMessage);

        String weekday = DateUtils.getWeekLong(talkMessage.getDisplayAt().getTime());
        weekdayView.setText(weekday);
        weekdayView.setTextColor(mColor);

        // getDate on the display time gives the day of the month, for example 14 for the 14th.
        dayView.setText(String.valueOf(talkMessage.getDisplayAt().getDate()));
        dayView.setTextColor(mColor);

        timeView.setText(DateUtils.getHourMinute(getContext(), talkMessage.getDisplayAt().getTime()));
        timeView.setTextColor(mColor);

        HistoryTalkMessageWithURLThumbView urlThumbView = (HistoryTalkMessageWithURLThumbView) convertView
                .findViewById(R.id.talk_favorite_url_thumb);
        final Link link = talkMessage.getLink();
        // The thumbnail appears only for a non-null link that Link.canDisplayLink accepts.
        // Otherwise it is hidden and its click listener is cleared.
        if (link != null && Link.canDisplayLink(link)) {
            urlThumbView.setVisibility(View.VISIBLE);
            urlThumbView.setLink(link);
            urlThumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen for the link and message is opened only when
                    // Utils.isDoubleClickEvent returns false.
                    if (!Utils.isDoubleClickEvent()) {
                        Intent intent = DateDetailAnotherPageActivity.createIntent(getContext(), link, talkMessage);
                        getContext().startActivity(intent);
                    }
                }
            });
            // Dims the thumbnail to half opacity while it is pressed and restores it on release or
            // cancel. Returning false leaves the event unconsumed, so the click listener still
            // fires.
            urlThumbView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        v.setAlpha((float) 0.5);
                    }
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        v.setAlpha((float) 1.0);
                    }
                    if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                        v.setAlpha((float) 1.0);
                    }
                    return false;
                }
            });
        } else {
            urlThumbView.setVisibility(View.GONE);
            urlThumbView.setOnClickListener(null);
        }
        return convertView;
    }

    private View makeDateView(Stream item, int position) {
        View convertView = mLayoutInflater.inflate(R.layout.item_talk_favorite_date, null, false);

        // The first row's header clears the background of its top line, so no line is drawn above
        // the top of the list.
        if (position == 0) {
            convertView.findViewById(R.id.item_talk_favorite_date_line_top)
                    .setBackgroundResource(0);
        }

        TextView dateTextView = ((TextView) convertView.findViewById(R.id.item_talk_favorite_date_text));
        dateTextView.setText(CalendarHelper.getStringFromDate(item.getDate(),
                mResources.getString(R.string.date_yyyy_m_format))
        );

        return convertView;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * True for the last row; with 5 streams, position 4 gives 4 + 1 == 5.
     */
    private boolean isBottomPosition(int position) {
        return position + 1 == getCount();
    }
}
