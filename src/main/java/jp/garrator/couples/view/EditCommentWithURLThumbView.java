/*
 * Comment editor that shows a preview card for the first web URL typed into it. Pressing Enter
 * with no preview shown extracts a URL with Linkify. It then uses a Link found locally or fetches
 * one through Link.getLinks, and shows it through setLink unless the URL was dismissed earlier or
 * Link.canDisplayLink rejects it. The close button hides the card and adds its URL to
 * mDeletedLinkUrlList, which keeps that URL from being previewed again. mLink holds the shown link
 * for the caller to read back, and the listener hears of displays, closes, focus gains and text
 * changes.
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

/**
 * url thumbnail付きのコメント作成画面
 */
public class EditCommentWithURLThumbView
        extends RelativeLayout
        implements View.OnFocusChangeListener,
        View.OnClickListener,
        TextView.OnEditorActionListener,
        TextWatcher {

    /**
     * Kept for Glide, for the scratch TextView in matchUrl and for Utils.getUrlThumbText.
     */
    private Context mContext;

    // ViewGroups and Views
    private EditText mCommentBody;
    private ScrollView mScrollView;
    private RelativeLayout mThumbLayout;
    private SquaredImageView mUrlThumbImage;
    private TextView mUrlThumbText;
    private PressableImageView mCloseButton;

    private Comment mComment;
    private Link mLink;
    private EditCommentWithURLThumbViewListener mEditCommentWithURLThumbViewListener;

    /**
     * URLs the user dismissed; isDeletedLink checks this list before any preview is shown.
     */
    private List<String> mDeletedLinkUrlList;

    public EditCommentWithURLThumbView(Context context) {
        super(context);
        init(context);
    }

    public EditCommentWithURLThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EditCommentWithURLThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating into this must come first, because every findViewById below looks up children
        // of the inflated layout.
        inflate(context, R.layout.edit_comment_url_thumbnail_view, this);

        mContext = context;

        mCommentBody = (EditText) findViewById(R.id.edit_text_url_thumbnail);
        mScrollView = (ScrollView) findViewById(R.id.comment_edit_scroll);
        mThumbLayout = (RelativeLayout) findViewById(R.id.url_thumbnail_layout);
        mUrlThumbText = (TextView) findViewById(R.id.url_thumbnail_text);
        mUrlThumbImage = (SquaredImageView) findViewById(R.id.url_thumbnail_image);
        mCloseButton = (PressableImageView) findViewById(R.id.url_thumbnail_close_button);

        mComment = null;
        mLink = null;
        mDeletedLinkUrlList = new ArrayList<String>();

        // Listeners
        mCloseButton.setOnClickListener(this);
        mCommentBody.setOnFocusChangeListener(this);
        mCommentBody.setOnEditorActionListener(this);
        mCommentBody.addTextChangedListener(this);
    }

    public void setListener(EditCommentWithURLThumbViewListener editCommentWithURLThumbViewListener) {
        mEditCommentWithURLThumbViewListener = editCommentWithURLThumbViewListener;
    }

    /**
     * A null comment is ignored and the current text stays; a comment with a null body clears the
     * box through setEditText.
     */
    public void setComment(Comment comment) {
        if (comment != null) {
            mComment = comment;
            setEditText(mComment.getBody());
        }
    }

    /**
     * A link that cannot be displayed hides the card but leaves mLink as it was; only a
     * displayable link is stored and drawn.
     */
    public void setLink(Link link) {
        if (link != null) {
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
     * The given list object is kept and later added to, so closing a preview also changes the
     * caller's list; null keeps the current list.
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
     * Resets the text, the card and mLink but not mDeletedLinkUrlList, so dismissed URLs stay
     * blocked; setText fires the TextWatcher, so the listener receives the empty text.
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

    private void setUrlThumbText(String urlThumbTitle, String urlThumbDescription) {
        if (mUrlThumbText != null) {
            // The text row is hidden only when title and description are both empty; otherwise
            // Utils.getUrlThumbText builds its text from them.
            if (TextUtils.isEmpty(urlThumbTitle) && TextUtils.isEmpty(urlThumbDescription)) {
                mUrlThumbText.setVisibility(GONE);
            } else {
                mUrlThumbText.setText(Utils.getUrlThumbText(mContext, urlThumbTitle, urlThumbDescription));
                mUrlThumbText.setVisibility(VISIBLE);
            }
        }
    }

    private void setUrlThumbImage(String urlThumbImageUrl) {
        if (mUrlThumbImage != null) {
            if (urlThumbImageUrl != null) {
                mUrlThumbImage.setVisibility(VISIBLE);
                // Glide shows the placeholder colour while loading and the placeholder drawable on
                // failure, center-cropped into the square view.
                Glide.with(mContext)
                        .load(urlThumbImageUrl)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(mUrlThumbImage);
            } else {
                mUrlThumbImage.setVisibility(GONE);
            }
        }
    }

    //
    // Event Handlers
    //
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.url_thumbnail_close_button:
                mThumbLayout.setVisibility(View.GONE);
                mUrlThumbText.setText("");
                mUrlThumbImage.setImageBitmap(null);

                // The URL is read before mLink is cleared, so it can be recorded as dismissed and
                // passed to onLinkClose.
                String deletedUrl = mLink.getUrl();
                mDeletedLinkUrlList.add(deletedUrl);
                mLink = null;

                if (mEditCommentWithURLThumbViewListener != null) {
                    mEditCommentWithURLThumbViewListener.onLinkClose(deletedUrl);
                }
                break;

            default: break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter key is pressed at composing event (not comment post event)
        if (mLink == null
                && event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Runs only for Enter key events while no preview is shown, so at most one link is
            // previewed at a time.
            getLinkWithInputText(getEditText());
        }
        // Returning false does not consume the action, so the EditText still handles the key
        // itself.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        switch (view.getId()) {
            case R.id.edit_text_url_thumbnail:
                // Only gaining focus is reported; losing focus is ignored.
                if (focus) {
                    if (mEditCommentWithURLThumbViewListener != null) {
                        mEditCommentWithURLThumbViewListener.onEditTextFocusChange(view, focus);
                    }
                }
                break;

            default: break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // All three TextWatcher callbacks forward to the same listener method, so each edit
        // reaches it up to three times, the first time with the text as it was before the change.
        if (mEditCommentWithURLThumbViewListener != null) {
            mEditCommentWithURLThumbViewListener.onTextChanged(s.toString());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mEditCommentWithURLThumbViewListener != null) {
            mEditCommentWithURLThumbViewListener.onTextChanged(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mEditCommentWithURLThumbViewListener != null) {
            mEditCommentWithURLThumbViewListener.onTextChanged(s.toString());
        }
    }

    //
    // Private Functions
    //
    private void getLinkWithInputText(String inputText) {
        if (inputText != null) {
            // Text without a recognised URL does nothing.
            String url = matchUrl(inputText);
            if (url != null) {
                // A Link found locally for the URL is used at once; otherwise one is requested and
                // handled in the callback.
                Link link = Link.findByUrl(url);
                if (link == null) {
                    Link.getLinks(mContext,
                            url,
                            null,
                            new RequestListener.SuccessListener<List<Link>>() {
                                @Override
                                public void onResponse(List<Link> links) {
                                    // An empty or null result leaves mLink and the card unchanged.
                                    if (links != null && !links.isEmpty()) {
                                        // Only the first returned link is considered; mLink is set
                                        // first and set back to null if the URL was dismissed or
                                        // cannot be displayed.
                                        mLink = links.get(0);
                                        if (!isDeletedLink(mLink) && Link.canDisplayLink(mLink)) {
                                            setLink(mLink);
                                            // Scrolls after the card is made visible, so the view
                                            // ends at the preview.
                                            scrollFull();
                                            if (mEditCommentWithURLThumbViewListener != null) {
                                                mEditCommentWithURLThumbViewListener.onLinkDisplay(mLink);
                                            }
                                        } else {
                                            mLink = null;
                                        }
                                    }
                                }
                            },
                            new RequestListener.FailureListener() {
                                @Override
                                public void onErrorResponse(CouplesError error) {
                                    // FIXME: エラーハンドリング
                                }
                            });
                } else if (!isDeletedLink(link) && Link.canDisplayLink(link)) {
                    mLink = link;
                    setLink(mLink);
                    scrollFull();
                    if (mEditCommentWithURLThumbViewListener != null) {
                        mEditCommentWithURLThumbViewListener.onLinkDisplay(mLink);
                    }
                } else {
                    // A dismissed or undisplayable local link leaves mLink null, so a later Enter
                    // looks up again.
                    mLink = null;
                }
            }
        }
    }

    private String matchUrl(String inputText) {
        TextView calculateNewLineTextView;
        String matchedUrl = null;

        if (inputText != null) {
            // A throwaway TextView lets Linkify mark the web URLs in the preprocessed text; the
            // first span that getUrls reports is returned.
            calculateNewLineTextView = new TextView(mContext);
            calculateNewLineTextView.setText(Utils.preprocessForMatchUrl(inputText));
            Linkify.addLinks(calculateNewLineTextView, Linkify.WEB_URLS);

            URLSpan[] links = calculateNewLineTextView.getUrls();
            if (links != null && links.length > 0) {
                matchedUrl = links[0].getURL();
            }
        }

        return matchedUrl;
    }

    private boolean isDeletedLink(Link link) {
        // False for a null link or a null list; otherwise true when the link's URL was dismissed.
        return mDeletedLinkUrlList != null && link != null && mDeletedLinkUrlList.contains(link.getUrl());
    }

    /**
     * Callbacks for the host: a preview shown, the edit box gaining focus, a preview closed with
     * its URL, and text changes.
     */
    public interface EditCommentWithURLThumbViewListener {
        public void onLinkDisplay(Link link);
        public void onEditTextFocusChange(View view, boolean focus);
        public void onLinkClose(String url);
        public void onTextChanged(String afterTextChangedText);
    }

    private void scrollFull() {
        if (mScrollView != null) {
            // Posting runs the scroll later on the UI thread instead of inside the current call,
            // which lets the newly shown card be laid out first.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }
}
