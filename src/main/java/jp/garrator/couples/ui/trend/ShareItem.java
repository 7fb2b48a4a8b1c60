/*
 * Lists the share targets offered to ShareListView, each pairing a label string resource with an
 * icon drawable resource. The static lookup maps a drawable id back to its item, so a selected
 * icon can be turned into the share action to run.
 */
package jp.garrator.couples.ui.trend;

import jp.garrator.couples.R;
import jp.garrator.couples.view.ShareListView;

public enum ShareItem implements ShareListView.Sharable {
    EVENT(R.string.share_label_event,   R.drawable.icon_date_details_calendar_2),
    TALK(R.string.share_label_talk,     R.drawable.icon_date_details_talk_2),
    NOTE(R.string.share_label_note,     R.drawable.icon_date_details_note),

    BROWSER(R.string.share_label_browser,   R.drawable.icon_date_details_browser),
    URL(R.string.share_label_url,           R.drawable.icon_date_details_urlcopy),
    MAIL(R.string.share_label_mail,         R.drawable.icon_date_details_mail),

    TWITTER(R.string.share_label_twitter,   R.drawable.icon_memory_share_twitter),
    LINE(R.string.share_label_line,         R.drawable.icon_memory_share_line),
    FACEBOOK(R.string.share_label_facebook, R.drawable.icon_memory_share_facebook),

    OTHERS(R.string.share_label_others, R.drawable.icon_date_details_more),
    ;

    /**
     * The label and icon ids are fixed per constant and returned unchanged through the Sharable
     * getters.
     */
    private final int mStringResId;
    private final int mDrawableResId;

    /* enum コンストラクタ */
    ShareItem(int stringResId, int drawableResId) {
        this.mStringResId = stringResId;
        this.mDrawableResId = drawableResId;
    }

    @Override
    public int getStringResId() {
        return this.mStringResId;
    }

    @Override
    public int getDrawableResId() {
        return this.mDrawableResId;
    }

    @Override
    public boolean hasBoundary() {
        // No item reports a boundary, for any constant.
        return false;
    }

    /**
     * DrawableIDからシェアアイテムを取得する
     *
     * @param drawableId drawable resource id
     * @return ShareItem
     */
    public static ShareItem valueOf(int drawableId) {
        // A linear scan in declaration order: the first item whose icon id matches is returned,
        // and an unknown id gives null, so callers must handle null. This int overload sits beside
        // the enum's own valueOf(String) and does not look up by name.
        for (ShareItem s : values()) {
            if (s.getDrawableResId() == drawableId) {
                return s;
            }
        }
        return null;
    }
}
