/*
 * Shows article search results for the key and value passed in its arguments, loading them 50 at a
 * time as the user scrolls. onActivityCreated shows the progress bar and requests page 1. onScroll
 * requests the next page once the last row is visible. The request callbacks append articles to a
 * lazily created adapter and update the mCurrentPage, mIsLoading and mIsAllArticlesLoaded flags,
 * which together stop duplicate or needless requests. On each pause, the ids of the loaded
 * non-ad-network articles are reported as search impressions.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.response.ArticleResponseDataList;
import jp.garrator.couples.request.ArticleRequest;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.view.trend.ArticleSmallView;

public class TrendSearchResultFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private static final String BUNDLE_KEY = "BUNDLE_KEY";
    private static final String BUNDLE_VALUE = "BUNDLE_VALUE";

    private ProgressBar mProgressBar;
    private ListView mListView;
    private View mLoadingFooterView;

    private ArticleAdapter mAdapter;
    private String mApiKey;
    private String mApiValue;
    /**
     * This is the highest page requested so far. It starts at 0, so the first request, for page 1,
     * passes the check in getArticleListByApi.
     */
    private int mCurrentPage;
    /**
     * Set once a page returns fewer than 50 articles or none at all. After that, onScroll stops
     * requesting pages.
     */
    private boolean mIsAllArticlesLoaded;
    /**
     * True from the moment a request is sent until its success or failure callback runs. While
     * true, onScroll makes no new request.
     */
    private boolean mIsLoading;

    public TrendSearchResultFragment() {
        // Required empty public constructor
    }


    /**
     * The key and value go into the fragment arguments, so they are still there when the system
     * recreates the fragment.
     */
    public static TrendSearchResultFragment newInstance(String key, String value) {
        TrendSearchResultFragment fragment = new TrendSearchResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY, key);
        bundle.putString(BUNDLE_VALUE, value);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        // This needs the fragment to have been created through newInstance; otherwise getArguments
        // returns null and this line throws.
        mApiKey = getArguments().getString(BUNDLE_KEY);
        mApiValue = getArguments().getString(BUNDLE_VALUE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_date_search_result, null);

        mListView = getLv(rootView, R.id.fragment_date_search_result_list);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        // The footer is the loading row: it is shown at onScroll and hidden after each page
        // arrives. It is added here, before updateViewOnSuccess sets the adapter, because older
        // ListView versions reject footers added after setAdapter.
        mLoadingFooterView = inflater.inflate(R.layout.footer_date_content, null);

        // フッターが存在しないときだけaddする
        if (mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(mLoadingFooterView);
        }

        View emptyView = getV(rootView, R.id.fragment_date_search_result_list_empty);
        mListView.setEmptyView(emptyView);
        // setEmptyView shows the empty view at once, since no adapter exists yet. Hiding it keeps
        // the no-results view from appearing before the first response.
        emptyView.setVisibility(View.GONE);

        mProgressBar = getPb(rootView, R.id.fragment_date_search_result_progressbar);

        return rootView;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress bar replaces the list until the first page has been handled.
        setListShown(false);
        getArticleListByApi(1);

    }

    private void getArticleListByApi(final int page) {
        // Only pages beyond mCurrentPage are requested. mCurrentPage advances when the request is
        // sent, so a repeat call for the same page while it loads is dropped. A failure steps it back.
        if (page > mCurrentPage) {
            mIsLoading = true;
            LogUtils.LOGD("デート記事読み込み(検索)", "APIコール：ページ " + page);

            mCurrentPage = page;

            // Each request asks for 50 articles. The same 50 is the threshold that
            // updateViewOnSuccess uses to tell that the last page has arrived.
            Article.searchArticles(page, 50, mApiKey, mApiValue,
                    new RequestResult<ArticleResponseDataList>(this) {
                        List<Article> articleList;

                        @Override
                        public void connectedSuccess(ArticleResponseDataList response) {
                            super.connectedSuccess(response);
                            mIsLoading = false;
                            // The articles are stored for updateViewOnSuccess, which does the
                            // adapter work.
                            articleList = response.getData();
                        }

                        @Override
                        public void updateViewOnSuccess(ArticleResponseDataList dbData) {
                            // The adapter exists only after the first successful response. This is
                            // why onScroll and notifyArticleList check it for null.
                            if (mAdapter == null) {
                                mAdapter = new ArticleAdapter(getFragmentActivity());
                                mListView.setAdapter(mAdapter);
                            }
                            if (articleList != null && !articleList.isEmpty()) {
                                // For example, with 120 matches, pages 1 to 3 return 50, 50 and 20
                                // articles. The 20 sets the flag, so page 4 is never requested.
                                if (articleList.size() < 50) {
                                    mIsAllArticlesLoaded = true;
                                    LogUtils.LOGD("デート記事読み込み(検索)", "読み込み完了（limit分なかった）");
                                }
                                mAdapter.addAll(articleList);
                            } else {
                                // An empty page also ends paging. With exactly 100 matches, page 3
                                // comes back empty and sets the flag here.
                                mIsAllArticlesLoaded = true;
                                LogUtils.LOGD("デート記事読み込み(検索)", "読み込み完了（データが返ってこなかった）");
                            }
                            mIsLoading = false;
                            setListShown(true);
                            mLoadingFooterView.setVisibility(View.GONE);
                        }

                        @Override
                        public void connectedFailure(CouplesError error) {
                            super.connectedFailure(error);
                            // The loading flag and page are reset here so the page is requested
                            // again; the footer keeps its current visibility.
                            mCurrentPage = page - 1;
                            mIsLoading = false;
                        }

                        @Override
                        public void updateViewOnFailure(int errorCode, String message) {
                            // The list is shown again after a failure so the progress bar does not
                            // stay on screen, even if no adapter was ever set.
                            setListShown(true);
                        }
                    }
            );
        }
    }

    /**
     * Switches between the list and the progress bar; exactly one of them is visible after each
     * call.
     */
    public void setListShown(boolean show) {
        if (show) {
            mListView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Impressions are sent each time the fragment pauses, not when a row is first drawn.
        notifyArticleList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer comes after the articles, so with 50 articles a tap on the footer arrives as
        // position 50 and is ignored here. There is no header, so other positions map straight to
        // adapter items.
        if (position >= mAdapter.getCount()) {
            return;
        }
        Article article = mAdapter.getItem(position);
        if (article != null) {
            // Ad rows pass the tap to their ad data. Ordinary articles open with the search screen
            // recorded as where the user came from.
            if (article.isAdProfitX()) {
                if (article.profitAdData != null) {
                    article.profitAdData.onTap(getContext());
                }
            } else {
                Intent intent = article.createArticleIntent(getFragmentActivity(), LinkRequest.ActionFrom.ARTICLE_SEARCH, -1L);
                getFragmentActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * totalItemCount includes the footer. With 50 articles it is 51, so first row 40 plus 11
     * visible rows equals 51 and triggers loading of page mCurrentPage + 1.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // リスト一番下まで行ったら読み込み
        if (mAdapter != null
                && mAdapter.getCount() != 0 // ListView が何かしらのDataを持っている
                && !mIsAllArticlesLoaded // まだ全データを読み込んでいない
                && !mIsLoading // 読み込み中でない
                && (totalItemCount == firstVisibleItem + visibleItemCount)) {
            mLoadingFooterView.setVisibility(View.VISIBLE);
            getArticleListByApi(mCurrentPage + 1);
        }
    }

    public void notifyArticleList() {
        if (mAdapter != null) {
            // Each call collects the ids of all articles currently in the adapter, skipping
            // ad-network items.
            List<Long> impArticlesIds = mAdapter.getHoldArticleId();

            if (!impArticlesIds.isEmpty()) {
                LogUtils.LOGE("https://app.datingservice.example:443/api/article_actions/create", "count = "
                        + impArticlesIds.size()
                        + " , type = "
                        + ArticleRequest.ArticleActionType.IMPRESSION_ON_SEARCH.getActionType());
                Article.createAction(getFragmentActivity(), ArticleRequest.ArticleActionType.IMPRESSION_ON_SEARCH, null, -1, impArticlesIds, -1);
                impArticlesIds.clear();
            }
        }
    }

    /**
     * Passing 0 as the row layout is allowed because getView inflates its own layout and never
     * uses the one given to the base adapter.
     */
    private static class ArticleAdapter extends ArrayAdapter<Article> {

        private LayoutInflater mLayoutInflater;

        public ArticleAdapter(Context context) {
            super(context, 0);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when none can be recycled. Its holder is kept in the
            // view tag so later calls can skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.item_date_content_small, null);
                holder.articleView = (ArticleSmallView) convertView.findViewById(R.id.article);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Article article = getItem(position);
            holder.articleView.setArticle(article);
            // The article is also set as the tag of the row view, so code that has only the view
            // can read which article it shows.
            holder.articleView.setTag(article);
            return convertView;
        }

        private List<Long> getHoldArticleId() {
            List<Long> idList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                Article article = getItem(i);
                // Ad-network items are left out, so only real article ids are reported as
                // impressions.
                if (!article.isAdNetwork()) {
                    idList.add(article.getArticleId());
                }
            }
            return idList;
        }

        private static class ViewHolder {
            public ArticleSmallView articleView;
        }
    }
}
