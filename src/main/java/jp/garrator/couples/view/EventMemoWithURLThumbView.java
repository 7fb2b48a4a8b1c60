/*
 * A read-only link preview card for an event memo. setLink stores a link and fills the image and
 * text the same way as the editable memo view, with no close button and no URL lookup. The two
 * border views are shown or hidden once, during construction, according to the view's tag.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.util.Utils;

/** イベントメモのURLサムネイル View */
public class EventMemoWithURLThumbView extends FrameLayout {
    /**
     * Context from the constructor, used by Glide in setUrlThumbImage.
     */
    private Context mContext;

    /** サムネイル文字 */
    private TextView mUrlThumbText;

    /** サムネイル画像 */
    private SquaredImageView mUrlThumbImage;

    /**
     * イベントのタイプによってサムネイルの境界線の表示を切り替えるために使用
     */
    private enum EventTypeTag {
        SCHEDULE("schedule"),
        ANNIVERSARY("anniversary"),
        ;
        private String mTag;

        private EventTypeTag(String tag) {
            mTag = tag;
        }

        public String getEventTypeTag() {
            return mTag;
        }
    }
    private Link mLink;

    public EventMemoWithURLThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EventMemoWithURLThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EventMemoWithURLThumbView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Inflates into this FrameLayout; the text, image and both border ids must exist in that
        // layout.
        inflate(context, R.layout.event_memo_url_thumbnail_view, this);

        mContext = context;
        mUrlThumbText = (TextView) findViewById(R.id.url_thumbnail_text);
        mUrlThumbImage = (SquaredImageView) findViewById(R.id.url_thumbnail_image);
        View border1 = findViewById(R.id.url_thumbnail_border1);
        View border2 = findViewById(R.id.url_thumbnail_border2);
        mLink = null;

        // The tag is read during construction, so it must come from the XML attributes handled by
        // the super constructor. A view built without a tag leaves both borders as the layout defines them.
        String tag = getTag() != null ? getTag().toString() : null;
        // The string "schedule" shows both borders and "anniversary" hides both; any other tag,
        // such as one differing only in letter case, leaves them as the layout sets them.
        if (EventTypeTag.SCHEDULE.getEventTypeTag().equals(tag)) {
            border1.setVisibility(VISIBLE);
            border2.setVisibility(VISIBLE);
        } else if (EventTypeTag.ANNIVERSARY.getEventTypeTag().equals(tag)) {
            border1.setVisibility(GONE);
            border2.setVisibility(GONE);
        }
    }

    /**
     * A null link is ignored; unlike the editable view there is no canDisplayLink check, and this
     * view's own visibility is never changed here.
     */
    public void setLink(Link link) {
        if (link != null) {
            mLink = link;
            setUrlThumbImage(mLink.getThumbnailImageUrl());
            setUrlThumbText(mLink.getTitle(), mLink.getDescription());
        }
    }

    private void setUrlThumbText(String title, String description) {
        if (mUrlThumbText != null) {
            // The text is hidden only when both title and description are null or empty.
            if (TextUtils.isEmpty(title) == true && TextUtils.isEmpty(description) == true) {
                mUrlThumbText.setVisibility(GONE);
            } else {
                mUrlThumbText.setText(Utils.getUrlThumbText(mContext, title, description));
                mUrlThumbText.setVisibility(VISIBLE);
            }
        }
    }

    private void setUrlThumbImage(String urlThumbImage) {
        if (mUrlThumbImage != null) {
            // Only null hides the image; other strings go to Glide with a colour placeholder while
            // loading and a drawable on failure.
            if (urlThumbImage != null) {
                mUrlThumbImage.setVisibility(VISIBLE);
                Glide.with(mContext)
                        .load(urlThumbImage)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(mUrlThumbImage);
            } else {
                mUrlThumbImage.setVisibility(GONE);
            }
        }
    }
}
