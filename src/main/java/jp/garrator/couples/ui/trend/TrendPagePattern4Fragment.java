/*
 * Shows an event listing split into two tabs, each a TabItem that keeps its own row list and
 * paging state, with a header holding the tab switches shown only when the category has a top
 * article. The adapter renders whichever tab's list is current, and changeTab points it at another
 * tab's list. Whenever the tab changes or a request returns, the selected tab's page, loading and
 * completion flags are copied into the base-class fields mCurrentPage, mIsLoading and
 * mIsAllArticlesLoaded. Page-1 loads also refresh the top article. apiCall appends each response
 * to the tab that sent the request.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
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
import jp.garrator.couples.ui.AbstractListLoadingFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.trend.ArticleEventView;
import jp.garrator.couples.view.trend.TrendTabView;

/**
 * イベント一覧
 */
public class TrendPagePattern4Fragment extends AbstractTrendPageFragment {

    /**
     * Maps list row kinds to adapter view-type ids; getViewTypeCount returns the number of
     * constants, so the ids must stay 0 up to that count minus one, as Android adapters require.
     */
    private enum ViewType {
        HEADER(0), ARTICLE(1);

        private int mViewTypeId;

        ViewType(int viewTypeID) {
            mViewTypeId = viewTypeID;
        }

        public int getViewTypeId() {
            return mViewTypeId;
        }

        /**
         * Linear search over the constants, so findById(0) gives HEADER and findById(1) gives
         * ARTICLE.
         */
        public static ViewType findById(int id) {
            for (ViewType type : ViewType.values()) {
                if (type.getViewTypeId() == id) {
                    return type;
                }
            }
            // 該当なしは記事として扱う
            return ViewType.ARTICLE;
        }

        /**
         * Picks the row kind from the wrapper itself; getItemViewType relies on this to choose
         * between the two inflaters in getView.
         */
        public static ViewType valueOf(ArticleWrapper articleWrapper) {
            return articleWrapper.isHeader() ? ViewType.HEADER : ViewType.ARTICLE;
        }
    }

    private static final String TAG = TrendPagePattern4Fragment.class.getSimpleName();

    /**
     * Each tab carries the tag id passed to requestEventSchedules; the first tab is selected until
     * a tab click changes mCurrentTab.
     */
    private TabItem nowEventTab = new TabItem(100);
    private TabItem willEventTab = new TabItem(101);
    private TabItem mCurrentTab = nowEventTab;

    /**
     * Both are built in onCreateView: the first keeps the loading footer close to full screen
     * height while a tab's first page loads, the normal one takes over once page 1 has arrived.
     */
    protected AbsListView.LayoutParams mFooterFirstLayoutParams;
    protected AbsListView.LayoutParams mFooterNormalLayoutParams;

    /**
     * Paging state for one tab, kept separately so switching tabs keeps each tab's rows and page
     * position.
     */
    private static class TabItem {

        /**
         * The adapter is given this very list through setDataList, so rows appended here show up
         * after notifyDataSetChanged; init clears it in place so the adapter's reference stays
         * valid.
         */
        List<ArticleWrapper> eventList = new ArrayList<ArticleWrapper>();
        private boolean firstLoaded;
        private int currentPage;
        private boolean isAllArticlesLoaded;
        private boolean isLoading;

        private final int scheduleTagId;

