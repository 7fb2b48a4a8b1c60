/*
 * Shows one article category's ranking as a swipe-to-refresh list on a dark background, with a
 * fixed unselectable header and a loading footer. newInstance stores the category id and an
 * optional preloaded article list in the arguments, and onCreate reads the id back. The cached
 * list is returned as the initial data, and further data comes from the category ranking request,
 * with the limit set to 50. The nested adapter binds each row, numbers rows as ranks and animates
 * a row the first time the list scrolls past it. A tap either hands off to the article's ad data
 * or opens the article.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.AbstractListLoadingFragment;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.view.trend.ArticleMovieRankingView;

public class TrendWeeklyRankingFragment extends AbstractListLoadingFragment<Article> {


    /**
     * Key for the optional preloaded list. It is only written when the list is non-empty, so an
     * empty list is stored the same as no list.
     */
    public static final String BUNDLE_ARTICLE_CACHE = "bundle_articleCache";
    private static final String BUNDLE_ARTICLE_CATEGORY_ID = "bundle_articleCategoryId";

    private long mArticleCategoryId;

    /**
     * The cache must be an ArrayList when it is non-null and non-empty, because it is cast to one
     * for the bundle; any other List type throws ClassCastException here.
     */
    public static TrendWeeklyRankingFragment newInstance(long id, @Nullable List<Article> mArticleCache) {
        TrendWeeklyRankingFragment fragment = new TrendWeeklyRankingFragment();

        Bundle bundle = new Bundle();
        bundle.putLong(BUNDLE_ARTICLE_CATEGORY_ID, id);
        if (mArticleCache != null && !mArticleCache.isEmpty()) {
            bundle.putParcelableArrayList(BUNDLE_ARTICLE_CACHE, (ArrayList<Article>) mArticleCache);
        }

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, so the fragment has to be built through newInstance.
        mArticleCategoryId = getArguments().getLong(BUNDLE_ARTICLE_CATEGORY_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trend_weekly_ranking, null);

        ListView listView = (ListView) rootView.findViewById(R.id.fragment_trend_content_list_view);
        View loadingFooterView = inflater.inflate(R.layout.footer_date_content, null);

        if (listView.getHeaderViewsCount() == 0) {
            View headerContentView = inflater.inflate(R.layout.item_trend_ranking_weekly_header, null);
            // Passing false makes the header unselectable. It carries null data, so
            // getItemAtPosition returns null for it and onItemClick skips it.
            listView.addHeaderView(headerContentView, null, false);
        }


        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_trend_content_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.RED);
        setListView(listView, swipeRefreshLayout, null, loadingFooterView);
        getListView().setBackgroundResource(R.color.trend_header_movie_black);

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.fragment_trend_content_progress_bar);
        setProgressBar(progressBar);

        // Sets the page size to 50 through the base class.
        setApiLimit(50);

        return rootView;
    }


    @Override
    protected List<Article> initialFindDbInBackground() {
        // Returns null when newInstance stored no cache, that is, when it was given no list or an
        // empty one.
        return getArguments().getParcelableArrayList(BUNDLE_ARTICLE_CACHE);
    }

    @Override
    public DataListAdapter createAdapter() {
        return new ArticleContentAdapter(getFragmentActivity(), mArticleCategoryId);
    }

    @Override
    protected void apiCall(int page, int limit, RequestResult<List<Article>> listener) {
        ArticleCategoryV3.requestRanking(mArticleCategoryId, page, limit, listener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts the header, so the item is read through getListView rather than the
        // adapter; the header maps to null and is ignored below.
        Article article = (Article) getListView().getItemAtPosition(position);
        if (article != null) {
            // Ad entries route the tap to their ad data, when they have any, instead of opening an
            // article screen.
            if (article.isAdProfitX()) {
                if (article.profitAdData != null) article.profitAdData.onTap(getContext());
            } else {
                // Opens the article marked as reached from a category list, carrying this category
                // id.
                Intent intent = article.createArticleIntent(getFragmentActivity(), LinkRequest.ActionFrom.ARTICLE_CATEGORY_LIST, mArticleCategoryId);
                getFragmentActivity().startActivity(intent);
            }
        }
    }

    protected static class ArticleContentAdapter extends DataListAdapter<Article> {
        private static final long ANIMATION_DURATION_LILLIS = 400;
        /**
         * Rows at adapter positions 0 to 5 never animate; only rows past this index do.
         */
        private static final int ANIMATION_START_POSITION = 5;

        private final long mArticleCategoryId;
        /**
         * The highest position animated so far. It only grows, so a row animates only when it lies
         * beyond every row animated before it.
         */
        private int mAnimatedPosition = ANIMATION_START_POSITION;
        private LayoutInflater mLayoutInflater;

        public ArticleContentAdapter(Context context, long articleCategoryId) {
            super(context, 0);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mArticleCategoryId = articleCategoryId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.item_date_movie_ranking, null);
                holder.articleView = (ArticleMovieRankingView) convertView.findViewById(R.id.movie);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Article article = getItem(position);
            // The size is set again on every bind because rows are recycled.
            holder.articleView.setImageSize(getContext().getResources().getDimensionPixelSize(R.dimen.trend_movie_thumbnail_width),
                    getContext().getResources().getDimensionPixelSize(R.dimen.trend_movie_thumbnail_height));
            holder.articleView.setArticle(article);
            // Ranks are 1-based: the row at adapter position 0 is shown as rank 1.
            holder.articleView.setRinking(position + 1);
            holder.articleView.setTag(article);


            // Example: scrolling down to position 6 animates that row and raises the mark to 6.
            // Scrolling back to 4 and down to 6 again animates nothing, and position 7 is the next
            // to animate.
            if (position > mAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_date_content);
                animation.setDuration(ANIMATION_DURATION_LILLIS);
                convertView.startAnimation(animation);

                mAnimatedPosition = position;
            }

            // Runs on every bind, so a row scrolled back into view registers its article again
            // under this category.
            BaseActivity.addArticleId(BaseActivity.CategoryType.ARTICLE_CATEGORY, mArticleCategoryId, article);
            return convertView;
        }

        private static class ViewHolder {
            public ArticleMovieRankingView articleView;

        }
    }
}
