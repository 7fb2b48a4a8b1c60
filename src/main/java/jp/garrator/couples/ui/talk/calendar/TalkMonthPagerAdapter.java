/*
 * Holds a fixed set of NUMBER_OF_PAGES day-grid fragments, all created up front so each can be
 * configured through getFragments before it is shown.
 */
package jp.garrator.couples.ui.talk.calendar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 日付グリッドのフラグメント4枚を持つアダプター
 */
public class TalkMonthPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<TalkDateGridFragment> mFragments = new ArrayList<>();

    public TalkMonthPagerAdapter(FragmentManager fm) {
        super(fm);
        for (int i = 0; i < TalkCalendarFragment.NUMBER_OF_PAGES; i++) {
            mFragments.add(new TalkDateGridFragment());
        }
    }

    public ArrayList<TalkDateGridFragment> getFragments() {
        return mFragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance on every call; FragmentPagerAdapter asks only for pages it has
        // not yet attached.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return TalkCalendarFragment.NUMBER_OF_PAGES;
    }
}
