/*
 * Shows a trend category page as one list: ranking rows first, then a row holding three schedule
 * tabs, then the selected tab's event articles, which are paged in from the server. Each TabItem
 * keeps its own rows and paging state, and the fragment copies the current tab's page, loading and
 * all-loaded values into the base class fields mCurrentPage, mIsLoading and mIsAllArticlesLoaded
 * whenever the tab changes or a request ends. getListByApi fetches the ranking first when the
 * adapter has none or a refresh is running, then goes on to the base paged load. apiCall fetches
 * schedules for the tab that is current when it is called. An area change resets all three tabs
 * and clears the ranking, so the next load fetches both again.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.model.response.ArticleResponseDataList;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.trend.ArticleMovieRankingView;
import jp.garrator.couples.view.trend.ArticleMovieView;
import jp.garrator.couples.view.trend.TrendTabView;

public class TrendPagePattern5Fragment extends AbstractTrendPageFragment {
    private static final String TAG = TrendPagePattern5Fragment.class.getSimpleName();
    /**
     * Each tab's number is passed as the schedule tag to requestEventSchedules, and TabItem.equals
     * compares these numbers.
     */
    private TabItem nowEventTab = new TabItem(110);
    private TabItem weekendEventTab = new TabItem(111);
    private TabItem willEventTab = new TabItem(112);

    /**
     * The first-load footer is the display height minus 60dp, so the loading view fills the page
     * until the first page of a tab arrives. The normal params replace it afterwards.
     */
    protected AbsListView.LayoutParams mFooterFirstLayoutParams;
    protected AbsListView.LayoutParams mFooterNormalLayoutParams;

    /**
     * Set by the ranking request's connectedSuccess. It is read when the ranking rows are built
     * and when the read-more row opens the weekly ranking screen.
     */
    private List<Article> mRankingData;

    /**
     * The ids must match what getItemViewType returns and stay below getViewTypeCount, which is
     * four, as ListView requires.
     */
    private enum ViewType {
        RANKING(0),
        TAB(1),
        HEADER(2),
        ARTICLE(3);

        private int mViewTypeId;

        ViewType(int id) {
            mViewTypeId = id;
        }

        public int getViewTypeId() {
            return mViewTypeId;
        }

        /**
         * An unknown id falls back to ARTICLE, so getView always reaches a row builder.
         */
        public static ViewType findById(int id) {
            for (ViewType viewType : ViewType.values()) {
                if (viewType.getViewTypeId() == id) {
                    return viewType;
                }
            }
            return ARTICLE;
        }

        /**
         * Unlike findById, this returns null for an id with no match.
         */
        public static ViewType valueOf(int viewTypeId) {
            for (ViewType viewType : ViewType.values()) {
                if (viewType.getViewTypeId() == viewTypeId) {
                    return viewType;
                }
            }
            return null;
        }
    }

    /**
     * Starts on the now tab. getTabView reads it to decide which tab button is shown as checked.
     */
    private TabItem mCurrentTab = nowEventTab;

    public static TrendPagePattern5Fragment newInstance(ArticleCategoryV3 articleCategory) {
        TrendPagePattern5Fragment instance = new TrendPagePattern5Fragment();
        Bundle args = new Bundle();
        // Only the category identity goes into the arguments, under the key "bundle_categoryId".
        args.putLong("bundle_categoryId", articleCategory.getIdentity());
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHolidayList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        int disp_height = Utils.getDispHeight(getFragmentActivity());
        // Example: a 2000px display with 60dp at 3x density gives a footer 1820px tall.
        mFooterFirstLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, disp_height - Utils.dp2px(getFragmentActivity(), 60));
        mFooterNormalLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        return rootView;
    }

    @Override
    public DataListAdapter createAdapter() {
        // The same listener serves the read-more row and all three tab buttons, and it tells them
        // apart by view id.
        return new EventContentAdapter(getFragmentActivity(), mCurrentTab, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.ranking_read_more_layout) {
                    // Opens the weekly ranking screen with the category identity and the ranking
                    // last received.
                    Intent intent = TrendWeeklyRankingActivity.createIntent(getFragmentActivity(), getArticleCategory().getIdentity(), mRankingData);
                    startActivity(intent);
                } else {
                    TabItem nextTab = null;
                    switch (v.getId()) {
                        case R.id.trend_movie_tab_now:
                            nextTab = nowEventTab;
                            break;
                        case R.id.trend_movie_tab_weekend:
                            nextTab = weekendEventTab;
                            break;
                        case R.id.trend_movie_tab_will:
                            nextTab = willEventTab;
                            break;
                    }

                    // Tapping the tab that is already selected does nothing.
                    if (mCurrentTab != nextTab) {
                        // This runs while mCurrentTab still points at the previous tab.
                        notifyArticleList();
                        // getTabView sets the holder as the tag on each tab button, so the cast
                        // holds for tab clicks. All three buttons are unchecked first, so only one
                        // ends up checked.
                        EventContentAdapter.TabViewHolder holder = (EventContentAdapter.TabViewHolder) v.getTag();
                        holder.nowTab.setChecked(false);
                        holder.weekendTab.setChecked(false);
                        holder.willTab.setChecked(false);
                        if (nextTab.equals(nowEventTab)) {
                            holder.nowTab.setChecked(true);
                        } else if (nextTab.equals(weekendEventTab)) {
                            holder.weekendTab.setChecked(true);
                        } else {
                            holder.willTab.setChecked(true);
                        }

                        // After the switch, the base paging fields are loaded from the new tab, so
                        // scrolling continues from where that tab stopped instead of from the old
                        // tab's page.
                        mCurrentTab = nextTab;

                        // 現在ページ対応
                        mCurrentPage = mCurrentTab.currentPage;
                        // ローディングフラグ
                        mIsLoading = mCurrentTab.isLoading;
                        // 全記事読み込み済みか
                        mIsAllArticlesLoaded = mCurrentTab.isAllArticlesLoaded;

                        ((EventContentAdapter)getAdapter()).changeTab(mCurrentTab);
                        // A tab that has never been requested loads page 1 and shows the
                        // full-height loading footer. A tab that was already loaded just shows its
                        // kept rows.
                        if (!mCurrentTab.firstLoaded) {
                            getListByApi(1);
                            // 初回記事取得時のローディング画面
                            getLoadingFooterView().setLayoutParams(mFooterFirstLayoutParams);
                            getLoadingFooterView().setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected View getHeaderView(LayoutInflater inflater) {
        // The header is inflated only when the category has a top article; otherwise null is
        // returned.
        View headerContentView = null;
        Article topArticle = getArticleCategory().getTopArticle();
        if (topArticle != null) {
            headerContentView = inflater.inflate(R.layout.item_date_content_header_movie, null);
            headerContentView.setPadding( 0, getListPaddingTop(), 0, 0);
        }
        return headerContentView;
    }

    @Override
    protected void onChangeArea() {
        // Clearing the ranking makes hasRankingList false, so the next getListByApi requests the
        // ranking again before the articles.
        nowEventTab.reset();
        weekendEventTab.reset();
        willEventTab.reset();
        ((EventContentAdapter) getAdapter()).clearRankingList();
        getAdapter().notifyDataSetChanged();
        super.onChangeArea();
    }

    @Override
    protected void getListByApi(int page) {
        // The ranking is fetched while it is empty or on refresh, with page 1 and limit 0. On
        // success it goes on to the paged article request.
        if (((EventContentAdapter) getAdapter()).hasRankingList() == false || mIsRefresh) {
            getArticleCategory().requestArticleList(getArticleCategory().getArticleAreaId(), 1, 0, new RequestResult<ArticleResponseDataList>(this) {
                @Override
                public void updateViewOnSuccess(ArticleResponseDataList dbData) {
                    // setRankingList appends, so the old rows must be dropped first on refresh or
                    // the ranking would appear twice.
                    if (mIsRefresh) {
                        ((EventContentAdapter) getAdapter()).clearRankingList();
                    }

                    //検索結果が取得できたらTOP記事をupdate
                    setTopArticle(getArticleCategory().getTopArticle());

                    // The extra empty Article becomes the last slot of the ranking list, and
                    // getItemViewType renders that slot as the tab row. Example: 3 ranked articles
                    // give 4 slots, with positions 0 to 2 as ranking and position 3 as the tabs.
                    List<Article> listRankingData = new ArrayList();
                    Article dummyData = new Article();
                    listRankingData.addAll(mRankingData);
                    listRankingData.add(dummyData);

                    ((EventContentAdapter) getAdapter()).setRankingList(listRankingData);
                    setListShown(true);

                    // The article load always starts from page 1 here, whatever page was asked
                    // for.
                    TrendPagePattern5Fragment.super.getListByApi(1);
                }

                // On failure nothing is stored, so the ranking stays empty and the next
                // getListByApi asks for it again.
                @Override
                public void updateViewOnFailure(int errorCode, String errorMsg) {
                }

                @Override
                public void connectedSuccess(ArticleResponseDataList response) {
                    // The success handler reads mRankingData set here, and the top article stored
                    // here is read by it through getTopArticle.
                    getArticleCategory().updateTopArticle(response.getStrTopArticle());
                    mRankingData = response.getRankingData();
                }
            });
        } else {
            // Once the ranking is present and no refresh is running, paging goes straight to the
            // base load.
            super.getListByApi(page);
        }
    }

    @Override
    protected void apiCall(int page, int limit, RequestResult<List<Article>> listener) {
        // The tab is captured so a late response lands on the tab that asked for it, even if the
        // user has switched tabs in the meantime.
        final TabItem requestTab = mCurrentTab;
        // Marked before the response arrives, so switching away and back does not start a second
        // first-page request. connectedFailure clears the flag again if the tab is still empty.
        requestTab.firstLoaded = true;
        mIsLoading = mCurrentTab.isLoading = true;
        getArticleCategory().requestEventSchedules(requestTab.scheduleTagId, getArticleCategory().getArticleAreaId(), page, limit, new RequestResult<List<Article>>(this) {
            // Filled by connectedSuccess and read by updateViewOnSuccess.
            List<Article> resultDataList;

            @Override
            public void updateViewOnSuccess(List<Article> dbData) {
                // 読み込み完了の場合のみ発火するためここでローディング種別更新
                finishInitialLoad();

                // On refresh, all three tabs and the adapter are cleared only once the response
                // has arrived, so the old rows stay visible until then.
                if (mIsRefresh) {
                    nowEventTab.reset();
                    weekendEventTab.reset();
                    willEventTab.reset();
                    // reset() cleared the flag. It is set again so the refreshed tab is not loaded
                    // a second time on the next tab switch.
                    requestTab.firstLoaded = true;
                    getAdapter().clearDataList();
                    getAdapter().notifyDataSetChanged();
                    mIsRefresh = false;
                }

                if (resultDataList != null && !resultDataList.isEmpty()) {
                    // A short page means the server has no more rows. Example: with limit 20 and
                    // 12 returned, the tab is marked fully loaded.
                    if (resultDataList.size() < limit) {
                        requestTab.isAllArticlesLoaded = true;
                        LogUtils.LOGD(TAG, "読み込み完了（limit分なかった）");
                    }

                    for (Article article : resultDataList) {
                        // Each article is flagged by whether its start date is a holiday.
                        article.setHoliday(isHoliday(article.getStartAt()));
                    }

                    // アダプタの表示リストにデータセット 本日のみヘッダ生成をスキップ
                    if (requestTab.equals(nowEventTab)) {
                        // 本日用ヘッダ無し
                        for (Article article : resultDataList) {
                            requestTab.eventList.add(new ArticleWrapper(article));
                        }
                    } else {
                        // The other tabs pass their current row count to createArticleWrappers
                        // along with the new articles.
                        requestTab.eventList.addAll(ArticleWrapper.createArticleWrappers(requestTab.eventList.size(), resultDataList));
                    }

                    getAdapter().notifyDataSetChanged();
                } else {
                    // A null or empty response also ends paging for this tab.
                    requestTab.isAllArticlesLoaded = true;
                    LogUtils.LOGD(TAG, "読み込み完了（データが返ってこなかった）");
                }

                // The page and loading flag are stored on the requesting tab, which need not be
                // the one on screen.
                requestTab.currentPage = page;
                // ロードフラグを落とす
                requestTab.isLoading = false;

                setListShown(true);

                if (getLoadingFooterView() != null) {
                    getLoadingFooterView().setVisibility(View.GONE);
                }
                if (getSwipeRefreshLayout() != null) {
                    getSwipeRefreshLayout().setRefreshing(false);
                }

                // 現在ページ対応
                mCurrentPage = mCurrentTab.currentPage;
                // ローディングフラグ
                mIsLoading = mCurrentTab.isLoading;
                // 全記事読み込み済みか
                mIsAllArticlesLoaded = mCurrentTab.isAllArticlesLoaded;

                // 初回記事読み込み終了時にローディング画面のレイアウトパラメータを通常に戻す
                if (mCurrentTab.currentPage == 1) {
                    // After the first page, the footer goes back from full height to normal size.
                    getLoadingFooterView().setLayoutParams(mFooterNormalLayoutParams);
                }
            }

            @Override
            public void updateViewOnFailure(int errorCode, String errorMsg) {
            }

            @Override
            public void connectedSuccess(List<Article> response) {
                resultDataList = response;
            }

            @Override
            public void connectedFailure(CouplesError error) {
                super.connectedFailure(error);
                // A failed request clears the loading flag. If the tab still has no rows,
                // firstLoaded is cleared so the next switch to the tab retries.
                requestTab.isLoading = false;
                if (requestTab.eventList.isEmpty()) {
                    requestTab.firstLoaded = false;
                }

                // 現在ページ対応
                mCurrentPage = mCurrentTab.currentPage;
                // ローディングフラグ
                mIsLoading = mCurrentTab.isLoading;
            }
        });
    }

    @Override
    public void onRefresh() {
        // Only the current tab's paging is cleared here. The other tabs and the adapter are
        // cleared when the refreshed response arrives.
        mCurrentTab.currentPage = 0;
        mCurrentTab.isLoading = false;
        mCurrentTab.isAllArticlesLoaded = false;
        super.onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only wrappers that report isArticle open an article. Header rows and null items are
        // ignored.
        final ArticleWrapper articleWrapper = (ArticleWrapper) getListView().getItemAtPosition(position);
        if (articleWrapper != null && articleWrapper.isArticle()) {
            onArticleClick(articleWrapper.getArticle());
        }
    }

    @Override
    protected void stopMovieAdapterItem(int position) {
        // NOP
    }

    @Override
    protected List<Long> getHoldArticleId(boolean updateList) {
        // Delegates to the adapter's collector of article ids.
        return ((EventContentAdapter)getAdapter()).getHoldArticleId(updateList);
    }

    /**
     * Rows are the ranking list, including the tab slot, followed by the current tab's event list.
     * Positions past the ranking are shifted by the ranking size.
     */
    protected class EventContentAdapter extends DataListAdapter<ArticleWrapper> {
        private LayoutInflater mLayoutInflater;
        private View.OnClickListener mTabClickListener;
        /**
         * Header rows get this empty listener, so the row itself takes the tap and does not open
         * an article.
         */
        private View.OnClickListener mIgnoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //NOP
            }
        };
        /**
         * Rows whose position is beyond the highest already animated one, starting after position
         * 5, slide in once. Example: scrolling to position 6 animates it, but scrolling back to 4
         * does not.
         */
        private static final int ANIMATION_START_POSITION = 5;
        private static final long ANIMATION_DURATION_LILLIS = 400;
        private int mAnimatedPosition = ANIMATION_START_POSITION;

        private List<ArticleWrapper> mRankingList = new ArrayList<>();

        EventContentAdapter(Context context, TabItem currentTab, View.OnClickListener tabClickListener) {
            super(context, 0, true);
            mTabClickListener = tabClickListener;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The adapter starts on the list of the tab passed in.
            setDataList(currentTab.eventList);
        }

        public void setRankingList(List<Article> rankingList) {
            List<ArticleWrapper> wrappers = new ArrayList<>();
            for (Article article : rankingList) {
                wrappers.add(new ArticleWrapper(article));
            }
            // Wrappers are appended to any existing ones, so callers clear the list first when
            // replacing it.
            mRankingList.addAll(wrappers);
        }

        public boolean hasRankingList() {
            return !mRankingList.isEmpty();
        }

        public void clearRankingList() {
            mRankingList.clear();
        }

        @Override
        public ArticleWrapper getItem(int position) {
            // Example with 4 ranking slots: position 2 is a ranking row, and position 6 is item 2
            // of the tab's list.
            if (position < mRankingList.size()) {
                return mRankingList.get(position);
            } else {
                return super.getItem(position - mRankingList.size());
            }
        }

        public void changeTab(TabItem tabItem) {
            // Points the adapter at another tab's list and redraws it.
            setDataList(tabItem.eventList);
            notifyDataSetChanged();
        }

        public void addDataList(TabItem tabItem, List<Article> dataList) {
            // The converted articles are added to the tab's own list, which then becomes the
            // adapter's data.
            tabItem.eventList.addAll(transformByAddData(dataList));
            setDataList(tabItem.eventList);
            notifyDataSetChanged();
        }

        public int getCount() {
            // The total row count is the tab rows plus the ranking slots.
            return super.getCount() + mRankingList.size();
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            ArticleWrapper item = getItem(position);
            int viewType = getItemViewType(position);
            ViewType type = ViewType.findById(viewType);
            switch (type) {
                case RANKING:
                    itemView = getRankingView(item.getArticle(), itemView, position);
                    break;
                case TAB:
                    itemView = getTabView(itemView);
                    break;
                case HEADER:
                    itemView = getHeaderView(item, itemView);
                    break;
                case ARTICLE:
                    itemView = getArticleView(item.getArticle(), itemView);
                    break;
            }

            // アニメーション
            if (position > mAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_date_content);
                animation.setDuration(ANIMATION_DURATION_LILLIS);
                itemView.startAnimation(animation);
                mAnimatedPosition = position;
            }
            return itemView;
        }

        public View getRankingView(Article item, View convertView, int position) {
            // A new row is inflated on each call, and convertView is not reused.
            View itemView = mLayoutInflater.inflate(R.layout.item_date_movie_ranking, null);
            ArticleMovieRankingView articleMovieRankingView = (ArticleMovieRankingView) itemView.findViewById(R.id.movie);
            articleMovieRankingView.setImageSize(getContext().getResources().getDimensionPixelSize(R.dimen.trend_movie_thumbnail_width), getContext().getResources().getDimensionPixelSize(R.dimen.trend_movie_thumbnail_height));
            // The rank shown is position plus 1, which is right because ranking rows start at
            // position 0.
            articleMovieRankingView.setRinking(position + 1);
            articleMovieRankingView.setArticle(item);
            articleMovieRankingView.setTag(item);
            // Rows built while the page is shown are passed to addInTrend.
            if (isShown()) {
                addInTrend(item);
            }

            return itemView;
        }

        public View getTabView(View convertView) {
            // カスタムVIEWを作成
            TabViewHolder holder = new TabViewHolder();
            View itemView = mLayoutInflater.inflate(R.layout.item_date_movie_tab, null);

            holder.rankingReadmore = itemView.findViewById(R.id.ranking_read_more_layout);

            holder.nowTab = (TrendTabView) itemView.findViewById(R.id.trend_movie_tab_now);
            holder.weekendTab = (TrendTabView) itemView.findViewById(R.id.trend_movie_tab_weekend);
            holder.willTab = (TrendTabView) itemView.findViewById(R.id.trend_movie_tab_will);

            holder.rankingReadmore.setOnClickListener(mTabClickListener);
            holder.nowTab.setOnClickListener(mTabClickListener);
            holder.weekendTab.setOnClickListener(mTabClickListener);
            holder.willTab.setOnClickListener(mTabClickListener);

            holder.nowTab.setTag(holder);
            holder.weekendTab.setTag(holder);
            holder.willTab.setTag(holder);

            if (mCurrentTab == nowEventTab) {
                holder.nowTab.setChecked(true);
            } else if (mCurrentTab == weekendEventTab) {
                holder.weekendTab.setChecked(true);
            } else {
                holder.willTab.setChecked(true);
            }

            return itemView;
        }

        public View getArticleView(Article item, View convertView) {
            View itemView;
            itemView = mLayoutInflater.inflate(R.layout.item_date_movie, null);

            ArticleMovieView articleMovieView = (ArticleMovieView) itemView.findViewById(R.id.article);
            articleMovieView.setArticle(item);
            articleMovieView.setTag(item);

            //左日付け表示かどうか
            if (mCurrentTab.equals(nowEventTab)) {
                articleMovieView.setLeftDateVisibility(View.GONE);
            } else {
                articleMovieView.setLeftDateVisibility(View.VISIBLE);
            }

            if (isShown()) {
                addInTrend(item);
            }

            return itemView;
        }

        public View getHeaderView(ArticleWrapper wrapper, View convertView) {
            View itemView;
            itemView = mLayoutInflater.inflate(R.layout.item_trend_month_header, null);
            itemView.setOnClickListener(mIgnoreClickListener);

            TextView month = (TextView) itemView.findViewById(R.id.item_trend_month_header_text);
            // The month text comes from the wrapper's header date, formatted by
            // DateUtils.getYearMonth.
            month.setText(DateUtils.getYearMonth(getContext(), wrapper.getHeaderDate().getTime()));


            if (isShown()) {
                addInTrend(wrapper.getArticle());
            }

            return itemView;
        }

        /**
         * ViewTypeの要素数を返します。
         */
        @Override
        public int getViewTypeCount() {
            return ViewType.values().length;
        }

        /**
         * 指定したpositionのViewを取得する時のViewTypeを返します。
         */
        @Override
        public int getItemViewType(int position) {
            // The last ranking slot is the tab row. With an empty ranking, the size minus one is
            // -1, so position 0 falls to the article branch and no tab row is shown.
            int viewTypeId = 0;
            if (position < mRankingList.size()-1) {
                viewTypeId = ViewType.RANKING.getViewTypeId();

            } else if (position == mRankingList.size()-1 ){
                viewTypeId = ViewType.TAB.getViewTypeId();

            } else {
                ArticleWrapper item = getItem(position);
                if (item.isHeader()) {
                    viewTypeId = ViewType.HEADER.getViewTypeId();
                } else {
                    viewTypeId = ViewType.ARTICLE.getViewTypeId();
                }
            }
            return viewTypeId;
        }

        /*
         * リスト内にある記事IDを取得する
         * param : 表示中の記事のすべて取得する場合は true
         */
        private List<Long> getHoldArticleId(boolean printAllData){
            // With true, every adapter position is walked, ranking slots included. With false,
            // only the current tab's list is walked. Ad-network articles are skipped in both
            // cases.
            List<Long> articleIds = new ArrayList<Long>();

            if (printAllData) {
                for (int i=0; i<getCount(); i++) {
                    ArticleWrapper articleWrapper = this.getItem(i);
                    if (articleWrapper.isArticle()){
                        Article article = articleWrapper.getArticle();

                        // アドネットワーク広告は除外
                        if (article.isAdNetwork()) {
                            continue;
                        }

                        LogUtils.LOGE("notifyArticleList", "記事ID[" + article.getArticleId() + "] 記事タイトル[" + article.getTitle() + "]");
                        articleIds.add(Long.valueOf(article.getArticleId()));
                    }
                }
            } else {
                for (ArticleWrapper articleWrapper : mCurrentTab.eventList) {
                    if (articleWrapper.isArticle()){
                        Article article = articleWrapper.getArticle();

                        // アドネットワーク広告は除外
                        if (article.isAdNetwork()) {
                            continue;
                        }

                        LogUtils.LOGE("notifyArticleList", "記事ID[" + article.getArticleId() + "] 記事タイトル[" + article.getTitle() + "]");
                        articleIds.add(Long.valueOf(article.getArticleId()));
                    }
                }
            }

            return articleIds;
        }

        /**
         * Kept as the tag on each tab button, so the click listener can reset all three checked
         * states.
         */
        private class TabViewHolder {
            public TrendTabView nowTab;
            public TrendTabView weekendTab;
            public TrendTabView willTab;
            public View rankingReadmore;
        }
    }

    /**
     * Holds one tab's rows and paging state so each tab keeps its place across switches.
     */
    private static class TabItem {
        List<ArticleWrapper> eventList = new ArrayList();
        private final int scheduleTagId;
        private int currentPage;
        private boolean firstLoaded;
        private boolean isAllArticlesLoaded;
        private boolean isLoading;

        TabItem(int scheduleTagId) {
            this.scheduleTagId = scheduleTagId;
            // Sets the starting state: page 0, not loaded, not loading, no rows.
            init();
        }

        void init() {
            this.firstLoaded = false;
            this.currentPage = 0;
            this.isAllArticlesLoaded = false;
            this.isLoading = false;
            this.eventList.clear();
        }

        /**
         * Returns the tab to its starting state and keeps its schedule tag.
         */
        void reset() {
            init();
        }

        /**
         * Two tabs are equal when their schedule tags match. Otherwise the check falls back to
         * identity.
         */
        @Override
        public boolean equals(Object object) {
            if (object instanceof TabItem) {
                TabItem other = (TabItem) object;
                if (other.scheduleTagId == this.scheduleTagId) {
                    return true;
                }
            }
            return super.equals(object);
        }
    }
}
