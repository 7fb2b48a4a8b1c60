/*
 * A read-only preview card for a link, showing its thumbnail image and a text built from its title
 * and description. setLink fills both parts; a null link is ignored, so the previous content
 * stays.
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

public class PostWithURLThumbView extends FrameLayout{
    private Context mContext;
    private Link mLink;
    private TextView mUrlThumbText;
    private SquaredImageView mUrlThumbImage;

    public PostWithURLThumbView(Context context) {
        super(context);
        init(context);
    }

    public PostWithURLThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PostWithURLThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        inflate(context, R.layout.post_url_thumbnail_view, this);

        mContext = context;
        mUrlThumbText = (TextView) findViewById(R.id.url_thumbnail_text);
        mUrlThumbImage = (SquaredImageView) findViewById(R.id.url_thumbnail_image);
        mLink = null;
    }

    public void setLink(Link link) {
        if (link != null) {
            mLink = link;
            setUrlThumbImage(mLink.getThumbnailImageUrl());
            setUrlThumbText(mLink.getTitle(), mLink.getDescription());
        }
    }

    private void setUrlThumbText(String title, String description) {
        if (mUrlThumbText != null) {
            // The text view is hidden only when both title and description are empty; otherwise
            // Utils.getUrlThumbText builds the shown text from both.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(description)) {
                mUrlThumbText.setVisibility(View.GONE);
            } else {
                mUrlThumbText.setText(Utils.getUrlThumbText(mContext, title, description));
                mUrlThumbText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setUrlThumbImage(String imageUrl) {
        if (mUrlThumbImage != null) {
            // Only a null URL hides the image; any other value, even an empty string, is passed to
            // Glide, which shows the error drawable if the load fails.
            if (imageUrl != null) {
                mUrlThumbImage.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(imageUrl)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(mUrlThumbImage);
            } else {
                mUrlThumbImage.setVisibility(View.GONE);
            }
        }
    }
}
