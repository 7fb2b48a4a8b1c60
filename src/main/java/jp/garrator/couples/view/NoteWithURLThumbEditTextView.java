/*
 * Note editor that pairs a body EditText with a link preview card. When the user presses Enter and
 * no link is attached, the first web URL found in the body is looked up with Link.findByUrl and,
 * if not found, requested with Link.getLinks. The link is shown only if its URL is not in the
 * deleted list and Link.canDisplayLink accepts it. The close button hides the card, adds the URL
 * to the deleted list and clears mLink, so the same URL is not attached again on a later Enter.
 * mLink and mDeletedLinkUrlList are the shared state, and an optional listener set through
 * setListener gets focus, display and close events.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

/**
 * NoteEdit用のURLテキストビュー
 */
public class NoteWithURLThumbEditTextView extends RelativeLayout
        implements View.OnFocusChangeListener, View.OnClickListener, TextView.OnEditorActionListener {

    // コンテキスト
    private Context mContext;

    // URLサムネイルのLayout
    private RelativeLayout mThumbLayout;

    // 入力するノート本文のEditText
    private EditText mNoteBody;

    // ノート編集のスクロールするLayout
    private ScrollView mScrollView;

    // URLテキストを表すビュー
    private TextView mUrlThumbText;
    // URLの画像を表すビュー
    private SquaredImageView mUrlThumbImage;
    // URLを閉じるボタンを表す画像
    private PressableImageView mCloseButton;

    // 現在入力されているURL
    private Link mLink;

    // 削除したURLリスト
    private List<String> mDeletedLinkUrlList;

    // URLサムネイルのイベントリスナー
    private NoteURLThumbTextViewListener mNoteURLThumbTextViewListener;

    public NoteWithURLThumbEditTextView(Context context) {
        super(context);
        init(context);
    }

    public NoteWithURLThumbEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NoteWithURLThumbEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The view registers itself as the close button's click handler and the body's focus and
     * editor-action handler, so these calls must come after the child lookups.
     */
    private void init(Context context) {
        inflate(getContext(), R.layout.edit_note_url_thumbnail_view, this);
        mContext = context;

        mNoteBody = (EditText) findViewById(R.id.edit_text_url_thumbnail);
        mScrollView = (ScrollView) findViewById(R.id.note_edit_scroll);
        mThumbLayout = (RelativeLayout) findViewById(R.id.url_thumbnail_layout);
        mUrlThumbText = (TextView) findViewById(R.id.url_thumbnail_text);
        mUrlThumbImage = (SquaredImageView) findViewById(R.id.url_thumbnail_image);
        mCloseButton = (PressableImageView) findViewById(R.id.url_thumbnail_close_button);

        mLink = null;
        // Starts with an empty list so that closing the card and isDeletedLink work before
        // setDeletedLinkUrlList is ever called.
        mDeletedLinkUrlList = new ArrayList<>();

        mCloseButton.setOnClickListener(this);
        mNoteBody.setOnFocusChangeListener(this);
        mNoteBody.setOnEditorActionListener(this);
    }

    public void setListener(NoteURLThumbTextViewListener noteURLThumbTextViewListener) {
        mNoteURLThumbTextViewListener = noteURLThumbTextViewListener;
    }

    /**
     * URLオブジェクトを設定します
     *
     * @param link 現在表示しているURLのオブジェクト
     */
    public void setLink(Link link) {
        // A null link changes nothing. A link that cannot be displayed hides the card but leaves
        // mLink at its previous value.
        if (link != null) {
            if (!Link.canDisplayLink(link)) {
                // URLを表示できない場合は表示を消す
                mThumbLayout.setVisibility(View.GONE);
            } else {
                mLink = link;

                // URLサムネイル画像をセット
                setUrlThumbImage(mLink.getThumbnailImageUrl());
                // URLタイトル、本文をセット
                setUrlThumbText(mLink.getTitle(), mLink.getDescription());

                // The card is shown only after the image and text have been set.
                mThumbLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 削除したURLリストを設定します
     *
     * @param deletedLinkUrlList 削除したURLリスト
     */
    public void setDeletedLinkUrlList(List<String> deletedLinkUrlList) {
        // A null list keeps the current one. A non-null list replaces the reference, so later
        // closes add their URLs straight into the caller's list object.
        if (deletedLinkUrlList != null) {
            mDeletedLinkUrlList = deletedLinkUrlList;
        }
    }

    /**
     * URLオブジェクトを取得します
     *
     * @return 現在表示しているURLのオブジェクト
     */
    public Link getLink() {
        return mLink;
    }

    /**
     * 現在入力しているテキストを取得します
     *
     * @return 現在入力しているテキスト
     */
    public String getEditText() {
        // Returns null only when the EditText was not found at inflation.
        return mNoteBody != null ? mNoteBody.getText().toString() : null;
    }

    /**
     * 編集文字をEditTextにセットします
     *
     * @param editText セットする編集文字列
     */
    public void setEditText(String editText) {
        if (mNoteBody != null) {
            if (editText != null) {
                mNoteBody.setText(editText);
            } else {
                // Null is turned into empty text rather than passed to setText.
                mNoteBody.setText("");
            }
        }
    }

    /**
     * URLのサムネイルテキストをセットします
     *
     * @param urlThumbTitle       セットするURLのタイトル
     * @param urlThumbDescription セットするURLの本文
     */
    private void setUrlThumbText(String urlThumbTitle, String urlThumbDescription) {
        if (mUrlThumbText != null) {
            if (TextUtils.isEmpty(urlThumbTitle) && TextUtils.isEmpty(urlThumbDescription)) {
                // タイトルと本文が存在しない場合は表示しない
                mUrlThumbText.setVisibility(View.GONE);
            } else {
                // URLサムネイルのテキストをセット
                mUrlThumbText.setText(Utils.getUrlThumbText(mContext, urlThumbTitle, urlThumbDescription));
                // ビューを見えるようにする
                mUrlThumbText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * URLのサムネイル画像をセットします
     *
     * @param urlThumbImageUrl セットするURLのサムネイル画像URL
     */
    private void setUrlThumbImage(String urlThumbImageUrl) {
        if (mUrlThumbImage != null) {
            if (urlThumbImageUrl != null) {
                // ビューを見えるようにする
                mUrlThumbImage.setVisibility(View.VISIBLE);

                // Glideを使って、URLから画像を読み込み、サムネイルにセットする
                Glide.with(mContext)
                        .load(urlThumbImageUrl)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(mUrlThumbImage);
            } else {
                // 画像ビューを見えないようにする
                mUrlThumbImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled; clicks from other views fall through.
        switch (v.getId()) {
            case R.id.url_thumbnail_close_button:
                // ビューを見えないようにする
                mThumbLayout.setVisibility(View.GONE);
                mUrlThumbText.setText("");
                mUrlThumbImage.setImageBitmap(null);

                // 削除したURLをリストに追加する
                String deletedUrl = mLink.getUrl();
                // A URL on this list is later rejected by isDeletedLink, which stops the same link
                // from reappearing after Enter.
                mDeletedLinkUrlList.add(deletedUrl);

                // リンクの参照を削除
                mLink = null;

                if (mNoteURLThumbTextViewListener != null) {
                    mNoteURLThumbTextViewListener.onLinkClose(deletedUrl);
                }

                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // This runs only for a real Enter key event while no link is attached. IME action buttons
        // pass a null event and are skipped. Returning false lets the EditText handle the key as
        // it normally would.
        if (mLink == null && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            getLinkWithInputText(getEditText());
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only focus changes of the body field are forwarded to the listener.
        switch (v.getId()) {
            case R.id.edit_text_url_thumbnail:
                if (mNoteURLThumbTextViewListener != null) {
                    mNoteURLThumbTextViewListener.onEditTextFocusChange(v, hasFocus);
                }
                break;
        }
    }

    private void getLinkWithInputText(String inputText) {
        if (inputText != null) {
            // Only the first URL in the text is considered; text without a URL does nothing.
            String url = matchUrl(inputText);
            if (url != null) {
                // 保存済みのURL情報を取得
                mLink = Link.findByUrl(url);
                if (mLink == null) {
                    // 取得できない場合はリクエストで取得
                    Link.getLinks(
                            mContext,
                            url,
                            null,
                            new RequestListener.SuccessListener<List<Link>>() {
                                @Override
                                public void onResponse(List<Link> response) {
                                    // Only the first returned link is used; a null or empty
                                    // response leaves mLink null.
                                    if (response != null && !response.isEmpty()) {
                                        mLink = response.get(0);

                                        // A rejected link is cleared, so a later Enter can try
                                        // again with another URL.
                                        if (isDeletedLink(mLink) || !Link.canDisplayLink(mLink)) {
                                            mLink = null;
                                        } else {
                                            // setLink shows the card, then scrollFull brings the
                                            // newly shown card into view.
                                            setLink(mLink);
                                            scrollFull();

                                            if (mNoteURLThumbTextViewListener != null) {
                                                mNoteURLThumbTextViewListener.onLinkDisplay(mLink);
                                            }
                                        }
                                    }
                                }
                            },
                            new RequestListener.FailureListener() {
                                // A failure is ignored: the card stays hidden and mLink stays
                                // null.
                                @Override
                                public void onErrorResponse(CouplesError couplesError) {
                                    // nop
                                }
                            }
                    );
                } else {
                    // A locally found link goes through the same filter and display steps as the
                    // network path.
                    if (isDeletedLink(mLink) || !Link.canDisplayLink(mLink)) {
                        mLink = null;
                    } else {
                        setLink(mLink);
                        scrollFull();

                        if (mNoteURLThumbTextViewListener != null) {
                            mNoteURLThumbTextViewListener.onLinkDisplay(mLink);
                        }
                    }
                }
            }
        }
    }

    private String matchUrl(String inputText) {
        String matchedUrl = null;
        if (inputText != null) {
            TextView text = new TextView(mContext);
            text.setText(Utils.preprocessForMatchUrl(inputText));
            Linkify.addLinks(text, Linkify.WEB_URLS);
            URLSpan[] urls = text.getUrls();
            if (urls != null && urls.length > 0) {
                matchedUrl = urls[0].getURL();
            }
        }

        return matchedUrl;
    }

    private boolean isDeletedLink(Link link) {
        // A link counts as deleted when its URL is equal to one stored in the deleted list.
        return mDeletedLinkUrlList != null
                && link != null
                && mDeletedLinkUrlList.contains(link.getUrl());
    }

    private void scrollFull() {
        if (mScrollView != null) {
            // Posting delays the scroll until after layout, so fullScroll measures the content
            // with the card already shown.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // 最下部までスクロールする
                    mScrollView.fullScroll(FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Callbacks for the hosting screen: body focus changes, a link that has just been shown, and
     * the URL of a link the user has closed.
     */
    public interface NoteURLThumbTextViewListener {
        void onEditTextFocusChange(View v, boolean hasFocus);

        void onLinkDisplay(Link link);

        void onLinkClose(String deletedUrl);
    }
}
