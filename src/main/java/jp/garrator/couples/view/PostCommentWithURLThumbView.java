/*
 * A comment editor that turns a URL typed into its EditText into a link preview below the text.
 * Pressing Enter while no preview is held extracts the first web URL with Linkify. It resolves
 * that URL to a Link, first by Link.findByUrl and otherwise by Link.getLinks, then shows it if it
 * is displayable and not dismissed, scrolls to the bottom and notifies the listener. The close
 * button hides the preview, records its URL in the dismissed list so that Enter will not bring it
 * back, and clears mLink so detection runs again. mLink and mDeletedLinkUrlList are the state
 * shared by these paths.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

public class PostCommentWithURLThumbView extends RelativeLayout implements View.OnFocusChangeListener,
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Callbacks to the host. onTextChanged fires from all three TextWatcher methods, so one edit
     * delivers it three times: first with the old text, then twice with the new text.
     */
    public interface PostCommentWithURLThumbViewListener {
        void onEditTextFocusChange(View v, boolean hasFocus);
        void onTextChanged(String newText);
        void onLinkDisplay(Link link);
        void onLinkClose(String linkUrl);
    }

    private ScrollView mScrollView;
    private RelativeLayout mThumbLayout;
    private TextView mUrlThumbText;
    private SquaredImageView mUrlThumbImage;
    private PressableImageView mCloseButton;
    private EditText mCommentBody;
    private Context mContext;
    private PostCommentWithURLThumbViewListener mPostCommentWithURLThumbViewListener;

    private Comment mComment;
    /**
     * The link currently previewed, or null. While it is null, Enter triggers URL detection; once
     * set, detection stops until close or clearComposingEditText.
     */
    private Link mLink;
    /**
     * URLs the user closed. Links whose URL is in this list are never shown again by
     * getLinkWithInputText.
     */
    private List<String> mDeletedLinkUrlList;

    public PostCommentWithURLThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PostCommentWithURLThumbView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public PostCommentWithURLThumbView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.post_comment_url_thumbnail_view, this);
        mContext = context;
        mCommentBody = (EditText) findViewById(R.id.edit_text_url_thumbnail);
        mScrollView = (ScrollView) findViewById(R.id.comment_edit_scroll);
        mThumbLayout = (RelativeLayout) findViewById(R.id.url_thumbnail_layout);
        mUrlThumbText = (TextView) findViewById(R.id.url_thumbnail_text);
        mUrlThumbImage = (SquaredImageView) findViewById(R.id.url_thumbnail_image);
        mCloseButton = (PressableImageView) findViewById(R.id.url_thumbnail_close_button);
        mComment = null;
        mLink = null;
        // An empty default list lets onClick and isDeletedLink work before setDeletedLinkUrlList
        // is ever called.
        mDeletedLinkUrlList = new ArrayList<String>();
        // This view serves as the close-button click handler, the focus listener, the
        // editor-action listener and the text watcher of the EditText.
        mCloseButton.setOnClickListener(this);
        mCommentBody.setOnFocusChangeListener(this);
        mCommentBody.setOnEditorActionListener(this);
        mCommentBody.addTextChangedListener(this);
    }

    public void setListener(PostCommentWithURLThumbViewListener postCommentWithURLThumbViewListener) {
        mPostCommentWithURLThumbViewListener = postCommentWithURLThumbViewListener;
    }

    /**
     * A null comment is ignored. A comment whose body is null clears the editor through
     * setEditText.
     */
    public void setComment(Comment comment) {
        if (comment != null) {
            mComment = comment;
            setEditText(mComment.getBody());
        }
    }

    public void setLink(Link link) {
        if (link != null) {
            // An undisplayable link only hides the preview area. mLink keeps its previous value in
            // that case.
            if (!Link.canDisplayLink(link)) {
                mThumbLayout.setVisibility(View.GONE);
            } else {
                mLink = link;
                setUrlThumbImage(mLink.getThumbnailImageUrl());
                setUrlThumbText(mLink.getTitle(), mLink.getDescription());
                mThumbLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The given list is stored as is, not copied, so URLs added on close go into the caller's
     * list. Passing null keeps the current list.
     */
    public void setDeletedLinkUrlList(List<String> deletedLinkUrlList) {
        if (deletedLinkUrlList != null) {
            mDeletedLinkUrlList = deletedLinkUrlList;
        }
    }

    public Link getLink() {
        return mLink;
    }

    public String getEditText() {
        return mCommentBody != null ? mCommentBody.getText().toString() : null;
    }

    /**
     * Resets the text and the preview and re-enables Enter detection. The dismissed-URL list is
     * kept, so closed URLs stay suppressed. setText("") also fires the text watcher callbacks.
     */
    public void clearComposingEditText() {
        mCommentBody.clearComposingText();
        mCommentBody.setText("");
        mThumbLayout.setVisibility(View.GONE);
        mUrlThumbText.setText("");
        mUrlThumbImage.setImageBitmap(null);
        mLink = null;
    }

    private void setEditText(String editText) {
        if (mCommentBody != null) {
            if (editText != null) {
                mCommentBody.setText(editText);
            } else {
                mCommentBody.setText("");
            }
        }
    }

    private void setUrlThumbText(final String urlThumbTitle, final String urlThumbDescription) {
        if (mUrlThumbText != null) {
            if (TextUtils.isEmpty(urlThumbTitle) && TextUtils.isEmpty(urlThumbDescription)) {
                mUrlThumbText.setVisibility(View.GONE);
            } else {
                mUrlThumbText.setText(Utils.getUrlThumbText(mContext, urlThumbTitle, urlThumbDescription));
                mUrlThumbText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setUrlThumbImage(final String urlThumbImageUrl) {
        if (mUrlThumbImage != null){
            if (urlThumbImageUrl != null) {
                mUrlThumbImage.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(urlThumbImageUrl)
                        .placeholder(R.color.image_placeholder).error(R.drawable.image_placeholder)
                        .centerCrop().into(mUrlThumbImage);
            } else {
                mUrlThumbImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the close button is handled. Other ids fall through to the default case and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.url_thumbnail_close_button:
                mThumbLayout.setVisibility(View.GONE);
                mUrlThumbText.setText("");
                mUrlThumbImage.setImageBitmap(null);
                // The URL is read before mLink is cleared, then recorded. A later Enter that finds
                // the same URL is then rejected by isDeletedLink.
                String deletedUrl = mLink.getUrl();
                mDeletedLinkUrlList.add(deletedUrl);
                mLink = null;
                if (mPostCommentWithURLThumbViewListener != null) {
                    mPostCommentWithURLThumbViewListener.onLinkClose(deletedUrl);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Detection runs only when no preview is held and the call carries a real ENTER key event.
        // IME actions delivered with a null event are skipped.
        if (mLink == null && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            getLinkWithInputText(getEditText());
        }
        // Returning false leaves the key unconsumed, so the EditText still handles Enter itself.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edit_text_url_thumbnail:
                // Only focus gains on the editor are forwarded. Losing focus is not reported.
                if (hasFocus && mPostCommentWithURLThumbViewListener != null) {
                    mPostCommentWithURLThumbViewListener.onEditTextFocusChange(v, hasFocus);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Here s still holds the text from before the change.
        if (mPostCommentWithURLThumbViewListener != null) {
            mPostCommentWithURLThumbViewListener.onTextChanged(s.toString());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mPostCommentWithURLThumbViewListener != null) {
            mPostCommentWithURLThumbViewListener.onTextChanged(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mPostCommentWithURLThumbViewListener != null) {
            mPostCommentWithURLThumbViewListener.onTextChanged(s.toString());
        }
    }

    /**
     * The first URL in the text decides the preview; later URLs in the same text are never looked
     * up. A text with no URL changes nothing.
     */
    private void getLinkWithInputText(String inputText) {
        if (inputText != null) {
            String url = matchUrl(inputText);
            if (url != null) {
                // A local match is used immediately without any network call.
                mLink = Link.findByUrl(url);
                if (mLink == null) {
                    // Only the first Link in the response is used. An empty or null response
                    // leaves mLink unchanged.
                    Link.getLinks(mContext, url, null, new RequestListener.SuccessListener<List<Link>>() {
                                @Override
                                public void onResponse(List<Link> response) {
                                    if (response != null && !response.isEmpty()) {
                                        mLink = response.get(0);
                                        // This applies the same acceptance rule as the local
                                        // branch. A link must both not be dismissed and pass
                                        // Link.canDisplayLink before setLink shows it.
                                        if (!isDeletedLink(mLink) && Link.canDisplayLink(mLink)) {
                                            setLink(mLink);
                                            scrollFull();
                                            if (mPostCommentWithURLThumbViewListener != null) {
                                                mPostCommentWithURLThumbViewListener.onLinkDisplay(mLink);
                                            }
                                        } else {
                                            // A rejected link is dropped, so mLink stays null and
                                            // a later Enter tries again.
                                            mLink = null;
                                        }
                                    }
                                }
                            },
                            new RequestListener.FailureListener() {
                                @Override
                                public void onErrorResponse(CouplesError e) {
                                    // Failures are ignored; no thumbnail is shown.
                                }
                            });
                } else {
                    if (!isDeletedLink(mLink) && Link.canDisplayLink(mLink)) {
                        setLink(mLink);
                        scrollFull();
                        if (mPostCommentWithURLThumbViewListener != null) {
                            mPostCommentWithURLThumbViewListener.onLinkDisplay(mLink);
                        }
                    } else {
                        // A rejected local link is likewise cleared so that detection stays
                        // active.
                        mLink = null;
                    }
                }
            }
        }
    }

    private String matchUrl(String inputText) {
        String url = null;
        if (inputText != null) {
            TextView tempTextView = new TextView(mContext);
            tempTextView.setText(Utils.preprocessForMatchUrl(inputText));
            Linkify.addLinks(tempTextView, Linkify.WEB_URLS);
            URLSpan[] urls = tempTextView.getUrls();
            if (urls != null && urls.length > 0) {
                url = urls[0].getURL();
            }
        }
        return url;
    }

    private boolean isDeletedLink(Link link) {
        // The match is by exact string equality between the link's URL and the stored entries.
        return mDeletedLinkUrlList != null && link != null && mDeletedLinkUrlList.contains(link.getUrl());
    }

    private void scrollFull() {
        if (mScrollView != null) {
            // Posting defers the scroll until the preview made visible by setLink has been laid
            // out. Without the post, the scroll range would not yet include the preview.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }
}
