/*
 * A link preview that shows a text line and a square image for a Link. It is filled through
 * setLink and hides each part when there is nothing to show for it. The image is loaded
 * asynchronously by Glide.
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

public class NoteWithURLThumbView extends FrameLayout {
    private TextView mUrlThumbText;
    private SquaredImageView mUrlThumbImage;
    private Context mContext;
    private Link mLink;

    public NoteWithURLThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NoteWithURLThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NoteWithURLThumbView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        inflate(getContext(), R.layout.note_url_thumbnail_view, this);
        mContext = context;
        mUrlThumbText = (TextView) findViewById(R.id.url_thumbnail_text);
        mUrlThumbImage = (SquaredImageView) findViewById(R.id.url_thumbnail_image);
        mLink = null;
    }

    public void setLink(Link link) {
        // A null link is ignored, so the view keeps showing whatever link it showed before.
        if (link != null) {
            mLink = link;
            setUrlThumbImage(mLink.getThumbnailImageUrl());
            setUrlThumbText(mLink.getTitle(), mLink.getDescription());
        }
    }

    private void setUrlThumbText(String urlThumbTitle, String urlThumbDescription) {
        if (mUrlThumbText != null) {
            // The text hides only when both parts are empty. A title of "" with a description "x"
            // still shows, formatted by Utils.getUrlThumbText.
            if (TextUtils.isEmpty(urlThumbTitle) && TextUtils.isEmpty(urlThumbDescription)) {
                mUrlThumbText.setVisibility(View.GONE);
            } else {
                mUrlThumbText.setText(Utils.getUrlThumbText(mContext, urlThumbTitle, urlThumbDescription));
                mUrlThumbText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setUrlThumbImage(String urlThumbImageUrl) {
        if (mUrlThumbImage != null) {
            // Only a null URL hides the image. Any other value is handed to Glide, whose error
            // drawable covers URLs that fail to load.
            if (urlThumbImageUrl != null) {
                mUrlThumbImage.setVisibility(View.VISIBLE);
                // The placeholder color fills the square while loading. The error drawable
                // replaces it on failure. centerCrop fills the square without distortion.
                Glide.with(mContext).load(urlThumbImageUrl)
                        .placeholder(R.color.image_placeholder).error(R.drawable.image_placeholder)
                        .centerCrop().into(mUrlThumbImage);
            } else {
                mUrlThumbImage.setVisibility(View.GONE);
            }
        }
    }

}
