/*
 * Keeps the photo screen's action bar tabs and its ViewPager in step, and swaps each tab icon
 * between its selected and unselected look. The constructor registers click listeners on the
 * history and list tabs, a press-feedback touch listener on the add button and a page-change
 * listener on the pager, then paints the tabs once. Taps go through setCurrentTab, which updates
 * the stored selection, repaints and moves the pager. Swipes arrive through onPageSelected, which
 * does the same and then tells any OnSelectedPage listener. The selected tab is the only shared
 * state, and every repaint is driven from it.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.item.AllPhotoTabItem;
import jp.garrator.couples.item.ThemeColorItem;

public class AllPhotoStateHelper {

    /**
     * One value per tab is kept in states; updateTabs reads only these values when choosing which
     * drawable to show.
     */
    private enum AllPhotoTabState {
        SELECTED,
        UNSELECTED
    }

    private Context mContext;

    /**
     * Indexed by tab.getId(), so tab ids must fall between 0 and one less than
     * AllPhotoTabItem.values().length.
     */
    private AllPhotoTabState[] states;

    private AllPhotoTabItem mNowSelectedTab;

    private View mRoot;

    private ViewPager mViewPager;

    /**
     * mNowSelectedTab is assigned before initTabs, because updateStates reads it to decide which
     * tab is SELECTED.
     */
    public AllPhotoStateHelper(Context c, AllPhotoTabItem defaultTab, View root, ViewPager vp) {

        mContext = c;
        mNowSelectedTab = defaultTab;
        mRoot = root;
        mViewPager = vp;

        setListener();
        initTabs();
    }
    /**
     * Receives the pager position after the tab state has already been updated for that page.
     */
    public interface OnSelectedPage {
        void onSelected(int selectedPage);
    }

    private OnSelectedPage onSelectedPage;


    private void initTabs() {
        states = new AllPhotoTabState[AllPhotoTabItem.values().length];
        updateStates();
    }

    /**
     * Rebuilds every entry from mNowSelectedTab, so only the chosen tab is SELECTED, then repaints
     * all tabs.
     */
    private void updateStates() {
        for (AllPhotoTabItem tab : AllPhotoTabItem.values()) {
            if (tab == mNowSelectedTab) {
                states[tab.getId()] = AllPhotoTabState.SELECTED;
            } else {
                states[tab.getId()] = AllPhotoTabState.UNSELECTED;
            }
        }
        updateTabs();
    }

    private void updateTabs() {
        for (AllPhotoTabItem tab : AllPhotoTabItem.values()) {
            // A selected tab gets its selected drawable. An unselected tab first has any earlier
            // tint cleared and then gets its unselected drawable, so a theme tint never stays on
            // an inactive icon.
            if (states[tab.getId()] == AllPhotoTabState.SELECTED) {
               ((ImageView)mRoot.findViewById(tab.getImageViewId())).setImageResource(tab.getSelectedViewId());
                    // The theme tint is applied only when the theme colour is not limited to talk.
                    // SRC_IN paints the icon's visible pixels in the theme colour and keeps their
                    // alpha.
                    if (!ThemeColorHelper.isThemeColorTalkOnly(mContext)) {
                        ThemeColorItem colorItem = ThemeColorHelper.getTheme(mContext);
                        ((ImageView) mRoot.findViewById(tab.getImageViewId())).setColorFilter(
                                mContext.getResources().getColor(colorItem.getColorResId()),
                                PorterDuff.Mode.SRC_IN);
                    }
            } else {
                ((ImageView)mRoot.findViewById(tab.getImageViewId())).clearColorFilter();
                ((ImageView)mRoot.findViewById(tab.getImageViewId())).setImageResource(tab.getUnselectedViewId());
            }
        }
    }

    private void setListener() {


        mRoot.findViewById(R.id.actionbar_photo_history_tab).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setCurrentTab(AllPhotoTabItem.HISTORY);
                    }
        });
        mRoot.findViewById(R.id.actionbar_photo_list_tab).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setCurrentTab(AllPhotoTabItem.LIST);
                    }
        });
        // Gives press feedback. On press it halves the add button's alpha and switches the text
        // colour; on release or cancel it restores both. Returning false leaves the event
        // unconsumed, so the view's own touch handling still runs.
        mRoot.findViewById(R.id.actionbar_photo_add_tab).setOnTouchListener(
                                new View.OnTouchListener() {

                             @Override
                             public boolean onTouch(View view, MotionEvent event) {
                                 if(event.getAction() == MotionEvent.ACTION_DOWN) {
                                     ((ImageView) mRoot.findViewById(R.id.actionbar_photo_add_button)).setAlpha(0.5f);
                                     ((TextView) mRoot.findViewById(R.id.actionbar_main_chat_unread)).setTextColor(mContext.getResources().getColor(R.color.couples_number103));

                                 }
                                 if(MotionEvent.ACTION_MOVE == event.getAction()){

                                 }
                                 if(event.ACTION_UP == event.getAction()){
                                     ((ImageView) mRoot.findViewById(R.id.actionbar_photo_add_button)).setAlpha(1.0f);
                                     ((TextView) mRoot.findViewById(R.id.actionbar_main_chat_unread)).setTextColor(mContext.getResources().getColor(R.color.couples_number100));

                                 }
                                 if(event.ACTION_CANCEL == event.getAction()){

                                     ((ImageView) mRoot.findViewById(R.id.actionbar_photo_add_button)).setAlpha(1.0f);
                                     ((TextView) mRoot.findViewById(R.id.actionbar_main_chat_unread)).setTextColor(mContext.getResources().getColor(R.color.couples_number100));

                                 }
                                 return false;
                             }
                         });


        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position is turned into a tab with AllPhotoTabItem.valueOf. setCurrentTab
                // also calls setCurrentItem, which asks for the page that is already showing.
                setCurrentTab(AllPhotoTabItem.valueOf(position));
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
     * This is the tap path: state first, then repaint, then the pager page that matches the tab's
     * id.
     */
    private void setCurrentTab(AllPhotoTabItem tab) {
        mNowSelectedTab = tab;
        updateStates();
        setCurrentPage();
    }

    private void setCurrentPage() {
        mViewPager.setCurrentItem(mNowSelectedTab.getId());
    }

    public void setOnSelectedPage(OnSelectedPage listenr) {
        onSelectedPage = listenr;
    }
}
