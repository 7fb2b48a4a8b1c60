/*
 * Shows a read-only link preview inside a comment list item: a thumbnail image loaded with Glide
 * and a text block built from the link's title and description. All three constructors inflate the
 * same layout through init, and setLink is the only public way to fill it. Each part hides itself
 * when it has nothing to show.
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

/**
 * ActivityComment用のURLテキストビュー
 */
public class ListCommentWithURLThumbView extends FrameLayout {

    // コンテキスト
    private Context mContext;

    // URLテキストを表すビュー
    private TextView mUrlThumbText;
    // URLの画像を表すビュー
    private SquaredImageView mUrlThumbImage;

    // 現在表示しているURL
    private Link mLink;

    public ListCommentWithURLThumbView(Context context) {
        super(context);
        init(context);
    }

    public ListCommentWithURLThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ListCommentWithURLThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The layout must be inflated into this view before findViewById runs, or the two child
     * lookups would return null.
     */
    private void init(Context context) {
        inflate(context, R.layout.list_comment_url_thumbnail_view, this);
        mContext = context;

        mUrlThumbText = (TextView) findViewById(R.id.url_thumbnail_text);
        mUrlThumbImage = (SquaredImageView) findViewById(R.id.url_thumbnail_image);

        // The view starts with no link until setLink is called.
        mLink = null;
    }

    /**
     * URLオブジェクトを設定します
     *
     * @param link 現在表示しているURLのオブジェクト
     */
    public void setLink(Link link) {

        // A null link is ignored, so the previous image, text and mLink stay as they were.
        if (link != null) {
            mLink = link;

            // URLサムネイル画像をセット
            setUrlThumbImage(mLink.getThumbnailImageUrl());
            // URLタイトル、本文をセット
            setUrlThumbText(mLink.getTitle(), mLink.getDescription());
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

            // TextUtils.isEmpty treats null and "" alike, so the text is hidden only when both
            // parts are missing. For example, an empty title with the description "abc" still
            // shows the text through Utils.getUrlThumbText.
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

            // Only null hides the image. An empty string is not treated as missing here, unlike in
            // the text check.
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

    public interface ListCommentURLThumbTextViewListener {
        void onLinkClick(Link link);
    }
}
