/*
 * Builds and drives a scrolling trend list whose rows are "frames": the category's template frame
 * list is copied over and over, and each copy is filled with the next unused fetched articles or
 * with the ranking articles. Pages of articles come from apiCall and are appended to the adapter's
 * running article list. transformByAddData then turns each batch into new frames. getView picks a
 * row layout from each frame's display size, reuses rows through holder tags, and passes shown
 * articles to addInTrend. Taps are forwarded to the click listener. The adapter keeps two cursors,
 * one into the template and one into the article list, and clearDataList resets both together with
 * the list.
 */
package jp.garrator.couples.ui.trend;

import static jp.garrator.couples.util.LogUtils.LOGD;
import static jp.garrator.couples.util.LogUtils.LOGE;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.ArticleCategoryV3.ArticleFrame;
import jp.garrator.couples.model.ArticleCategoryV3.ArticleFrame.SIZE;
import jp.garrator.couples.model.response.ArticleResponseDataList;
import jp.garrator.couples.ui.AbstractListLoadingFragment.DataListAdapter;
import jp.garrator.couples.ui.trend.TrendActivity.OnDateContentClickListener;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.view.trend.AbstractVideoArticleView;
import jp.garrator.couples.view.trend.ArticleLargeView;
import jp.garrator.couples.view.trend.ArticleMediumView;
import jp.garrator.couples.view.trend.ArticleRankingView;
import jp.garrator.couples.view.trend.ArticleSmallView;

/**
 * Subclasses get the frame adapter, paging request and refresh handling from this class. The
 * category returned by getArticleCategory supplies the frame template, the request method, the
 * response cache and the top article.
 */
public abstract class AbstractTrendPageArticleFrameListFragment extends AbstractTrendPageFragment {
    
    /**
     * Row holder for a small frame, which shows a single article view.
     */
    private class ViewHolder {
        public ArticleSmallView articleView;
    }
    
    /**
     * Row holder for a medium frame, which shows two articles side by side; the right view is
     * hidden when the frame holds only one article.
     */
    private class MediumViewHolder {
        public ArticleMediumView leftArticleView;
        public ArticleMediumView rightArticleView;
    }
    
    private class LargeViewHolder {
        public ArticleLargeView articleView;
    }
    
    /**
     * Row holder for the ranking frame, which binds the frame's first three articles to three
     * views ranked 1 to 3.
     */
    private class RankingViewHolder {
        public ArticleRankingView rank1_articleView;
        public ArticleRankingView rank2_articleView;
        public ArticleRankingView rank3_articleView;
    }

    /**
     * Each list item is one ArticleFrame, and the adapter itself is the click listener for every
     * article view it inflates. Every view's tag is rebound to its current article on each bind,
     * so onClick always reads the article now on screen.
     */
    protected class DateContentAdapter extends DataListAdapter<ArticleFrame> implements View.OnClickListener {
        
        /**
         * Duration in milliseconds of the entrance animation applied to newly reached rows.
         */
        private static final long ANIMATION_DURATION_LILLIS = 400;
        
        /** アニメーション対象の開始位置 */
        private static final int ANIMATION_START_POSITION = 5;
        
        /**
         * Ranking articles from the latest response. Every ranking frame built in createFrameList
         * copies the whole list, and getRankingView reads its first three entries.
         */
        private List<Article> mRankingArticleList;
        
        /** ランキング枠の基Frameリスト内の位置 */
        private int mArticleFramesRankingIndex = -1;
        
        /** アニメーション済みの最終位置 */
        private int mAnimatedPosition = ANIMATION_START_POSITION;
        
        /** 基となる記事Frameリスト */
        private List<ArticleFrame> mBaseArticleFrameList;
        
        /** Adapter生成時のItemListClickイベントリスナ */
        private OnDateContentClickListener mOnDateContentClickListener;
        
        /**
         * Position in mBaseArticleFrameList of the template for the next frame. It persists across
         * batches, so the layout pattern carries on where the previous page stopped.
         */
        private int mCurrentFrameIndex;
        
        /**
         * All articles received so far, in arrival order; mNextArticleIndex marks the first one
         * not yet placed in a frame.
         */
        private List<Article> mAllArticleList;
        private int mNextArticleIndex;
        
        private LayoutInflater mLayoutInflater;

