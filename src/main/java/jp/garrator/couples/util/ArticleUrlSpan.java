/*
 * A link span that, when tapped, opens DateDetailAnotherPageActivity with its URL and a stored
 * ActionFrom, in place of URLSpan's default click handling.
 */
package jp.garrator.couples.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;

import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;

class ArticleUrlSpan extends URLSpan {

    /**
     * The origin value handed to the activity on each click.
     */
    LinkRequest.ActionFrom mFrom;

    public ArticleUrlSpan(LinkRequest.ActionFrom from, Parcel src) {
        super(src);
        mFrom = from;
    }

    public ArticleUrlSpan(LinkRequest.ActionFrom from, String url) {
        super(url);
        mFrom = from;
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        Intent intent = DateDetailAnotherPageActivity.createIntent(context, getURL(), mFrom);
        context.startActivity(intent);
    }
}
