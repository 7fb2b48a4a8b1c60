/*
 * A memo editor that pairs an EditText with a link preview card. Pressing Enter while no link is
 * held finds the first web URL in the text. It looks that URL up with Link.findByUrl, falling back
 * to a Link.getLinks request, and shows the result unless its URL is in the deleted list or
 * Link.canDisplayLink rejects it. The close button hides the card, adds the link's URL to the
 * deleted list so later Enter lookups skip it, and clears mLink. mLink is shared by setLink, the
 * Enter lookup and the close button, and the listener hears about focus changes, shown links and
 * closed links.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

/**
 * イベントメモ 編集用リンク貼り付け View
 */
public class EventMemoWithURLThumbEditTextView extends RelativeLayout implements View.OnFocusChangeListener, View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Context from the constructor, used for Glide loads, the scratch TextView in matchUrl and the
     * Link.getLinks request.
     */
    private Context mContext;

    /** イベント編集メモ */
    private EditText mEventBody;

    /** サムネイル領域 */
    private RelativeLayout mThumbLayout;

    /** サムネイル文字 */
    private TextView mUrlThumbText;

    /** サムネイル画像 */
    private SquaredImageView mUrlThumbImage;

    /** サムネイルとじるボタン */
    private PressableImageView mCloseButton;
    /**
     * Optional; every callback site checks it for null first.
     */
    private EventMemoURLThumbTextViewListener mEventMemoURLThumbTextViewListener;

    /**
     * Only its event body is read, once, in setEvent.
     */
    private Event mEvent;
    /**
     * 現在編集しているイベント編集用メモに適用しているリンク情報.
     */
    private Link mLink;

    /**
     * UI上で削除したリンク情報が含まれているリスト
     */
    private List<String> mDeletedLinkUrlList;

    /**
     * Each constructor runs init after the superclass constructor, so the layout is inflated and
     * the child fields are set before any setter can be called.
     */
    public EventMemoWithURLThumbEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EventMemoWithURLThumbEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EventMemoWithURLThumbEditTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Inflates into this view; the findViewById lookups below depend on these ids existing in
        // that layout.
        inflate(context, R.layout.edit_event_memo_url_thumbnail_view, this);
        mContext = context;
        mEventBody = (EditText) findViewById(R.id.edit_text_url_thumbnail);
        Utils.addEmojiOptions(mEventBody);
        mThumbLayout = (RelativeLayout) findViewById(R.id.url_thumbnail_layout);
        mUrlThumbText = (TextView) findViewById(R.id.url_thumbnail_text);
        mUrlThumbImage = (SquaredImageView) findViewById(R.id.url_thumbnail_image);
        mCloseButton = (PressableImageView) findViewById(R.id.url_thumbnail_close_button);
        mEvent = null;
        mLink = null;
        // The close button adds to whichever list is held here, so a list handed to
        // setDeletedLinkUrlList is changed in place.
        mDeletedLinkUrlList = new ArrayList<>();

        // The view itself handles close clicks, memo focus changes and editor actions.
        mCloseButton.setOnClickListener(this);
        mEventBody.setOnFocusChangeListener(this);
        mEventBody.setOnEditorActionListener(this);
    }

    public void setListener(EventMemoURLThumbTextViewListener listener) {
        mEventMemoURLThumbTextViewListener = listener;
    }

    /**
     * A null event is ignored and leaves the current text as it is.
     */
    public void setEvent(Event event) {
        if (event != null) {
            mEvent = event;
            setEditText(mEvent.getEventBody());
        }
    }

    /**
     * A null link does nothing; a link that cannot be displayed hides the card but leaves mLink
     * holding its previous value.
     */
    public void setLink(Link link) {
        if (link != null) {
            if (Link.canDisplayLink(link) == false) {
                mThumbLayout.setVisibility(GONE);
            } else {
                mLink = link;
                setUrlThumbImage(mLink.getThumbnailImageUrl());
                setUrlThumbText(mLink.getTitle(), mLink.getDescription());
                mThumbLayout.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * A null list keeps the current one, so this setter never makes mDeletedLinkUrlList null.
     */
    public void setDeletedLinkUrlList(List<String> list) {
        if (list != null) {
            mDeletedLinkUrlList = list;
        }
    }

    public Link getLink() {
        return mLink;
    }

    public String getEditText() {
        return mEventBody != null ? mEventBody.getText().toString() : null;
    }

    /**
     * A null body clears the field instead of leaving the old text.
     */
    private void setEditText(String body) {
        if (mEventBody != null) {
            if (body != null) {
                mEventBody.setText(body);
            } else {
                mEventBody.setText("");
            }
        }
    }

    private void setUrlThumbText(String title, String description) {
        if (mUrlThumbText != null) {
            // The text line is hidden only when both title and description are null or empty; one
            // non-empty value is enough to show the combined text built by Utils.getUrlThumbText.
            if (TextUtils.isEmpty(title) == true && TextUtils.isEmpty(description) == true) {
                mUrlThumbText.setVisibility(GONE);
            } else {
                mUrlThumbText.setText(Utils.getUrlThumbText(mContext, title, description));
                mUrlThumbText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Only null hides the image; any other string, even an empty one, is handed to Glide, which
     * shows the colour placeholder while loading and the drawable if the load fails.
     */
    private void setUrlThumbImage(String urlThumbImage) {
        if (mUrlThumbImage != null) {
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

    @Override
    public void onClick(View v) {
        // Only the close button id is handled; clicks from other ids do nothing.
        switch (v.getId()) {
            case R.id.url_thumbnail_close_button:
                mThumbLayout.setVisibility(GONE);
                mUrlThumbText.setText("");
                mUrlThumbImage.setImageBitmap(null);
                // The URL is read before mLink is cleared so it can be both recorded as deleted
                // and passed to onLinkClose.
                String deletedUrl = mLink.getUrl();
                mDeletedLinkUrlList.add(deletedUrl);
                mLink = null;
                if(mEventMemoURLThumbTextViewListener != null) {
                    mEventMemoURLThumbTextViewListener.onLinkClose(deletedUrl);
                }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Acts only on a real Enter key event while no link is held, so IME actions with a null
        // event are ignored and no new search starts while a card is shown. Returning false leaves
        // the action unconsumed, so the EditText's own handling still runs.
        if (mLink == null && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            getLinkWithInputText(getEditText());
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only focus changes of the memo field are forwarded.
        switch (v.getId()) {
            case R.id.edit_text_url_thumbnail:
                if (mEventMemoURLThumbTextViewListener != null) {
                    mEventMemoURLThumbTextViewListener.onEditTextFocusChange(v, hasFocus);
                }
                break;
        }
    }

    /**
     * 入力されたテキストをもとにリンク先を取得する
     * @param text 入力テキスト
     */
    private void getLinkWithInputText(String text) {
        // Null text or text without a URL leaves mLink unchanged.
        if (text != null) {
            String url = matchUrl(text);
            if (url != null) {
                // The local lookup comes first; when it returns null, mLink stays null until the
                // request below answers.
                mLink = Link.findByUrl(url);
                if (mLink == null) {
                    // The request answers later through these callbacks; mLink is filled from the
                    // response only in onResponse.
                    Link.getLinks(mContext, url, null,
                            new RequestListener.SuccessListener<List<Link>>() {
                                @Override
                                public void onResponse(List<Link> links) {
                                    // Only the first entry of a non-empty response is used; a null
                                    // or empty response leaves mLink null.
                                    if (links != null && links.isEmpty() == false) {
                                        mLink = links.get(0);
                                        // A rejected link resets mLink to null, so the next Enter
                                        // press searches again.
                                        if (isDeletedLink(mLink) == true
                                                || Link.canDisplayLink(mLink) == false) {
                                            mLink = null;
                                        } else {
                                            setLink(mLink);
                                            if (mEventMemoURLThumbTextViewListener != null) {
                                                mEventMemoURLThumbTextViewListener.onLinkDisplay(mLink);
                                            }
                                        }
                                    }
                                }
                            },
                            new RequestListener.FailureListener() {
                                // On failure mLink stays null and the card is left as it was.
                                @Override
                                public void onErrorResponse(CouplesError error) {
                                    // 何もしない
                                }
                            }
                    );
                } else {
                    // Same deleted and displayability checks as the network path, applied to the
                    // locally found link.
                    if (isDeletedLink(mLink) == true || Link.canDisplayLink(mLink) == false) {
                        mLink = null;
                    } else {
                        setLink(mLink);
                        if (mEventMemoURLThumbTextViewListener != null) {
                            mEventMemoURLThumbTextViewListener.onLinkDisplay(mLink);
                        }
                    }
                }
            }
        }
    }

    /**
     * 入力されたメモからURLの部分のみを切り出す
     * @param text 入力テキスト
     * @return URLの文字列
     */
    private String matchUrl(String text) {
        // Stays null when the text holds no web URL.
        String url = null;
        if (text != null) {
            // A TextView that is never attached, used only so Linkify can mark web URLs in the
            // text.
            TextView textView = new TextView(mContext);
            textView.setText(Utils.preprocessForMatchUrl(text));
            Linkify.addLinks(textView, Linkify.WEB_URLS);
            URLSpan[] urls = textView.getUrls();
            if (urls != null && urls.length > 0) {
                // Only the first span returned by getUrls is used; any further URLs in the text
                // are ignored.
                url = urls[0].getURL();
            }
        }
        return url;
    }

    /**
     * UI上で削除されたリンクかどうか
     * @param link リンク情報
     * @return true...削除済みのリンク
     */
    private boolean isDeletedLink(Link link) {
        // Matches by URL string with List.contains, so a null list or null link counts as not
        // deleted.
        return (mDeletedLinkUrlList != null && link != null && mDeletedLinkUrlList.contains(link.getUrl()));
    }

    public interface EventMemoURLThumbTextViewListener {
        public void onEditTextFocusChange(View v, boolean hasFocus);
        public void onLinkDisplay(Link link);
        /**
         * Receives the URL of the link removed with the close button.
         */
        public void onLinkClose(String linkedUrl);
    }

}
