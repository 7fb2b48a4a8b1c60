/*
 * Shows a paged list that is first filled from a local database read and then replaced or extended
 * by pages fetched through the subclass's apiCall. The base class runs initialFindDbInBackground,
 * and finishInitialFoundData shows those rows and requests page 1. After that, scrolling to the
 * bottom requests each next page. Each request captures the current request generation, so a
 * pull-to-refresh makes older callbacks return early. setListView must be called before
 * onActivityCreated attaches the adapter to mListView. A failed call blocks new requests for
 * ERROR_INTERVAL time units.
 */
package jp.garrator.couples.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

/**
 * The unchecked suppression covers the cast in DataListAdapter.addDataList, which assumes that
 * untransformed lists already hold T.
 */
@SuppressWarnings("unchecked")
abstract public class AbstractListLoadingFragment<T>
        extends AbstractLoadingFragment<List<T>>
        implements SwipeRefreshLayout.OnRefreshListener, ListView.OnScrollListener,
        ListView.OnItemClickListener {

    private static final String TAG = AbstractListLoadingFragment.class.getSimpleName();

    /**
     * Length of the back-off after a failed API call, compared in hasError against differences of
     * TimeHelper.getCurrentTime() values.
     */
    private static final long ERROR_INTERVAL = 5;

    //=====VIEW系=====//
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Footer shown while a next page loads and hidden again on success or failure; it stays null
     * when setListView got none.
     */
    private View mLoadingFooterView;

    //=====list系=====//
    private DataListAdapter mAdapter;
    /**
     * Last page applied; 0 means none, so page 1 is the next one getListByApi accepts.
     */
    protected int mCurrentPage;
    protected boolean mIsLoading;
    protected boolean mIsRefresh;
    /**
     * Set when a page comes back short or empty; it stops onScroll from requesting more until
     * onRefresh clears it.
     */
    protected boolean mIsAllArticlesLoaded;
    /**
     * True while rows from the database are on screen, so the first non-empty API page replaces
     * them instead of being appended.
     */
    private boolean mAddedDbData;
    private int mApiLimit = 50;

    /**
     * Time of the last failed call, or 0 when no failure blocks requests.
     */
    private long apiErrorTimeMillis;

    /**
     * Incremented on refresh so responses of earlier requests are ignored.
     */
    private int mRequestGeneration;

    public AbstractListLoadingFragment() {
    }

    public DataListAdapter getAdapter() {
        return mAdapter;
    }

    abstract public DataListAdapter createAdapter();

    public ListView getListView() {
        return mListView;
    }

    protected SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    protected View getLoadingFooterView() {
        return mLoadingFooterView;
    }

    /**
     * Registers this fragment as scroll, item click and refresh listener. Header and footer are
     * added only when the list has none yet, so a second call for a recreated view does not
     * duplicate them. The footer starts hidden.
     */
    public void setListView(@NonNull ListView listView, @Nullable SwipeRefreshLayout swipeRefreshLayout, @Nullable View headerView, @Nullable View loadingFooterView) {
        mListView = listView;
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        if (swipeRefreshLayout != null) {
            mSwipeRefreshLayout = swipeRefreshLayout;
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
        if (headerView != null && mListView.getHeaderViewsCount() == 0) {
            mListView.addHeaderView(headerView);
        }
        if (loadingFooterView != null) {
            mLoadingFooterView = loadingFooterView;
            if (mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(mLoadingFooterView);
            }
            mLoadingFooterView.setVisibility(View.GONE);
        }
    }

    protected void setApiLimit(int limit) {
        mApiLimit = limit;
    }

    @Override
    abstract protected List<T> initialFindDbInBackground();

    /**
     * Shows database rows in place of any current ones, or reports the list as not shown when
     * there are none, then starts the page 1 request. Returning false keeps the base class from
     * calling finishInitialLoad here. The API success callback calls it instead, so if the first
     * request fails, the database load runs again on the next onActivityCreated.
     */
    @Override
    protected boolean finishInitialFoundData(List<T> result) {
        if (result != null && !result.isEmpty()) {
            mAdapter.clearDataList();
            mAdapter.addDataList(result);
            mAddedDbData = true;
            setListShown(true);
        } else {
            setListShown(false);
        }
        getListByApi(1);
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created once and kept, so rows survive a recreated view; the base class's
        // database task delivers its result later on the main thread, after this assignment.
        if (mAdapter == null) {
            mAdapter = createAdapter();
        }
        mListView.setAdapter(mAdapter);
    }

    /**
     * API通信で記事リストを取得する
     *
     * @param page 取得ページ
     */
    protected void getListByApi(final int page) {
        // Rejects pages already applied, a second request while one is in flight, and any request
        // during the error back-off. Example: with mCurrentPage 2, page 3 passes and page 2 is
        // dropped; after onRefresh sets it to 0, page 1 passes again.
        if (page <= mCurrentPage || mIsLoading || hasError()) return;
        mIsLoading = true;
        final int generation = mRequestGeneration;

        apiErrorTimeMillis = 0;

        LogUtils.LOGD(TAG, "APIコール：ページ " + page);
        apiCall(page, mApiLimit, new RequestResult<List<T>>(this) {
            // Holds the response from connectedSuccess until updateViewOnSuccess applies it; if it
            // is still null there, the empty-page branch runs.
            List<T> resultDataList;

            @Override
            public void connectedSuccess(List<T> response) {
                if (generation != mRequestGeneration) return;
                resultDataList = response;
                mIsLoading = false;
            }

            @Override
            public void updateViewOnSuccess(List<T> dbData) {
                if (generation != mRequestGeneration) return;
                // The initial load counts as finished only once API data has been handled, which
                // pairs with the false returned from finishInitialFoundData.
                finishInitialLoad();
                if (resultDataList != null && !resultDataList.isEmpty()) {
                    // Example: with mApiLimit 50, a page of 30 rows marks the list complete, while
                    // a page of exactly 50 keeps paging on until a later empty page ends it.
                    if (resultDataList.size() < mApiLimit) { // 一度に取得できる件数よりも少なかったら終了
                        mIsAllArticlesLoaded = true;
                        LogUtils.LOGD(TAG, "読み込み完了（limit分なかった）");

                    }

                    // Database rows or pre-refresh rows are dropped only when new data arrives, so
                    // the old list stays visible until its replacement is ready.
                    if (mIsRefresh || mAddedDbData) {
                        mAdapter.clearDataList();
                        mIsRefresh = false;
                        mAddedDbData = false;
                    }

                    mAdapter.addDataList(resultDataList);

                } else {
                    // An empty or null page also ends paging; database rows stay unless this
                    // answers a refresh.
                    mIsAllArticlesLoaded = true;
                    LogUtils.LOGD(TAG, "読み込み完了（データが返ってこなかった）");
                    if (mIsRefresh) {
                        mAdapter.clearDataList();
                        mIsRefresh = false;
                        mAddedDbData = false;
                    }

                    // Needed because clearDataList does not notify the adapter itself.
                    mAdapter.notifyDataSetChanged();

                }

                // Set on both branches, so an empty page still counts as applied and is not
                // requested again.
                mCurrentPage = page;

                setListShown(true);

                // フッターを非表示
                if (mLoadingFooterView != null) {
                    mLoadingFooterView.setVisibility(View.GONE);
                }
                // 更新アニメーションを停止する
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void updateViewOnFailure(int couplesErrorCode, String errorDetail) {

            }

            @Override
            public void connectedFailure(CouplesError error) {
                // The superclass handler runs even for stale generations; only the list state
                // below is skipped.
                super.connectedFailure(error);
                if (generation != mRequestGeneration) return;
                // Starts the back-off that makes hasError true, blocking getListByApi and onScroll
                // for ERROR_INTERVAL time units.
                apiErrorTimeMillis = TimeHelper.getCurrentTime();
                mIsLoading = false;
                setListShown(true);

                // フッターを非表示
                if (mLoadingFooterView != null) {
                    mLoadingFooterView.setVisibility(View.GONE);
                }
                // 更新アニメーションを停止する
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

        });
    }

    abstract protected void apiCall(int page, int limit, RequestResult<List<T>> listener);

    @Override
    public void onRefresh() {
        // Resetting mCurrentPage and mIsLoading lets page 1 pass the guard in getListByApi even
        // while an older request is in flight. Bumping the generation makes that older request's
        // callbacks return early. mIsRefresh makes the answer clear the old rows, and zeroing
        // apiErrorTimeMillis lifts any back-off.
        mCurrentPage = 0;
        mRequestGeneration++;
        mIsLoading = false;
        mIsAllArticlesLoaded = false;
        mIsRefresh = true;
        apiErrorTimeMillis = 0;
        getListByApi(1);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page when the last item becomes visible, with header and footer views
        // counted in totalItemCount. Example: totalItemCount 52, firstVisibleItem 45 and
        // visibleItemCount 7 give 45 + 7 = 52, so mCurrentPage + 1 is requested. An empty adapter
        // never starts paging here.
        if (mAdapter != null &&
                mAdapter.getCount() > 0 &&
                !mIsAllArticlesLoaded &&
                !mIsLoading &&
                !hasError() &&
                totalItemCount > 0 &&
                (totalItemCount == firstVisibleItem + visibleItemCount)) {
            // フッターを表示
            if (mLoadingFooterView != null) {
                mLoadingFooterView.setVisibility(View.VISIBLE);
            }
            getListByApi(mCurrentPage + 1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public void setListShown(boolean shown) {
        // Passing false for emptyVisibility keeps the list view visible in every case.
        setListShown(shown, false);
    }

    public void setListShown(boolean shown, boolean emptyVisibility) {
        // The progress bar follows shown through setDataShown; the list itself is hidden only when
        // shown is false and emptyVisibility is true.
        super.setDataShown(shown);
        if (shown || !emptyVisibility) {
            mListView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.GONE);
        }

    }

    private boolean hasError() {
        // True while a failure is recorded and no more than ERROR_INTERVAL units of
        // TimeHelper.getCurrentTime() have passed since it; a zero timestamp means no failure.
        if (apiErrorTimeMillis != 0 && TimeHelper.getCurrentTime() - apiErrorTimeMillis <= ERROR_INTERVAL) {
            return true;
        }
        return false;
    }

    /**
     * Adapter backed by its own mDataList, which getCount and getItem read, so content changes go
     * through addDataList, clearDataList and setDataList.
     */
    public static class DataListAdapter<T> extends ArrayAdapter<T> {
        List<T> mDataList = new ArrayList<>();
        boolean mIsTransform;

        public DataListAdapter(Context context, int resource) {
            this(context, resource, false);
        }

        public DataListAdapter(Context context, int resource, boolean isTransform) {
            super(context, resource);
            mIsTransform = isTransform;
        }

        /**
         * With isTransform set, subclasses must override transformByAddData, because addAll throws
         * NullPointerException on the null that the base version returns. Without it, the list is
         * cast to T unchecked. Either way the adapter is notified afterwards.
         */
        public final void addDataList(List<?> dataList) {
            if (mIsTransform) {
                mDataList.addAll(transformByAddData(dataList));
            } else {
                mDataList.addAll((Collection<? extends T>) dataList);
            }
            notifyDataSetChanged();
        }

        public Collection<? extends T> transformByAddData(List<?> dataList) {
            return null;
        }

        /**
         * Replaces the backing list by reference, so later adds and clears change the caller's
         * list; it does not notify.
         */
        protected void setDataList(List<T> dataList) {
            mDataList = dataList;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public T getItem(int position) {
            // Positions past the end return null instead of throwing: with 3 rows, position 3
            // gives null.
            return (position >= mDataList.size()) ? null : mDataList.get(position);
        }

        /**
         * Does not notify; callers follow it with addDataList or notifyDataSetChanged.
         */
        public void clearDataList() {
            mDataList.clear();
        }
    }


}