        /**
         * Both cursors start at zero, and the inflater is fetched once here for reuse by every
         * row-building method.
         */
        DateContentAdapter(Context context, List<ArticleFrame> articleFrameList, OnDateContentClickListener listener) {
            super(context, 0, true);
            mBaseArticleFrameList = articleFrameList;
            mOnDateContentClickListener = listener;
            mCurrentFrameIndex = 0;
            mAllArticleList = new ArrayList<Article>();
            mNextArticleIndex = 0;
            
            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * createFrameList iterates this list whenever it builds a ranking frame. apiCall sets it
         * from each response before that response's articles are handed on for framing.
         */
        public void setRankingArticleList(List<Article> rankingArticleList) {
            this.mRankingArticleList = rankingArticleList;
        }

        /**
         * The cursors and article list are reset before the superclass clears the frames, so the
         * next batch restarts from the first template frame and the first new article.
         */
        @Override
        public void clearDataList() {
            mCurrentFrameIndex = 0;
            mAllArticleList.clear();
            mNextArticleIndex = 0;
            super.clearDataList();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	ArticleFrame data = getItem(position);

            // get the item type as an int from the adapter
            int type = getItemViewType(position);

            View result;
            // getItemViewType returns the display size id, so the list only passes in a
            // convertView made for the same size. That keeps the holder cast in each layout method
            // matching.
            switch (SIZE.findId(type)) {
                case SMALL:
                    result = getSmallView(data, convertView, parent);
                    break;
                case LARGE:
                    result = getLargeView(data, convertView, parent);
                    break;
                case MEDIUM:
                    result = getMediumView(data, convertView, parent);
                    break;
                case RANKING:
                    result = getRankingView(data, convertView, parent);
                    break;
                default:
                	// 表示モードを拾えなかった場合は小サイズ表示にする
                    result = getSmallView(data, convertView, parent);
                    break;
            }
            
            // 記事アニメーション
            if (position > mAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_date_content);
                animation.setDuration(ANIMATION_DURATION_LILLIS);
                result.startAnimation(animation);
                mAnimatedPosition = position;
            }
            
            return result;
        }
        
        /**
         * The holder, action params, click listener and frame are set once, when the row is
         * inflated, while the article and tag are rebound on every call. While the fragment is
         * shown, the article's video plays and the article goes to addInTrend; otherwise its video
         * is stopped.
         */
        public View getLargeView(ArticleFrame dataModel, View recycledView, ViewGroup parent) {
            LargeViewHolder holder = null;
            
            if (recycledView == null) {
                holder = new LargeViewHolder();

                recycledView = mLayoutInflater.inflate(R.layout.item_date_content_large, null);
                
                holder.articleView = (ArticleLargeView) recycledView.findViewById(R.id.article);
                holder.articleView.setActionParam(getActionFrom(), getCategoryId());
                holder.articleView.setOnClickListener(this);
                holder.articleView.setArticleFrame(dataModel);
                
                recycledView.setTag(holder);

            } else {
                holder = (LargeViewHolder) recycledView.getTag();
            }

            Article article = dataModel.getArticle();
            holder.articleView.setArticle(article);
            holder.articleView.setTag(article);
            
            if (isShown()) {
                holder.articleView.playVideo(article);
                addInTrend(article);
                
            } else {
                holder.articleView.stopVideo(getFragmentActivity(), article);
            }
            
            return recycledView;
        }
        
        /**
         * The left view takes the frame's first article and the right view takes the entry at
         * index 1. With a single article the right view is set INVISIBLE, which keeps its space so
         * the left view's width does not change. Every article in the frame goes to addInTrend
         * only while the fragment is shown.
         */
        public View getMediumView(ArticleFrame dataModel, View recycledView, ViewGroup parent) {
            MediumViewHolder holder = null;
            
            if (recycledView == null) {
                holder = new MediumViewHolder();

                recycledView = mLayoutInflater.inflate(R.layout.item_date_content_medium, null);
                
                holder.leftArticleView = (ArticleMediumView) recycledView.findViewById(R.id.article_left);
                holder.leftArticleView.setOnClickListener(this);
                holder.leftArticleView.setArticleFrame(dataModel);
                holder.rightArticleView = (ArticleMediumView) recycledView.findViewById(R.id.article_right);
                holder.rightArticleView.setOnClickListener(this);
                holder.rightArticleView.setArticleFrame(dataModel);
                
                recycledView.setTag(holder);

            } else {
                holder = (MediumViewHolder) recycledView.getTag();
            }

            Article leftData = dataModel.getArticle();
            holder.leftArticleView.setArticle(leftData);
            holder.leftArticleView.setTag(leftData);
            
            if (dataModel.getArticleList().size() > 1) {
                Article rightData = dataModel.getArticleList().get(1);
                holder.rightArticleView.setVisibility(View.VISIBLE);
                holder.rightArticleView.setArticle(rightData);
                holder.rightArticleView.setTag(rightData);
            } else {
                holder.rightArticleView.setVisibility(View.INVISIBLE);
            }
            
            if (isShown()) {
                for (int i=0; i<dataModel.getArticleList().size(); i++) {
                    addInTrend(dataModel.getArticleList().get(i));
                }
            }
            
            return recycledView;
        }
        