        TabItem(int scheduleTagId) {
            this.scheduleTagId = scheduleTagId;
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
         * Returns the tab to its unloaded state, so its next selection or request starts again
         * from page 1.
         */
        void reset() {
            init();
        }

        /**
         * Two tabs are equal when their tag ids match; any other object falls back to Object
         * identity.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof TabItem) {
                final TabItem item = (TabItem)o;
                if (scheduleTagId == item.scheduleTagId) {
                    return true;
                }
            }
            return super.equals(o);
        }

    }

    /**
     * Only the category id goes into the arguments, under the key "bundle_categoryId".
     */
    public static TrendPagePattern4Fragment newInstance(ArticleCategoryV3 articleCategory) {
        TrendPagePattern4Fragment fragment = new TrendPagePattern4Fragment();
        Bundle bundle = new Bundle();
        bundle.putLong("bundle_categoryId", articleCategory.getIdentity());
        fragment.setArguments(bundle);
        return fragment;
    }

    public TrendPagePattern4Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAreaOption(true);
        setHolidayList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The first-load footer height is the display height minus 60dp in pixels; if 60dp
        // converts to 180px on a 1920px display, the footer is 1740px tall.
        final int displayHeight = Utils.getDispHeight(getFragmentActivity());
        final int height1stItem = displayHeight - Utils.dp2px(getFragmentActivity(), 60.0F);
        mFooterFirstLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height1stItem);
        mFooterNormalLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);

