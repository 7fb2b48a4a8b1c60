/*
 * A message composer: an EditText in a scroll view, with a link preview card for the first web URL
 * typed. When Enter arrives as an editor action and no link is shown, getLinkWithInputText looks
 * the URL up with Link.findByUrl, or fetches it with Link.getLinks. If the link is displayable and
 * its URL is not in the deleted list, the card is filled and the listener gets onLinkDisplay.
 * Closing the card adds the URL to that list so later lookups skip it. The text-watcher callbacks
 * share fields: beforeTextChanged collects the sticon spans an edit touches, and afterTextChanged
 * removes them, restores pasted sticons and resets that state.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ClipboardHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.SticonSpan;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.ui.talk.TalkHelper;
import jp.garrator.couples.ui.talk.helper.TalkMessageHelper;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

public class PostTalkWithURLThumbView extends RelativeLayout implements View.OnTouchListener,
        View.OnClickListener,
        TextView.OnEditorActionListener,
        TextWatcher {
    /**
     * Callbacks to the hosting screen. Despite its parameter name, onTextChanged receives the
     * whole current text, and it is called from each of the three text-watcher methods, so one
     * edit can produce up to three calls.
     */
    public interface PostTalkWithURLThumbViewListener {
        void onLinkDisplay(Link link);
        void onLinkClose(String urlString);
        void onTouch(View view, MotionEvent motionEvent);
        void onEnter();
        void onTextChanged(String url);
    }

    private Context mContext;
    private EditText mTalkMessageText;
    private ScrollView mScrollView;
    private TalkMessage mTalkMessage;
    private Link mLink;
    /**
     * URLs whose card the user closed. setDeletedLinkUrlList stores the caller's list object
     * itself, so URLs added in onClick are also visible to that caller.
     */
    private List<String> mDeletedLinkUrlList;
    private RelativeLayout mThumbLayout;
    private TextView mUrlThumbTitle;
    private SquaredImageView mUrlThumbImage;
    private PressableImageView mCloseButton;
    private PostTalkWithURLThumbViewListener mPostTalkWithURLThumbViewListener;

    /**
     * Raw text from the last copy or cut, its display form from TalkMessageHelper.getDisplayText
     * and whether it holds a sticon; afterTextChanged uses all three to recognise a paste of that
     * text.
     */
    private String mCopiedRawText;
    private String mCopiedDisplayText;
    private boolean mIsSticonCopied;

    // テキスト変更時に削除するsticonと、その削除範囲の補正用の値
    private final ArrayList<SticonSpan> mSticonsToRemove = new ArrayList<SticonSpan>();
    /**
     * Text captured by beforeTextChanged from the replaced sticon range; once a pasted sticon is
     * restored, it is stripped where it directly follows the raw text.
     */
    private String mTrashText = "";
    /**
     * The first nonzero `after` count seen by beforeTextChanged since the last reset, where 0
     * means not yet recorded; afterTextChanged offsets a single sticon deletion by it and then
     * resets it to 0.
     */
    private int mAddStartIndex = 0;
    /**
     * Pixel text size, truncated to int, read once here and passed to
     * TalkMessageHelper.getSpannableString when rebuilding text with sticon spans.
     */
    private int mTextSize;

    public PostTalkWithURLThumbView(Context context) {
        super(context);
        init(context);
    }

    public PostTalkWithURLThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PostTalkWithURLThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        // All view fields are bound below, so no setter can be used before init has run from a
        // constructor.
        inflate(context, R.layout.post_talk_url_thumbnail_view, this);

        mContext = context;
        mTalkMessageText = (EditText) findViewById(R.id.edit_text_url_thumbnail);
        mTextSize = (int) mTalkMessageText.getTextSize();
        Utils.addEmojiOptions(mTalkMessageText);

        mTalkMessageText.setFocusable(true);
        mTalkMessageText.setFocusableInTouchMode(true);
        mTalkMessageText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter is consumed only when send-by-Enter is enabled; otherwise false is
                // returned so the EditText inserts a newline as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (TalkHelper.getIsChatSendByEnter(context)) {
                        if (mPostTalkWithURLThumbViewListener != null) {
                            mPostTalkWithURLThumbViewListener.onEnter();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // Copy and cut are handled here so the raw text is recorded through setCopiedRawText
        // before it reaches the clipboard. Any other menu item returns false and gets the
        // platform's default handling.
        mTalkMessageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                final int selectionStart = mTalkMessageText.getSelectionStart();
                final int selectionEnd = mTalkMessageText.getSelectionEnd();

                Editable editText = mTalkMessageText.getText();
                // The copied range comes from TalkMessageHelper and may differ from the raw
                // selection, while cut below deletes the original selectionStart..selectionEnd
                // range.
                int insertStart = TalkMessageHelper.getInsertStartIndex(editText, selectionStart);
                int insertEnd = TalkMessageHelper.getInsertEndIndex(editText, selectionEnd);

                final String text = editText.toString().substring(insertStart, insertEnd);

                switch (menuItem.getItemId()) {
                    case android.R.id.copy: {
                        setCopiedRawText(text);
                        ClipboardHelper.copyText(mContext, text);
                        return true;
                    }
                    case android.R.id.cut: {
                        setCopiedRawText(text);
                        ClipboardHelper.copyText(mContext, text);
                        mTalkMessageText.getText().delete(selectionStart, selectionEnd);
                        return true;
                    }
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        mScrollView = (ScrollView) findViewById(R.id.talk_edit_scroll);
        mThumbLayout = (RelativeLayout) findViewById(R.id.url_thumbnail_layout);
        mUrlThumbTitle = (TextView) findViewById(R.id.utl_thumbnail_title);
        mUrlThumbImage = (SquaredImageView) findViewById(R.id.url_thumbnail_image);
        mCloseButton = (PressableImageView) findViewById(R.id.url_thumbnail_close_button);
        mTalkMessage = null;
        mLink = null;
        // Starts empty and can be replaced through setDeletedLinkUrlList.
        mDeletedLinkUrlList = new ArrayList<>();

        mCloseButton.setOnClickListener(this);

        mTalkMessageText.setOnTouchListener(this);
        mTalkMessageText.setOnEditorActionListener(this);
        // This view is registered as the TextWatcher last, after every field the watcher methods
        // read has been set.
        mTalkMessageText.addTextChangedListener(this);
    }

    public void setListener(PostTalkWithURLThumbViewListener postTalkWithURLThumbViewListener) {
        this.mPostTalkWithURLThumbViewListener = postTalkWithURLThumbViewListener;
    }

    public void setTalkMessage(TalkMessage message) {
        // A null message is ignored, so the previous message and text stay in place.
        if (message != null) {
            mTalkMessage = message;
            setEditText(mTalkMessage.getText());
        }
    }

    public void setLink(Link link) {
        // A null link is ignored. A link that fails canTalkDisplayLink hides the card but leaves
        // mLink unchanged. The deleted-URL list is not checked here; getLinkWithInputText checks
        // it.
        if (link != null) {
            if (!Link.canTalkDisplayLink(link)) {
                mThumbLayout.setVisibility(View.GONE);
            } else {
                mLink = link;
                setUrlThumbImage(mLink.getThumbnailImageUrl());
                setUrlThumbTitle(mLink.getTitle());
                mThumbLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setDeletedLinkUrlList(List<String> deletedLinkUrlList) {
        if (deletedLinkUrlList != null) {
            mDeletedLinkUrlList = deletedLinkUrlList;
        }
    }

    public void setCopiedRawText(String rawText) {
        mCopiedRawText = rawText;
        Pair<String, Boolean> displayTextAndIsSticon = TalkMessageHelper.getDisplayText(rawText);
        mCopiedDisplayText = displayTextAndIsSticon.first;
        mIsSticonCopied = displayTextAndIsSticon.second;
    }

    public Link getLink() {
        return mLink;
    }

    public Editable getEditText() {
        return mTalkMessageText != null ? mTalkMessageText.getText() : null;
    }

    /**
     * Inserts text at the cursor by clearing the field and appending three pieces: the text before
     * the insert point, the new text, then the rest. Each step fires the text watcher. Example:
     * "abc" with insert point 1 and text "XY" gives "aXYbc", and the cursor moves to 3.
     */
    public void appendEditText(CharSequence text) {
        int selectionStart = mTalkMessageText.getSelectionStart();
        Editable currentText = mTalkMessageText.getText();

        int insertEnd = TalkMessageHelper.getInsertEndIndex(currentText, selectionStart);

        mTalkMessageText.setText("");
        mTalkMessageText.append(currentText.subSequence(0, insertEnd));
        mTalkMessageText.append(text);
        mTalkMessageText.append(currentText.subSequence(insertEnd, currentText.length()));

        mTalkMessageText.setSelection(text.length() + insertEnd);
    }

    public void clearComposingEditText() {
        // Clears the text and the card but keeps the deleted-URL list, so links the user dismissed
        // stay suppressed.
        mTalkMessageText.clearComposingText();
        mTalkMessageText.setText("");
        mThumbLayout.setVisibility(View.GONE);
        mUrlThumbTitle.setText("");
        mUrlThumbImage.setImageBitmap(null);
        mLink = null;
    }

    public void setEditText(String message) {
        if (mTalkMessageText != null) {
            // A null message is shown as empty text.
            if (message != null) {
                mTalkMessageText.setText(message);
            } else {
                mTalkMessageText.setText("");
            }
        }
    }

    private void setUrlThumbTitle(String title) {
        if (mUrlThumbTitle != null) {
            // Only null hides the title; an empty string is still shown.
            if (title != null) {
                mUrlThumbTitle.setVisibility(View.VISIBLE);
                mUrlThumbTitle.setText(title);
            } else {
                mUrlThumbTitle.setVisibility(View.GONE);
            }
        }
    }

    private void setUrlThumbImage(String imageUrl) {
        if (mUrlThumbImage != null) {
            // Glide loads the image asynchronously: a placeholder colour is shown while it loads,
            // an error drawable if loading fails, and the image is centre-cropped into the square
            // view.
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

    /* View.onTouchListener */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The event is forwarded and false is returned, so the EditText still handles the touch
        // itself (focus, cursor placement).
        if (mPostTalkWithURLThumbViewListener != null) {
            mPostTalkWithURLThumbViewListener.onTouch(view, motionEvent);
        }
        return false;
    }

    /* View.onClickListener */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.url_thumbnail_close_button:
                mThumbLayout.setVisibility(View.GONE);
                mUrlThumbTitle.setText("");
                mUrlThumbImage.setImageBitmap(null);

                // The URL is read and recorded before mLink is cleared, so later lookups skip this
                // link and the listener learns which URL was dismissed.
                String deletedUrl = mLink.getUrl();
                mDeletedLinkUrlList.add(deletedUrl);
                mLink = null;

                if (mPostTalkWithURLThumbViewListener != null) {
                    mPostTalkWithURLThumbViewListener.onLinkClose(deletedUrl);
                }
                break;
        }
    }

    /* TextView.OnEditorActionListener */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Runs only while no link is set and only for a real Enter key event; IME action buttons
        // that pass a null keyEvent do not trigger a lookup. Returning false keeps default editor
        // handling.
        if (mLink == null) {
            if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                getLinkWithInputText(getEditText().toString());
            }
        }
        return false;
    }

    /**
     * When characters are replaced (count > 0), every sticon span overlapping the range is queued
     * for removal; spans that only touch its edges are excluded. While mTrashText is empty, the
     * overlapping spans also define a range of the old text to keep as trash. Example: span 5..10
     * and deletion of 7..8 give selectStart 6 and selectEnd 10, so mTrashText = s[6,10). With no
     * overlap, both stay 0 and mTrashText becomes empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if( mAddStartIndex == 0 ){
            mAddStartIndex = after;
        }

        if (count > 0) {
            int end = start + count;
            Editable message = mTalkMessageText.getEditableText();

            SticonSpan[] list = message.getSpans(start, end, SticonSpan.class);

            int selectStart = 0;
            int selectEnd = 0;

            for (SticonSpan span : list) {
                int spanStart = message.getSpanStart(span);
                int spanEnd = message.getSpanEnd(span);

                if (spanStart < end && spanEnd > start) {
                    mSticonsToRemove.add(span);

                    if (TextUtils.isEmpty(mTrashText)) {
                        if (spanStart > selectStart) {
                            selectStart = spanStart + 1;
                        }

                        if (spanEnd > selectEnd) {
                            selectEnd = spanEnd;
                        }
                    }
                }
            }

            mTrashText = s.subSequence(selectStart, selectEnd).toString();
        }

        // The listener receives the text before the change.
        if (mPostTalkWithURLThumbViewListener != null) {
            mPostTalkWithURLThumbViewListener.onTextChanged(s.toString());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mPostTalkWithURLThumbViewListener != null) {
            mPostTalkWithURLThumbViewListener.onTextChanged(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Recognises a paste of a copied sticon when the copied display text appears in the field.
        // The display form is swapped back to raw text, trailing trash text is dropped, and the
        // text is rebuilt with spans. The cursor keeps its distance from the end: length 20 and
        // cursor 15 give cursorFromEnd 5, so after rebuilding to length 18 the cursor goes to 13.
        Editable message = mTalkMessageText.getEditableText();
        String currentMessage = message.toString();
        boolean isAddStartIndex = false;

        // sticonを含むテキストが貼り付けられた場合は、表示用テキストを元のテキストに戻してspanを付け直す
        if (mIsSticonCopied && currentMessage.contains(mCopiedDisplayText)) {
            int cursorFromEnd = message.length() - mTalkMessageText.getSelectionEnd();
            currentMessage = currentMessage.replace(mCopiedDisplayText, mCopiedRawText);
            currentMessage = currentMessage.replace(mCopiedRawText + mTrashText, mCopiedRawText);
            // Calling setText here re-enters this view's text-watcher callbacks before the removal
            // loop below runs.
            mTalkMessageText.setText(TalkMessageHelper.getSpannableString(getContext(), currentMessage, mTextSize));
            mTalkMessageText.setSelection(Math.max(0, mTalkMessageText.length() - cursorFromEnd));
        } else if( mSticonsToRemove.size() == 1 ){
            isAddStartIndex = true;
        }

        for (SticonSpan span : mSticonsToRemove) {
            int start = message.getSpanStart(span);
            int end = message.getSpanEnd(span);

            message.removeSpan(span);

            // A zero-length span only has the span removed. This also covers a span no longer in
            // the text, where getSpanStart and getSpanEnd both return -1.
            if (start != end) {
                if( isAddStartIndex ){
                    message.delete(start + mAddStartIndex, end);
                }else {
                    message.delete(start, end);
                }
            }
        }

        // The per-edit state is reset so the next edit starts fresh; a zero mAddStartIndex lets
        // the next beforeTextChanged record again.
        mSticonsToRemove.clear();
        mTrashText = "";
        mAddStartIndex = 0;

        if (mPostTalkWithURLThumbViewListener != null) {
            mPostTalkWithURLThumbViewListener.onTextChanged(s.toString());
        }
    }


    /* private methods */
    private void getLinkWithInputText(String message) {
        // Only the first URL found is used. A cached link is applied at once; otherwise the
        // network result is applied in the callback. On failure nothing changes and mLink stays
        // null, so the next Enter tries again.
        if (message != null) {
            String urlString = matchUrl(message);
            if (urlString != null) {
                mLink = Link.findByUrl(urlString);
                if (mLink == null) {
                    Link.getLinks(mContext, urlString, null, new RequestListener.SuccessListener<List<Link>>() {
                        @Override
                        public void onResponse(List<Link> response) {
                            if (response != null && !response.isEmpty()) {
                                // Only the first returned link is considered. A deleted or
                                // non-displayable one sets mLink back to null, so a later Enter
                                // can look up again.
                                mLink = response.get(0);
                                if (!isDeletedLink(mLink) && Link.canTalkDisplayLink(mLink)) {
                                    setLink(mLink);
                                    scrollFull();
                                    if (mPostTalkWithURLThumbViewListener != null) {
                                        mPostTalkWithURLThumbViewListener.onLinkDisplay(mLink);
                                    }
                                } else {
                                    mLink = null;
                                }
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) { }
                    });
                } else {
                    if (!isDeletedLink(mLink) && Link.canTalkDisplayLink(mLink)) {
                        setLink(mLink);
                        scrollFull();
                        if (mPostTalkWithURLThumbViewListener != null) {
                            mPostTalkWithURLThumbViewListener.onLinkDisplay(mLink);
                        }
                    } else {
                        mLink = null;
                    }
                }
            }
        }
    }

    private String matchUrl(String message) {
        String urlString = null;
        if (message != null) {
            // A throwaway TextView is used only to run Linkify web-URL detection on the
            // preprocessed text; the first URL span returned is taken, or null if there is none.
            TextView tv = new TextView(mContext);
            tv.setText(Utils.preprocessForMatchUrl(message));

            Linkify.addLinks(tv, Linkify.WEB_URLS);
            URLSpan[] urls = tv.getUrls();

            if (urls != null && urls.length > 0) {
                urlString = urls[0].getURL();
            }
        }
        return urlString;
    }

    private boolean isDeletedLink(Link link) {
        // Returns false when either the list or the link is null, so the link is then treated as
        // not deleted.
        return (mDeletedLinkUrlList != null)
                && (link != null)
                && (mDeletedLinkUrlList.contains(link.getUrl()));
    }

    private void scrollFull() {
        if (mScrollView != null) {
            // Posted so the scroll happens after the newly shown card has been laid out; scrolling
            // right away would stop short of it.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    public int getEditTextSize() {
        return (int) mTalkMessageText.getTextSize();
    }

    /**
     * 編集中トークメッセージとしてテキストを送信するか/Stickerを送信するか
     */
    public boolean isSendSticonAsSticker() {
        // True only when the field holds exactly one sticon span and the whole text equals that
        // span's template string. Any extra character, even a space, makes the message go as text.
        SticonSpan[] templateTokens = getEditText()
                .getSpans(0, mTalkMessageText.getText().length(), SticonSpan.class);
        return templateTokens.length == 1
                && templateTokens[0].getTemplateString().equals(getEditText().toString());
    }
}