        /**
         * Same binding as the large row, with no video handling: the article and tag are rebound
         * each call, and the article goes to addInTrend only while the fragment is shown.
         */
        public View getSmallView(ArticleFrame dataModel, View recycledView, ViewGroup parent) {
            ViewHolder holder = null;
            
            if (recycledView == null) {
                holder = new ViewHolder();

                recycledView = mLayoutInflater.inflate(R.layout.item_date_content_small, null);
                
                holder.articleView = (ArticleSmallView) recycledView.findViewById(R.id.article);
                holder.articleView.setOnClickListener(this);
                holder.articleView.setArticleFrame(dataModel);
                recycledView.setTag(holder);

            } else {
                holder = (ViewHolder) recycledView.getTag();
            }

            Article article = dataModel.getArticle();
            holder.articleView.setArticle(article);
            holder.articleView.setTag(article);
            
            if (isShown()) {
                addInTrend(article);
            }
            
            return recycledView;
        }
        
        /**
         * The subtitle date is formatted from the current time only when the row is inflated, so a
         * reused row keeps the date it was created with.
         */
        public View getRankingView(ArticleFrame dataModel, View recycledView, ViewGroup parent) {
            RankingViewHolder holder = null;
            
            if (recycledView == null) {
                holder = new RankingViewHolder();

                recycledView = mLayoutInflater.inflate(R.layout.item_date_content_ranking, null);
                
                TextView subTitle = (TextView) recycledView.findViewById(R.id.trend_ranking_sub_text);
                String date = DateUtils.getMonthDay(getContext(), System.currentTimeMillis());
                subTitle.setText(getString(R.string.trend_item_ranking_subtitle, date));
                
                holder.rank1_articleView = (ArticleRankingView) recycledView.findViewById(R.id.article_rank1);
                holder.rank2_articleView = (ArticleRankingView) recycledView.findViewById(R.id.article_rank2);
                holder.rank3_articleView = (ArticleRankingView) recycledView.findViewById(R.id.article_rank3);
                holder.rank1_articleView.setOnClickListener(this);
                holder.rank2_articleView.setOnClickListener(this);
                holder.rank3_articleView.setOnClickListener(this);
                holder.rank1_articleView.setArticleFrame(dataModel);
                holder.rank2_articleView.setArticleFrame(dataModel);
                holder.rank3_articleView.setArticleFrame(dataModel);
                
                recycledView.setTag(holder);

            } else {
                holder = (RankingViewHolder) recycledView.getTag();
            }

            // 順位別の記事をセットする
            Article article1 = dataModel.getArticleList().get(0);
            Article article2 = dataModel.getArticleList().get(1);
            Article article3 = dataModel.getArticleList().get(2);
            
            holder.rank1_articleView.setArticle(article1);
            holder.rank2_articleView.setArticle(article2);
            holder.rank3_articleView.setArticle(article3);
            
            holder.rank1_articleView.setRinking(1);
            holder.rank2_articleView.setRinking(2);
            holder.rank3_articleView.setRinking(3);
            
            holder.rank1_articleView.setTag(article1);
            holder.rank2_articleView.setTag(article2);
            holder.rank3_articleView.setTag(article3);
            
            if (isShown()) {
                addInTrend(article1);
                addInTrend(article2);
                addInTrend(article3);
            }

            return recycledView;
        }

        /**
         * All three id groups end in the same call; each works because every bind method stores
         * the displayed Article as the view's tag. Views with other ids are ignored.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.article:
                    // 記事押下
                    mOnDateContentClickListener.onArticleClick((Article) view.getTag());
                    break;

                case R.id.article_left:
                case R.id.article_right:
                    // 記事押下
                    mOnDateContentClickListener.onArticleClick((Article) view.getTag());
                    break;

                case R.id.article_rank1:
                case R.id.article_rank2:
                case R.id.article_rank3:
                    // 記事押下
                    mOnDateContentClickListener.onArticleClick((Article) view.getTag());
                    break;

                default:
                    break;
            }
        }
        
        /**
         * There is one view type per SIZE value, so each size id returned by getItemViewType must
         * lie between 0 and this count minus one for the list to reuse rows by type.
         */
        @Override
        public int getViewTypeCount() {
            return ArticleFrame.SIZE.values().length;
        }

