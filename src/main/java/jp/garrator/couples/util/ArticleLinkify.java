/*
 * Runs the platform Linkify, then replaces each http or https URLSpan with an ArticleUrlSpan over
 * the same range that carries the given origin. Other link kinds, such as mail or phone, stay as
 * Linkify made them. Returns false, and changes nothing, when Linkify finds no links.
 */
package jp.garrator.couples.util;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.helper.ProtocolHelper;
import jp.garrator.couples.request.LinkRequest;

/**
 * Linkify と同じくリンクを付け、http(s) のリンクはアプリ内の記事画面 (ArticleUrlSpan) で開く
 */
public class ArticleLinkify {

    public static boolean addLinks(LinkRequest.ActionFrom from, TextView textView, int mask) {
        if (!Linkify.addLinks(textView, mask)) {
            return false;
        }
        // The cast holds because Linkify.addLinks on a TextView leaves spannable text in it
        // whenever it returns true.
        Spannable text = (Spannable) textView.getText();
        List<LinkSpec> links = new ArrayList<>();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (ProtocolHelper.isHttpOrHttps(span.getURL())) {
                LinkSpec link = new LinkSpec();
                link.url = span.getURL();
                // The range is recorded before removeSpan, because a removed span no longer has a
                // start or end in the text.
                link.start = text.getSpanStart(span);
                link.end = text.getSpanEnd(span);
                links.add(link);
                text.removeSpan(span);
            }
        }
        // The replacements are added in a second pass, after every matching span has been removed.
        for (LinkSpec link : links) {
            text.setSpan(new ArticleUrlSpan(from, link.url), link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return true;
    }
}
