/*
 * Adds nothing to its parent pager beyond the two standard view constructors, for code and for XML
 * layouts, so all paging behaviour is inherited.
 */
package jp.garrator.couples.ui.talk.calendar;

import android.content.Context;
import android.util.AttributeSet;

import jp.garrator.couples.view.HistoryCalenderViewPager;

/**
 * トークの日付検索カレンダーの月ページャー。最大の日付より先の月へはめくれない
 */
public class TalkCalenderViewPager extends HistoryCalenderViewPager {

    public TalkCalenderViewPager(Context context) {
        super(context);
    }

    public TalkCalenderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