        @Override
        public int getItemViewType(int position) {

            // get your data object
        	ArticleFrame data = getItem(position);

            // return the integer constant that represents the layout
            return data.getDisplaySize().getId();
        }

        /**
         * The incoming list is cast to articles and appended before any frame is built. If the
         * existing list has more than one frame and the last one is a MEDIUM holding one article,
         * the next unused article fills its right slot first. For example, with a batch of 10
         * articles and a half-filled medium last frame, batch article 0 goes there.
         * createFrameList(10) then starts from batch article 1 and stops early when articles run
         * out.
         */
        @Override
        public Collection<? extends ArticleFrame> transformByAddData(List<?> dataList) {

            mAllArticleList.addAll((Collection<? extends Article>) dataList);
            if (getCount() > 1) {
                ArticleFrame lastFrame = getItem(getCount() - 1);
                if (lastFrame.getDisplaySize() == ArticleFrame.SIZE.MEDIUM
                        && lastFrame.getArticleList().size() == 1) {
                    lastFrame.addArticle(getNextArticle());
                }
            }
            
            return createFrameList(dataList.size());
        }
        
        /**
         * 表示記事群を作成する
         * 
         * @param addArticleCnt
         * @return
         */
        private List<ArticleFrame> createFrameList(int addArticleCnt) {

            List<ArticleFrame> result = new ArrayList<ArticleFrame>();

            int index = 0;
            while (index < addArticleCnt) {
                ArticleFrame frame = mBaseArticleFrameList.get(mCurrentFrameIndex).copyFrameInfo();
                switch (frame.getDisplaySize()) {
                    case LARGE:
                        frame.addArticle(getNextArticle());
                        break;
                        
                    // The right slot is filled only after the left one succeeds; getNextArticle
                    // gives null for it when only one article was left.
                    case MEDIUM:
                        Article leftData = getNextArticle();
                        if (leftData != null) {
                            frame.addArticle(leftData);
                            frame.addArticle(getNextArticle());
                        }
                        break;
                        
                    case RANKING:
                        for (Article article : mRankingArticleList) {
                            frame.addArticle(article);
                        }
                        
                        // Records where the ranking template sits, so the wrap step below can
                        // resume right after it.
                        mArticleFramesRankingIndex = mCurrentFrameIndex;
                        break;
                        
                    case SMALL:
                        frame.addArticle(getNextArticle());
                        break;
                        
                    default:
                        break;
                }
                
                if (frame.getArticle() == null) {
                    // 記事が取れてないので繰り返し終わり
                    break;
                }
                
                // This step is reached only when the frame got a first article. A frame dropped by
                // the break above leaves mCurrentFrameIndex on its template, so the next batch
                // retries that template.
                index += frame.getDisplaySize().getArticleCnt();
                mCurrentFrameIndex += 1;
                // Wrapping past the end of the base frame list resumes right after the ranking
                // frame, so the ranking frame and the frames before it appear only once. If no
                // ranking frame has been built yet, mArticleFramesRankingIndex is still -1 and the
                // cycle restarts at 0. If the ranking frame is the last base frame, the cycle also
                // restarts at 0. Example: with 6 base frames and the ranking frame at 2, the
                // order runs 0..5, then 3..5 again and again.
                if (mCurrentFrameIndex >= mBaseArticleFrameList.size()) {
                    // ランキング枠の次の位置から繰り返す
                    mCurrentFrameIndex = mArticleFramesRankingIndex + 1;
                    if (mCurrentFrameIndex >= mBaseArticleFrameList.size()) {
                        mCurrentFrameIndex = 0;
                    }
                }
                
                result.add(frame);
            }

            return result;
        }
        
