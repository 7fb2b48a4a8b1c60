/*
 * A link preview card for a talk message, showing the title, description and thumbnail image in
 * separate views. setLink stores the link and fills each view, hiding the ones whose value is
 * null. Unlike the event memo cards, the visibility checks here test only for null, so an empty
 * title or description still leaves its view visible with empty text.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Link;

/**
 * トークメッセージ部にあるリンク貼り付け View
 */
public class HistoryTalkMessageWithURLThumbView extends RelativeLayout {
    /**
     * Context from the constructor, used by Glide in setUrlThumbImage.
     */
    private Context mContext;
    /** タイトル */
    private TextView mUrlThumbTitle;
    /** 簡単な説明 */
    private TextView mUrlThumbDescription;
    /** サムネイル画像 */
    private SquaredImageView mUrlThumbImage;

    /**
     * Held after setLink but not read anywhere else in this view.
     */
    private Link mLink;

    public HistoryTalkMessageWithURLThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public HistoryTalkMessageWithURLThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HistoryTalkMessageWithURLThumbView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // getContext() returns the context given to the super constructor, the same one stored in
        // mContext below.
        inflate(getContext(), R.layout.history_talk_message_url_thumbnail_view, this);
        mContext = context;
        mUrlThumbTitle = (TextView) findViewById(R.id.url_thumbnail_title);
        mUrlThumbDescription = (TextView) findViewById(R.id.url_thumbnail_discription);
        mUrlThumbImage = (SquaredImageView) findViewById(R.id.url_thumbnail_image);
        mLink = null;
    }

    /**
     * A null link is ignored and leaves whatever the views already show.
     */
    public void setLink(Link link) {
        if(link != null) {
            mLink = link;
            setUrlThumbImage(mLink.getThumbnailImageUrl());
            setUrlThumbTitle(mLink.getTitle());
            setUrlThumbDescription(mLink.getDescription());
        }
    }

    private void setUrlThumbTitle(String urlThumbTitle) {
        if (mUrlThumbTitle != null) {
            // Only null hides the title; an empty string is shown as empty text.
            if (urlThumbTitle != null) {
                mUrlThumbTitle.setVisibility(VISIBLE);
                mUrlThumbTitle.setText(urlThumbTitle);
            } else {
                mUrlThumbTitle.setVisibility(GONE);
            }
        }
    }

    private void setUrlThumbDescription(String urlThumbDescription) {
        if (mUrlThumbDescription != null) {
            // Only null hides the description; an empty string is shown as empty text.
            if (urlThumbDescription != null) {
                mUrlThumbDescription.setVisibility(VISIBLE);
                mUrlThumbDescription.setText(urlThumbDescription);
            } else {
                mUrlThumbDescription.setVisibility(GONE);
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
