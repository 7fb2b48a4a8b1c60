/*
 * Hosts two swipeable pages, favorites and picks, under a TabHost whose tab row and ViewPager are
 * kept in step. TabsAdapter is both the pager adapter and the listener on each side: swiping a
 * page selects the matching tab, and selecting a tab moves the pager, sends an analytics view
 * named from a string array and recolors the tab widgets. TabItem supplies each tab's id, label
 * and icon, and the code treats those ids as tab positions and pager positions alike. Tabs are
 * added in TabItem order so that these positions line up.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.GAUtil;

public class TrendFavoriteActivity extends BaseActivity {

	/**
	 * Number of pager pages and of tab widgets recolored; it has to match the number of TabItem
	 * constants.
	 */
	public static final int TAB_COUNT = 2;

	private TabHost mTabHost;
	private ViewPager mViewPager;

	public static final Intent createIntent(final Context context) {
		return new Intent(context, TrendFavoriteActivity.class);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_trend_favorite);

		this.mTabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		this.mTabHost.setup();
		this.mTabHost.getTabWidget().setDividerDrawable(null);

		this.mViewPager = (ViewPager) this.findViewById(R.id.activity_favorite_pager);

		// The adapter constructor attaches itself to the pager and registers as both tab-change
		// and page-change listener.
		final TabsAdapter tabsAdapter = new TabsAdapter(this, this.getSupportFragmentManager(), this.mTabHost, this.mViewPager);
		this.mViewPager.setAdapter(tabsAdapter);

		// Iterating values() adds tabs in declaration order, so each tab index equals its TabItem
		// id (TREND 0, PICK 1).
		for (final TabItem item : TabItem.values()) {
			tabsAdapter.addTab(this.setIndicator(item));
		}
		// Repaints both tab widgets with TREND highlighted once all tabs exist; earlier repaints
		// skip widgets that had not been added yet.
		tabsAdapter.updateTabResouce(TabItem.TREND.id);
	}

	public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

		private final Context   context;
		private final ViewPager viewPager;

		/**
		 * TabHost needs a content factory for each tab, but the visible pages live in the
		 * ViewPager, so each tab gets an empty view with zero minimum size.
		 */
		class DummyTabFactory implements TabHost.TabContentFactory {

			private final Context mContext;

			public DummyTabFactory(final Context context) {
				this.mContext = context;
			}

			@Override
			public View createTabContent(final String tag) {
				final View v = new View(this.mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabsAdapter(final Context context, final FragmentManager fm, final TabHost tabHost,
				final ViewPager pager) {
			super(fm);
			this.context = context;
			this.viewPager = pager;
			this.viewPager.setAdapter(this);
			this.viewPager.setOnPageChangeListener(this);
			tabHost.setOnTabChangedListener(this);
		}

		public void addTab(final TabHost.TabSpec tabSpec) {
			// TabHost.addTab rejects a spec without content, so the placeholder factory is set
			// first.
			tabSpec.setContent(new DummyTabFactory(this.context));
			TrendFavoriteActivity.this.mTabHost.addTab(tabSpec);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount () {
			return TAB_COUNT;
		}

		@Override
		public void onTabChanged(final String tabId) {
			// The current tab index serves both as the analytics name index and as the pager page;
			// favorite_ga_list needs one entry per tab or the lookup throws.
			final int position = TrendFavoriteActivity.this.mTabHost.getCurrentTab();
			final String[] pages = TrendFavoriteActivity.this.getResources().getStringArray(R.array.favorite_ga_list);
			GAUtil.sendView(TrendFavoriteActivity.this, pages[position]);
			TrendFavoriteActivity.this.mViewPager.setCurrentItem(position);
			// The tab id is the tag built from String.valueOf(TabItem.id), so parsing it gives
			// back the id that is compared with widget indices.
			this.updateTabResouce(Integer.valueOf(tabId));
		}

		/**
		 * Shows the indicator and the couples_number000 title color on the widget whose index
		 * equals onTabId, and hides the indicator on the others; widgets that come back null are
		 * skipped.
		 */
		private void updateTabResouce(final int onTabId) {

			for (int i = 0; i < TAB_COUNT; i++) {
				final View childView = TrendFavoriteActivity.this.mTabHost.getTabWidget().getChildAt(i);

				if (childView == null) {
					continue;
				}

				final View indicator = childView.findViewById(R.id.tab_indicator);
				final TextView title = (TextView) childView.findViewById(R.id.tab_title);

				if (i == onTabId) {
					indicator.setVisibility(View.VISIBLE);
					title.setTextColor(TrendFavoriteActivity.this.getResources().getColor(R.color.couples_number000));
				} else {
					indicator.setVisibility(View.GONE);
					title.setTextColor(TrendFavoriteActivity.this.getResources().getColor(R.color.couples_number002));
				}
			}
		}

		@Override
		public Fragment getItem (final int position) {
			// TabItem.valueOf falls back to TREND for an unknown position, and the switch covers
			// both constants, so a fragment is always returned.
			final TabItem  item     = TabItem.valueOf(position);
			Fragment fragment = null;

			switch (item) {
				case TREND:
					fragment = FavoriteTrendFragment.newInstance();
					break;
				case PICK:
					fragment = PickTrendFragment.newInstance();
					break;
			}
			return fragment;
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(final int position) {
			// Changing the current tab fires onTabChanged, so a swipe also logs the view and
			// recolors the tabs.
			TrendFavoriteActivity.this.mTabHost.setCurrentTab(position);
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Up navigation closes the screen; the item is still passed to super afterwards.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a custom indicator with icon and label and tags it with the boxed TabItem id for the
	 * click listener. The spec's tag is the same id as a string, which onTabChanged parses back.
	 */
	private TabHost.TabSpec setIndicator(final TabItem tabItem) {
		final View view = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.trend_favorite_tab_widget_view, null);
		final ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
		imageView.setImageResource(tabItem.image);

		final TextView textView = (TextView) view.findViewById(R.id.tab_title);
		textView.setText(tabItem.type);

		view.setTag(tabItem.id);
		view.setOnClickListener(this.mOnClickTabListener);
		final String  tag     = String.valueOf(tabItem.id);
		return this.mTabHost.newTabSpec(tag).setIndicator(view);
	}

	/**
	 * Switches tabs from taps on the custom indicator views and skips the call when the tapped tab
	 * is already current.
	 */
	private View.OnClickListener mOnClickTabListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			final int tabId = (Integer) v.getTag();

			if (TrendFavoriteActivity.this.mTabHost.getCurrentTab() != tabId) {
				TrendFavoriteActivity.this.mTabHost.setCurrentTab(tabId);
			}
		}
	};

	private enum TabItem {

		TREND(0, R.string.favorite, R.drawable.icon_article_tab_fav),
		PICK(1, R.string.pick_link, R.drawable.icon_article_tab_clip),;

		private final int type;
		private final int image;
		private final int id;

		private TabItem(final int id, final int type,
				final int image) {
			this.id = id;
			this.type = type;
			this.image = image;
		}

		/**
		 * Linear search by id; any id that matches no constant yields TREND, e.g. valueOf(5)
		 * returns TREND.
		 */
		public static TabItem valueOf(final int id) {

			for (final TabItem item : TabItem.values()) {

				if (item.id == id) {
					return item;
				}
			}
			return TREND;
		}
	}
}
