package jp.garrator.couples.helper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import jp.garrator.couples.ui.talk.helper.TalkMessageHelper;

/**
 * クリップボードヘルパー
 */
public class ClipboardHelper {

    /**
     * コンストラクタ
     */
    private ClipboardHelper() {
    }

    /**
     * ClipDescription のラベル
     */
    private static final String CLIP_DESCRIPTION_LABEL = "CLIP_DESCRIPTION_LABEL";

    /**
     * ClipData の MIME type
     */
    private static final String[] MIMETYPE_TEXT_PLAIN = {ClipDescription.MIMETYPE_TEXT_PLAIN};

    /**
     * ClipboardManager を取得し ClipboardData への保存と toast 表示を行う
     *
     * @param text 保存対象のテキスト
     * @param msg  通知メッセージ
     */
    public static void copyText(Context context, String text, String msg) {

        // Clipboard へ保存
        copyText(context, text);

        // 通知用 toast 表示
        ToastHelper.shortMessage(context, msg);
    }

    /**
     * ClipboardManager を取得し ClipboardData への保存を行う
     *
     * @param text 保存対象のテキスト
     */
    public static void copyText(Context context, String text) {

        // Only the first element of getDisplayText's result is copied, not the raw text.
        String trimmedText = TalkMessageHelper.getDisplayText(text).first;

        // ClipDataを作成
        final ClipData.Item item = new ClipData.Item(trimmedText);
        // A fixed label with a plain-text MIME type; the copied content is text only.
        final ClipData clipData = new ClipData(
                new ClipDescription(CLIP_DESCRIPTION_LABEL, MIMETYPE_TEXT_PLAIN),
                item);

        // ClipboardManagerを取得
        final ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // ClipDataを設定
        clipboard.setPrimaryClip(clipData);
    }
}
