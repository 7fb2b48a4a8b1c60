/*
 * Backs a two-tab ViewPager of all photos, turning each page position into a fragment. It maps the
 * position to an AllPhotoTabItem, and the page count follows that enum's constant count.
 */
package jp.garrator.couples.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import jp.garrator.couples.item.AllPhotoTabItem;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.album.AllPhotoFragment;
import jp.garrator.couples.ui.album.AllPhotoHistoryFragment;

/**
 * 全写真を表示するViewPagerのアダプタ
 */
public class AllPhotoPagerAdapter extends FragmentPagerAdapter {

    public AllPhotoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        switch (AllPhotoTabItem.valueOf(position)) {
            case LIST:
                fragment = new AllPhotoFragment();
                break;
            case HISTORY:
                fragment = new AllPhotoHistoryFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return AllPhotoTabItem.values().length;
    }
}