        /**
         * 取得済み記事にあるIDの一覧を返す
         * @param systemCall
         * @return
         */
        private List<Long> getHoldArticleId(boolean systemCall) {

            List<Long> idList = new ArrayList<Long>();

            for (int i = 0; i < getCount(); i++) {
                ArticleFrame frame = getItem(i);
                LOGE("notifyArticleList", "frame[" + frame.getDisplaySize() + "] 記事数[" + frame.getArticleList().size() + "]");
                // システムコール時はランキング枠の記事IDを返さない
                if (systemCall && (frame.getDisplaySize() == ArticleFrame.SIZE.RANKING)) {
                    continue;
                }
                for (Article article : frame.getArticleList()) {
                    if (article == null) {
                        continue;
                    }
                    if (article.isAdNetwork()) {
                        continue;
                    }

                    LOGE("notifyArticleList", "記事ID[" + article.getArticleId() + "] タイトル[" + article.getTitle() + "]");
                    idList.add(article.getArticleId());
                }
            }

            return idList;
        }

        /**
         * 次に表示する記事を返す
         * @return
         */
        private Article getNextArticle() {

            Article article = null;

            if (mNextArticleIndex < mAllArticleList.size()) {
                article = mAllArticleList.get(mNextArticleIndex);
                mNextArticleIndex += 1;
            }

            return article;
        }
        
        /**
         * 取得済み記事数を返す
         * @return 取得済み記事数
         */
        public int getArticleCount() {
            return mAllArticleList.size();
        }
    }

    /**
     * The template frames come from the category, and this fragment receives article taps.
     */
    @Override
    public DataListAdapter createAdapter() {
        return new DateContentAdapter(getFragmentActivity(), getArticleCategory().getArticleFrameList(),
                this);
    }

    @Override
    protected List<Article> initialFindDbInBackground() {
        // 使わないので返すものなし
        return null;
    }
    
    /**
     * Requests the given page and limit for the category's area id. On success, the page 1
     * response string is cached on the category. The ranking list goes to the adapter before
     * listener.success hands the articles on, so frames built from them see this response's
     * ranking. The top article string is stored on the category.
     */
    @Override
    protected void apiCall(final int page, int limit, final RequestResult<List<Article>> listener) {
        getArticleCategory().requestArticleList(getArticleCategory().getArticleAreaId(), page, limit, new RequestResult<ArticleResponseDataList>(this) {

            @Override
            public void connectedSuccess(ArticleResponseDataList data) {

                if (page == 1) {
                    // 1ページ目のレスポンスを親カテゴリにキャッシュする
                    getArticleCategory().setListApiResponseCache(data.getResponseStr());
                }

                List<Article> rankingArticleList = data.getRankingData();
                ((DateContentAdapter) getAdapter()).setRankingArticleList(rankingArticleList);
                getArticleCategory().updateTopArticle(data.getStrTopArticle());
                
                listener.success(data.getData());
            }
            
            // Reads the top article back from the category, where connectedSuccess stored it,
            // rather than from the response object.
            @Override
            public void updateViewOnSuccess(ArticleResponseDataList data) {
                // 親カテゴリにセット済みのTopArticleを表示する
                setTopArticle(getArticleCategory().getTopArticle());
            }
            
            @Override
            public void updateViewOnFailure(int httpStatus, String responseString) {
                
            }

            // Errors are passed straight to the caller's listener; updateViewOnFailure above does
            // nothing.
            @Override
            public void connectedFailure(CouplesError error) {
                listener.failure(error);
            }
        });
    }
    
    @Override
    public void onRefresh() {
        // The cache is cleared before super.onRefresh runs; with no category set, the deletion is
        // skipped and the refresh still proceeds.
        if (getArticleCategory() != null) {
            // Refresh時の強制的なアクセスなので強制的にキャッシュを削除する
            getArticleCategory().deleteListApiResponseCache();
        }
        super.onRefresh();
    }

    /**
     * The adapter builds the list from the frames currently held.
     */
    @Override
    protected List<Long> getHoldArticleId(boolean systemCall) {
        return ((DateContentAdapter) getAdapter()).getHoldArticleId(systemCall);
    }

	@Override
	protected void stopMovieAdapterItem(int pos) {

        // pos is a list view position, and getItemAtPosition resolves it to the frame there. Only
        // the frame's first article is checked for a video view, and only that article's video is
        // stopped.
        ArticleFrame articleFrame = (ArticleFrame) getListView().getItemAtPosition(pos);
        if (articleFrame != null && articleFrame.getArticle().getVideoArticleView() != null) {
            LOGD("動画広告", "停止！！！！！！");
            Article article = articleFrame.getArticle();
            AbstractVideoArticleView videoArticleView = article.getVideoArticleView();
            if (videoArticleView != null) {
                videoArticleView.stopVideo(getFragmentActivity(), article);
            }
        }
	}
}
