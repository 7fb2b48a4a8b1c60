/*
 * Wraps the month adapter in the library's looping adapter without adding behaviour of its own.
 */
package jp.garrator.couples.ui.talk.calendar;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;

/**
 * 4枚の月ページを輪にして無限にめくれるようにするアダプター
 */
public class TalkInfinitePagerAdapter extends InfinitePagerAdapter {

    public TalkInfinitePagerAdapter(TalkMonthPagerAdapter adapter) {
        super(adapter);
    }
}
