/*
 * Keeps the event screen's schedule and anniversary tabs in step with a ViewPager. Each tab's
 * title is coloured with its own calendar colour when selected. State is held in three parts: the
 * selected tab, a per-tab SELECTED or UNSELECTED array and a per-tab colour array. updateStates
 * rebuilds the states from the selection and updateTabs repaints from both arrays. Taps change the
 * selection and then move the pager. Swipes change the selection and notify OnSelectedPage.
 * setCurrentTabColor lets callers change the selected tab's colour and repaint.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.item.CalendarColorItem;
import jp.garrator.couples.item.EventActionBarTabItem;

/**
 * イベント Screen の ActionBar をあれこれするための Helper class
 */
public class EventActionBarHelper {

    /**
     * Only Resources is kept from the Context, and it is used solely to resolve colour ids.
     */
    private Resources mResources;

    private View mRoot;

    /**
     * カレンダーの色を管理
     */
    private CalendarColorItem[] mCalendarColorItems;

    /**
     * 状態を管理
     */
    private ActionBarTabState[] mStates;

    /**
     * 今選択されている tab の情報
     */
    private EventActionBarTabItem mNowSelectedTab;

    /**
     * ViewPager への参照を管理（ setCurrentPage() 用 ）
     */
    private ViewPager mViewPager;

    /**
     * 選択状態
     */
    private enum ActionBarTabState {
        SELECTED,
        UNSELECTED
    }

    /**
     * パラメータ付きコンストラクタ
     *
     * @param c          Resources の取得だけ行います
     * @param defaultTab 初期表示 tab
     * @param root       ActionBar
     * @param vp         交換対象の ViewPager
     */
    public EventActionBarHelper(Context c, EventActionBarTabItem defaultTab, View root, ViewPager vp) {

        mResources = c.getResources();
        mNowSelectedTab = defaultTab;
        mRoot = root;
        mViewPager = vp;

        // Listeners are registered first; initTabs then allocates the arrays and paints the first
        // selection.
        setListener();
        initTabs();

    }

    /**
     * ページからの通知用リスナー
     */
    public interface OnSelectedPage {
        void onSelected(int selectedPage);
    }

    private OnSelectedPage onSelectedPage;

    public void setOnSelectedPage(OnSelectedPage listenr) {
        onSelectedPage = listenr;
    }

    /**
     * 現在の Page のカレンダーの色の指定を行う
     *
     * @param tab 対象のページ
     * @param color 選択したカラー用
     */
    public void setCurrentTabColor(EventActionBarTabItem tab, CalendarColorItem color) {
        // Makes tab the selection and stores color in that tab's slot only, then repaints. The
        // pager is not moved here.
        mNowSelectedTab = tab;
        for (EventActionBarTabItem tabs : EventActionBarTabItem.values()) {
            if (tabs == mNowSelectedTab) {
                mCalendarColorItems[tabs.getId()] = color;
            }
        }
        updateStates();
    }

    /**
     * 初期表示処理
     */
    private void initTabs() {
        // Both arrays are indexed by each EventActionBarTabItem's getId().
        mStates = new ActionBarTabState[ActionBarTabItem.values().length];
        mCalendarColorItems = new CalendarColorItem[ActionBarTabItem.values().length];
        for (EventActionBarTabItem tab : EventActionBarTabItem.values()) {
            // Each tab starts with its default colour until setCurrentTabColor replaces it.
            mCalendarColorItems[tab.getId()] = tab.getDefaultColor();
        }
        updateStates();
    }

    /**
     * 選択中の tab に合わせて状態を更新する
     */
    private void updateStates() {
        for (EventActionBarTabItem tab : EventActionBarTabItem.values()) {
            if (tab == mNowSelectedTab) {
                mStates[tab.getId()] = ActionBarTabState.SELECTED;
            } else {
                mStates[tab.getId()] = ActionBarTabState.UNSELECTED;
            }
        }
        updateTabs();
    }

    /**
     * 状態に合わせて tab の表示を更新する
     */
    private void updateTabs() {
        for (EventActionBarTabItem tab : EventActionBarTabItem.values()) {
            // A selected tab shows its indicator and a title in its stored calendar colour. Others
            // hide the indicator with GONE and use the fixed couples_number005 colour.
            if (mStates[tab.getId()] == ActionBarTabState.SELECTED) {
                mRoot.findViewById(tab.getIndicatorViewId()).setVisibility(View.VISIBLE);
                ((TextView) mRoot.findViewById(tab.getTitleViewId())).setTextColor(
                        mResources.getColor(mCalendarColorItems[tab.getId()].getColorResId()));
            } else {
                mRoot.findViewById(tab.getIndicatorViewId()).setVisibility(View.GONE);
                ((TextView) mRoot.findViewById(tab.getTitleViewId())).setTextColor(
                        mResources.getColor(R.color.couples_number005));
            }
        }
    }

    /**
     * tab と ViewPager のリスナーを設定する
     */
    private void setListener() {
        mRoot.findViewById(R.id.actionbar_event_schedule_container).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setCurrentTab(EventActionBarTabItem.SCHEDULE);
                    }
                });
        mRoot.findViewById(R.id.actionbar_event_anniversary_container).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setCurrentTab(EventActionBarTabItem.ANNIVERSARY);
                    }
                });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On the swipe path the pager is already on this page, so only the state and the
                // repaint are updated before notifying.
                mNowSelectedTab = EventActionBarTabItem.valueOf(position);
                updateStates();

                if (onSelectedPage != null) {
                    onSelectedPage.onSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * tab を切り替え、ViewPager のページも合わせる
     */
    private void setCurrentTab(EventActionBarTabItem toTab) {
        // On the tap path, setCurrentItem moving the pager leads to onPageSelected, which repeats
        // the state update and notifies the listener.
        mNowSelectedTab = toTab;
        updateStates();
        setCurrentPage();
    }

    /**
     * 選択中の tab のページを表示する
     */
    private void setCurrentPage() {
        mViewPager.setCurrentItem(mNowSelectedTab.getId());
    }


}
