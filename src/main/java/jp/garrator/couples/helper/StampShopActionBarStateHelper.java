/*
 * Keeps the stamp shop action bar tabs and a ViewPager in step. A tap on a tab and a page change
 * both go through setCurrentTab, which records the selected tab, recomputes a per-tab state array,
 * repaints borders and title colors, and moves the pager to that tab's page. The tab's id serves
 * both as the index into the state array and as the pager position, so ids must run from 0 to one
 * less than the number of tabs. An optional OnSelectedPage callback is told about page changes.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.item.StampShopActionBarTabItem;
import jp.garrator.couples.item.ThemeColorItem;

public class StampShopActionBarStateHelper {

	private Context mContext;
	private StampShopTabState[] states;
	private View mRoot;
	private StampShopActionBarTabItem mNowSelectedTab;
	private ViewPager mViewPager;
	private OnSelectedPage onSelectedPage;

	public StampShopActionBarStateHelper(Context context, StampShopActionBarTabItem defaultTab, View view, ViewPager pager) {
		this.mContext = context;
		mNowSelectedTab = defaultTab;
		mRoot = view;
		mViewPager = pager;
		// Listeners are attached before the state array exists, so nothing may trigger them during
		// construction.
		setListener(context);
		initTabs();
	}

	/**
	 * Tabを初期化する
	 */
	private void initTabs() {
		// One slot per tab, indexed by getId().
		states = new StampShopTabState[StampShopActionBarTabItem.values().length];
		updateStates();
	}

	/**
	 * Tabの状態を更新する。
	 */
	private void updateStates() {
		for (StampShopActionBarTabItem item : StampShopActionBarTabItem.values()) {
			if (item == mNowSelectedTab) {
				states[item.getId()] = StampShopTabState.SELECTED;
				// Selecting a tab hides its new label; setNewLabel is the only method here that
				// shows it again.
				mRoot.findViewById(item.getNewLabelViewId()).setVisibility(View.GONE);
			} else {
				states[item.getId()] = StampShopTabState.UNSELECTED;
			}
		}
		updateTabs();
	}

	/**
	 * Tabの状態に合わせて、表示を更新する。
	 */
	private void updateTabs() {
		for (StampShopActionBarTabItem item : StampShopActionBarTabItem.values()) {
			if (states[item.getId()] == StampShopTabState.SELECTED) {
				mRoot.findViewById(item.getBorderViewId()).setVisibility(View.VISIBLE);
				// When isThemeColorTalkOnly is true the selected tab gets fixed palette colors;
				// otherwise its border and title take the theme's color resource.
				ThemeColorItem color = ThemeColorHelper.getTheme(mContext);
				// トーク画面のみテーマ設定が可能
				if (!ThemeColorHelper.isThemeColorTalkOnly(mContext)) {
					mRoot.findViewById(item.getBorderViewId()).setBackgroundResource(color.getColorResId());
					((TextView) mRoot.findViewById(item.getTitleViewId())).setTextColor(mContext.getResources().getColor(color.getColorResId()));
				} else {
					mRoot.findViewById(item.getBorderViewId()).setBackgroundColor(mContext.getResources().getColor(R.color.couples_number200));
					((TextView) mRoot.findViewById(item.getTitleViewId())).setTextColor(mContext.getResources().getColor(R.color.couples_number201));
				}
			} else {
				mRoot.findViewById(item.getBorderViewId()).setVisibility(View.GONE);
				((TextView) mRoot.findViewById(item.getTitleViewId())).setTextColor(mContext.getResources().getColor(R.color.stamp_tab_gray));
			}
		}
	}

	/**
	 * Tabのタップリスナーをセットする。
	 */
	private void setListener(final Context context) {
		// スタンプショップランキングの表示
		mRoot.findViewById(R.id.actionbar_stamp_shop_ranking).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(StampShopActionBarTabItem.RANKING);
			}
		});

		// スタンプ新着の表示
		mRoot.findViewById(R.id.actionbar_stamp_shop_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(StampShopActionBarTabItem.NEW);
			}
		});

		// スタンプ無料の表示
		mRoot.findViewById(R.id.actionbar_stamp_shop_free).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(StampShopActionBarTabItem.FREE);
			}
		});

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Converts the pager position back to a tab; setCurrentTab then calls
				// setCurrentItem with the position the pager already shows.
				setCurrentTab(StampShopActionBarTabItem.valueOf(position));
				if (onSelectedPage != null) {
					onSelectedPage.onSelected(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void setCurrentTab(StampShopActionBarTabItem selected) {
		mNowSelectedTab = selected;
		updateStates();
		setCurrentPage(); // ViewPagerのタブも変更
	}

	/**
	 * 選択されたページを表示する
	 */
	private void setCurrentPage() {
		// The page index equals the tab id.
		mViewPager.setCurrentItem(mNowSelectedTab.getId());
	}

	/**
	 * Only one callback is kept; a later call replaces the earlier one, and null turns it off.
	 */
	public void setOnSelectedPage(OnSelectedPage onSelectedPage) {
		this.onSelectedPage = onSelectedPage;
	}

	/**
	 *  ラベル付与処理
	 * @param item
	 */
	public void setNewLabel(StampShopActionBarTabItem item) {
		mRoot.findViewById(item.getNewLabelViewId()).setVisibility(View.VISIBLE);
	}

	private enum StampShopTabState {
		SELECTED, UNSELECTED;
	}

	public interface OnSelectedPage {
		void onSelected(int position);
	}
}