        return view;
    }

    /**
     * The adapter starts on the list of whichever tab is current when it is created.
     */
    @Override
    public AbstractListLoadingFragment.DataListAdapter createAdapter() {
        return new EventContentAdapter(getFragmentActivity(), mCurrentTab);
    }

    /**
     * Without a top article no header is built, so the tab switches are never shown and the list
     * stays on the current tab.
     */
    @Override
    protected View getHeaderView(LayoutInflater inflater) {
        View headerView = null;
        Article article = getArticleCategory().getTopArticle();
        // トップ記事があったらヘッダ表示
        if (article != null) {
            headerView = inflater.inflate(R.layout.item_date_content_header_event, null);
            headerView.setPadding(0, getListPaddingTop(), 0, 0);
        }
        if (headerView == null) {
            return null;
        }

        final TrendTabView nowTabView = (TrendTabView)headerView.findViewById(R.id.trend_event_tab_now);
        final TrendTabView willTabView = (TrendTabView)headerView.findViewById(R.id.trend_event_tab_will);

        final View.OnClickListener tabClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The target tab comes from the clicked view's id.
                TabItem nextTab = null;
                switch (v.getId()) {
                case R.id.trend_event_tab_now:
                    nextTab = nowEventTab;
                    break;
                case R.id.trend_event_tab_will:
                    nextTab = willEventTab;
                    break;
                default:
                    break;
                }
                // Reselecting the current tab does nothing; notifyArticleList runs before
                // mCurrentTab and the adapter change, so it still sees the rows of the tab being
                // left.
                if (mCurrentTab != nextTab) {
                    {
                        notifyArticleList();
                    }

                    if (nextTab.equals(nowEventTab)) {
                        nowTabView.setChecked(true);
                        willTabView.setChecked(false);
                    }
                    else {
                        nowTabView.setChecked(false);
                        willTabView.setChecked(true);
                    }

                    // 状態を切り替える
                    mCurrentTab = nextTab;
                    // 同期
                    mCurrentPage = mCurrentTab.currentPage;
                    // Copying these flags lets the base paging logic continue where this tab
                    // stopped rather than carrying over the other tab's page number.
                    mIsLoading = mCurrentTab.isLoading;
                    mIsAllArticlesLoaded = mCurrentTab.isAllArticlesLoaded;

                    // adapter切替
                    ((EventContentAdapter)getAdapter()).changeTab(mCurrentTab);
                    // 初回ロードしてない場合は呼ぶ
                    if (!mCurrentTab.firstLoaded) {
                        // A tab never loaded requests page 1 and shows the tall footer as its
                        // loading placeholder; a loaded tab just shows its stored rows.
                        getListByApi(1);
                        getLoadingFooterView().setLayoutParams(mFooterFirstLayoutParams);
                        getLoadingFooterView().setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        nowTabView.setOnClickListener(tabClick);
        willTabView.setOnClickListener(tabClick);

        // The initial checked state follows mCurrentTab, so a rebuilt header keeps showing the tab
        // the user last chose.
        if (mCurrentTab.equals(nowEventTab)) {
            nowTabView.setChecked(true);
        }
        else {
            willTabView.setChecked(true);
        }

        return headerView;
    }

    @Override
    protected void onChangeArea() {
        // Both tabs are emptied before the base class reacts to the area change, so neither shows
        // events from the previous area.
        nowEventTab.reset();
        willEventTab.reset();
        super.onChangeArea();
    }

    @Override
    protected void getListByApi(final int requestPage) {
        // トップ記事の更新
        if (requestPage == 1) {
            // On page 1 the top article is fetched in a separate request; it is saved in
            // connectedSuccess and shown in updateViewOnSuccess, and a failure leaves the existing
            // top article untouched.
            getArticleCategory().requestArticleList(getArticleCategory().getArticleAreaId(), 1, 0,
                    new RequestResult<ArticleResponseDataList>(this) {

                        @Override
                        public void connectedSuccess(ArticleResponseDataList responseData) {
                            // トップ記事を保存する
                            getArticleCategory().updateTopArticle(responseData.getStrTopArticle());
                        }

                        @Override
                        public void updateViewOnSuccess(ArticleResponseDataList dbData) {
                            // トップ記事の表示を更新
                            setTopArticle(getArticleCategory().getTopArticle());
                            // 表示の更新
                            setListShown(true);
                        }

                        @Override
                        public void updateViewOnFailure(int errorCode, String message) {
                        }

                    });
        }
        // The event list itself is requested through the base implementation in both cases.
        super.getListByApi(requestPage);
    }

    @Override
    protected void apiCall(final int requestPage, final int limit, final RequestResult<List<Article>> callback) {
        // The requesting tab is captured so the response lands in that tab even if the user
        // switches tabs before it returns, while the mirrored base flags always follow
        // mCurrentTab.
        final TabItem requestTab = mCurrentTab;
        // Marking the tab loaded before the request stops a tab switch from starting a second
        // first-page request while this one is pending.
        requestTab.firstLoaded = true;
        mIsLoading = mCurrentTab.isLoading = true;

        getArticleCategory().requestEventSchedules(requestTab.scheduleTagId,
                getArticleCategory().getArticleAreaId(),
                requestPage,
                limit, new RequestResult<List<Article>>(this) {

                    // Holds the network result between connectedSuccess and updateViewOnSuccess;
                    // the latter works from this field, not from its dbData argument.
                    List<Article> resultDataList;

                    @Override
                    public void connectedSuccess(List<Article> responseData) {
                        resultDataList = responseData;
                    }

                    @Override
                    public void connectedFailure(CouplesError error) {
                        // On failure the tab stops loading, and if it has no rows yet firstLoaded
                        // is cleared so the next switch to it retries page 1; mIsAllArticlesLoaded
                        // is left as it was.
                        super.connectedFailure(error);
                        // リクエストタブのLoadingフラグをfalseに更新
                        requestTab.isLoading = false;
                        if (requestTab.eventList.isEmpty()) {
                            requestTab.firstLoaded = false;
                        }
                        // 同期
                        mCurrentPage = mCurrentTab.currentPage;
                        mIsLoading = mCurrentTab.isLoading;
                        return;
                    }

                    @Override
                    public void updateViewOnSuccess(List<Article> dbData) {

                        // 初回データ読み込みであることを通知する
                        finishInitialLoad();

                        // リフレッシュ処理
                        if (mIsRefresh) {
                            // A refresh resets both tabs and clears the adapter before new rows
                            // are added; requestTab.firstLoaded is set again because reset cleared
                            // it, while the other tab reloads on its next selection.
                            nowEventTab.reset();
                            willEventTab.reset();
                            ((EventContentAdapter)getAdapter()).clearDataList();
                            ((EventContentAdapter)getAdapter()).notifyDataSetChanged();
                            requestTab.firstLoaded = true;
                            mIsRefresh = false;
                        }

                        // A null or empty response marks the tab fully loaded. A pending refresh
                        // is applied before this, so the previous entries are cleared.
                        if (resultDataList == null || resultDataList.isEmpty()) {
                            //読み込み完了
                            requestTab.isAllArticlesLoaded = true;
                            LogUtils.LOGD(TAG, "読み込み完了（データが返ってこなかった）");
                        } else {
                            // A short page ends paging but is still appended: with limit 20 and 12
                            // results, the 12 rows are added and no further page is requested.
                            if(resultDataList.size() < limit) {
                                //読み込み完了
                                requestTab.isAllArticlesLoaded = true;
                                LogUtils.LOGD(TAG, "読み込み完了（limit分なかった）");
                            }

                            {
                                for(Article article : resultDataList) {
                                    // Each event is flagged as a holiday from its start time
                                    // before it is wrapped.
                                    article.setHoliday(isHoliday(article.getStartAt()));
                                }
                                // The first tab wraps each article directly; the other tab passes
                                // its current row count with the new articles to
                                // createArticleWrappers and appends whatever that returns, which
                                // is how header rows can enter this list.
                                if (requestTab.equals(nowEventTab)) {
                                    for(Article article : resultDataList) {
                                        requestTab.eventList.add(new ArticleWrapper(article));
                                    }
                                }
                                else {
                                    requestTab.eventList.addAll(ArticleWrapper.createArticleWrappers(requestTab.eventList.size(), resultDataList));
                                }
                                ((EventContentAdapter)getAdapter()).notifyDataSetChanged();
                            }
                        }

                        // The page number advances only after a successful response, so a failed
                        // request leaves the same page to be requested again.
                        requestTab.currentPage = requestPage;
                        requestTab.isLoading = false;

                        //表示内容の更新
                        setListShown(true);
                        if (getLoadingFooterView() != null) {
                            getLoadingFooterView().setVisibility(View.GONE);
                        }
                        if (getSwipeRefreshLayout() != null) {
                            getSwipeRefreshLayout().setRefreshing(false);
                        }
                        // Mirrored from mCurrentTab rather than requestTab, so a response for a
                        // hidden tab does not overwrite the visible tab's paging flags.
                        mCurrentPage = mCurrentTab.currentPage;
                        mIsLoading = mCurrentTab.isLoading;
                        mIsAllArticlesLoaded = mCurrentTab.isAllArticlesLoaded;
                        // 1ページ目読み込み後はフッターを通常サイズに戻す
                        if (mCurrentTab.currentPage == 1) {
                            // After the first page the footer drops the near-full-screen height
                            // used as the initial placeholder.
                            getLoadingFooterView().setLayoutParams(mFooterNormalLayoutParams);
                        }
                    }

                    @Override
                    public void updateViewOnFailure(int errorCode, String message) {
                        return;
                    }

                });
    }

    @Override
    public void onRefresh() {
        // Only the current tab's paging flags are reset here; its rows are cleared when the
        // refreshed response arrives in updateViewOnSuccess with mIsRefresh set.
        mCurrentTab.currentPage = 0;
        mCurrentTab.isLoading = false;
        mCurrentTab.isAllArticlesLoaded = false;
        super.onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row, header or article, is an ArticleWrapper, and its article is passed on to
        // onArticleClick.
        ArticleWrapper articleWrapper = (ArticleWrapper)getListView().getItemAtPosition(position);
        Article article = articleWrapper.getArticle();
        onArticleClick(article);
    }

    @Override
    protected List<Long> getHoldArticleId(boolean notifySystem) {
        return ((EventContentAdapter)getAdapter()).getHoldArticleId(notifySystem);
    }

    @Override
    protected void stopMovieAdapterItem(int position) {

    }

    /**
     * Renders a tab's wrappers as month header rows or event rows, animating rows as they first
     * appear past the top few.
     */
    protected class EventContentAdapter extends DataListAdapter<ArticleWrapper> {

        private static final int ANIMATION_START_POSITION = 5;
        private static final long ANIMATION_DURATION_LILLIS = 400;
        private LayoutInflater mLayoutInflater;
        /**
         * Tracks the highest position animated so far: the first getView for position 6 animates
         * and sets this to 6, while positions up to 5 and rows shown again do not animate.
         */
        private int mAnimatedPosition = ANIMATION_START_POSITION;

        public EventContentAdapter(Context context, TabItem currentTab) {
            super(context, 0, true);
            setDataList(currentTab.eventList);
            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Swapping the backing list is enough to show another tab because each tab owns its list.
         */
        public void changeTab(TabItem tabItem) {
            setDataList(tabItem.eventList);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArticleWrapper itemData = getItem(position);
            int viewType = getItemViewType(position);
            ViewType targetViewType = ViewType.findById(viewType);
            switch (targetViewType) {
            case HEADER:
                convertView = getHeaderView(itemData, convertView);
                break;
            case ARTICLE:
                convertView = getArticleView(itemData, convertView);
                break;
            }

            if (position > mAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_date_content);
                animation.setDuration(ANIMATION_DURATION_LILLIS);
                convertView.startAnimation(animation);
                mAnimatedPosition = position;
            }
            return convertView;
        }

        private View getArticleView(ArticleWrapper articleWrapper, View convertView) {
            Article article = articleWrapper.getArticle();

            // A new row layout is inflated on each call; convertView is not reused.
            convertView = mLayoutInflater.inflate(R.layout.item_date_event, null);
            ArticleEventView articleEventView = (ArticleEventView)convertView.findViewById(R.id.article);
            articleEventView.setArticle(article);
            articleEventView.setTag(article);
            // The left date column is shown only while the second tab is current.
            if (mCurrentTab.equals(willEventTab)) {
                articleEventView.setLeftDateVisibility(ArticleEventView.VISIBLE);
            }
            else {
                articleEventView.setLeftDateVisibility(ArticleEventView.GONE);
            }
            // Articles are passed to addInTrend only while the fragment reports itself shown.
            if (TrendPagePattern4Fragment.this.isShown()) {
                addInTrend(article);
            }
            return convertView;
        }

        /**
         * Set on header rows so taps on them are consumed.
         */
        private final View.OnClickListener mIgnoreClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Do Nothing.
            }
        };

        private View getHeaderView(ArticleWrapper articleWrapper, View convertView) {
            convertView = mLayoutInflater.inflate(R.layout.item_trend_month_header, null);
            convertView.setOnClickListener(mIgnoreClickListener);
            TextView headerText = (TextView)convertView.findViewById(R.id.item_trend_month_header_text);
            // The header label is the year and month of the wrapper's header date.
            headerText.setText(DateUtils.getYearMonth(getContext(), articleWrapper.getHeaderDate().getTime()));
            if (TrendPagePattern4Fragment.this.isShown()) {
                addInTrend(articleWrapper.getArticle());
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return ViewType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            ArticleWrapper articleWrapper = getItem(position);
            return ViewType.valueOf(articleWrapper).getViewTypeId();
        }

        /**
         * With notifySystem the ids come from the adapter's current rows, otherwise from
         * mCurrentTab's list; both paths skip header rows and ad-network articles and log each id
         * collected.
         */
        private List<Long> getHoldArticleId(boolean notifySystem) {
            List<Long> articleIds = new ArrayList<Long>();
            if (notifySystem) {
                for (int i = 0; i < getCount(); i++) {
                    ArticleWrapper item = getItem(i);
                    if (item.isArticle()) {
                        Article article = item.getArticle();
                        if (!article.isAdNetwork()) {
                            LogUtils.LOGE("notifyArticleList", "記事ID[" + article.getArticleId() + "] 記事タイトル[" + article.getTitle() + "]");
                            articleIds.add(article.getArticleId());
                        }
                    }
                }
            }
            else {
                for (ArticleWrapper item : mCurrentTab.eventList) {
                    if (item.isArticle()) {
                        Article article = item.getArticle();
                        if (!article.isAdNetwork()) {
                            LogUtils.LOGE("notifyArticleList", "記事ID[" + article.getArticleId() + "] 記事タイトル[" + article.getTitle() + "]");
                            articleIds.add(article.getArticleId());
                        }
                    }
                }
            }

            return articleIds;
        }
    }

}
