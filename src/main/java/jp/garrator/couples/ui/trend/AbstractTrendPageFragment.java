/*
 * Shows one article category as a scrolling list. The category is resolved from the fragment
 * arguments, and the list header can show the category's top article, an alliance banner and an
 * area selector. Touch and scroll events feed an action-bar listener so the bar can follow the
 * finger and come back near the top of the list. The host reports when the page is shown or
 * hidden, and onPause and onRefresh act on the same path: the page sends one impression action for
 * the top article plus the IDs a subclass holds, and starts or stops inline videos. Subclasses
 * supply the held IDs and the per-row video stop, and can use the holiday lookup and month-header
 * wrapping helpers.
 */
package jp.garrator.couples.ui.trend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.CheckableListDialog;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.ArticleArea;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Holiday;
import jp.garrator.couples.request.ArticleRequest;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.request.UserActionsRequest;
import jp.garrator.couples.ui.AbstractListLoadingFragment;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GAUtil;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.trend.ArticleHeaderView;
import jp.garrator.couples.view.trend.ArticleLargeView;

import org.json.JSONObject;

/**
 * Subclasses implement getHoldArticleId and stopMovieAdapterItem. getHeaderView, getCategoryId and
 * sendGA read the category without a null check, so the category argument must name a category
 * that can be found.
 */
public abstract class AbstractTrendPageFragment extends AbstractListLoadingFragment<Article>
        implements TrendActivity.OnDateContentClickListener {

    /**
     * Arguments key for the category id, read with getLong in onCreate; an absent key reads as 0.
     */
    protected static final String BUNDLE_CATEGORY_ID = "bundle_categoryId";

    // テーマカラー
    private ThemeColorItem mThemeColor;

    // コンテンツカテゴリーのモデル
    private ArticleCategoryV3 mArticleCategory;

    protected TextView mSelectedAreaText;
    /**
     * Read only in onCreateView, so a subclass must call setAreaOption before the view is created
     * for the area selector to appear.
     */
    private boolean mAreaOption = false; // エリア選択表示有無

    protected ArticleCategoryV3 getArticleCategory() {
        return mArticleCategory;
    }

    /**
     * Set from outside through setActionbarListener. Every use checks it for null, so without a
     * listener the touch and scroll hooks leave the action bar alone.
     */
    private OnActionBarListener mActionbarListener;

    /**
     * These four fields hold the visible window and direction from the previous onScroll, with -1
     * meaning nothing seen yet. onRefresh resets them, so the first scroll after a reload counts
     * as a change.
     */
    private int mPrevFirstVisibleItem = -1;
    private int mPrevVisibleItemCount = -1;
    private int mPrevScreenOutPosition = -1;
    /**
     * Used when only the visible count changes, so the previous direction carries over.
     */
    private boolean mPrevScrollDown = true;

    /**
     * Written from a background thread in setHolidayList and read on the UI thread in isHoliday.
     * The field is volatile and the whole list is swapped in at once. It stays null until the
     * first load finishes, so isHoliday answers false until then.
     */
    private volatile List<Date> mHolidayDateList;

    /**
     * Null when no header was inflated or the header layout lacks the article view; every use
     * checks for that.
     */
    private ArticleHeaderView mTopArticleView;

    /**
     * True from onShow until the next onHide or onPause. It keeps the system impression report to
     * one per showing.
     */
    private boolean mShowCurrent;

    /**
     * トレンドに出す
     */
    protected void addInTrend(Article article) {
        // Nothing is recorded without a category, because the category identity is the key passed
        // along with the article.
        if (getArticleCategory() != null) {
            BaseActivity.addArticleId(BaseActivity.CategoryType.ARTICLE_CATEGORY,
                    getArticleCategory().getIdentity(), article);
        }
    }

    /**
     * create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long categoryId = getArguments().getLong(BUNDLE_CATEGORY_ID);
        // The category is looked up once here; later code reads it through getArticleCategory.
        mArticleCategory = ArticleCategoryV3.findCategoryById(categoryId);

        // テーマカラー設定
        if (!ThemeColorHelper.isThemeColorTalkOnly(getFragmentActivity())) {
            // The user's theme applies unless it is limited to talk screens, in which case the
            // default theme is used. The chosen theme later colours the refresh spinner.
            mThemeColor = ThemeColorHelper.getTheme(getFragmentActivity());
        } else {
            mThemeColor = ThemeColorHelper.getDefaultTheme();
        }

    }

    /**
     * create view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // ビューの設定
        View rootView = inflater.inflate(R.layout.fragment_date_content, null);

        // リストビューの設定
        ListView listView = (ListView) rootView.findViewById(R.id.fragment_date_content_list_view);
        // The listener always returns false, so the list still scrolls normally; it only watches
        // the finger to drive the action bar.
        listView.setOnTouchListener(new View.OnTouchListener() {

            // Zero means unset for both values, so a touch at exactly y = 0 is treated as not yet
            // recorded.
            float initialY;
            float prevY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (mActionbarListener == null || getAdapter().getCount() == 0) {
                            return false;
                        }
                        // The first MOVE of a gesture records where the drag started; fit uses
                        // that point later.
                        if (initialY == 0) {
                            initialY = event.getY();
                        }
                        if (prevY != 0) {
                            // The difference is positive when the finger moves up. For example,
                            // prevY 300 and y 280 pass 20 to onScroll.
                            int diff = (int) (prevY - event.getY());
                            mActionbarListener.onScroll(diff);
                        }
                        prevY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        if (mActionbarListener == null || getAdapter().getCount() == 0) {
                            return false;
                        }

                        // True when the finger ended lower than it started, meaning a downward
                        // drag; fit uses it to settle the bar.
                        boolean down = event.getY() > initialY;

                        mActionbarListener.fit(down);
                        // Clearing both values lets the next gesture record a fresh start point.
                        initialY = 0;
                        prevY = 0;
                        break;
                }
                return false;
            }
        });

        // フッタービューの設定
        View loadingFooterView = inflater.inflate(R.layout.footer_date_content, null);

        // Refreshレイアウトの設定
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.fragment_date_content_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(mThemeColor.getColorResId()));
        // The spinner appears 48dp above the list's top padding and stops 64dp below that point.
        // For example, with 100px padding at density 2, start is 100 - 96 = 4 and end is 4 + 128 =
        // 132.
        int start = getListPaddingTop()
                - Utils.dp2px(getFragmentActivity(), 48);
        int end = start + Utils.dp2px(getFragmentActivity(), 64);
        swipeRefreshLayout.setProgressViewOffset(false, start, end);

        // The header is null when the category has no top article. In that case the banner, top
        // article and area selector are all skipped.
        View headerContentView = getHeaderView(inflater);
        // コンテンツ部分のセット
        if (getArticleCategory() != null && headerContentView != null) {
            // アライアンスバナーの表示
            ImageView caView = getIv(headerContentView, R.id.category_alliance_header);
            if (caView != null) {
                // Only alliance categories show the banner, tinted with the category colour; Glide
                // loads the image into it without blocking.
                if (getArticleCategory().isCategoryAlliance()) {
                    caView.setVisibility(View.VISIBLE);
                    caView.setBackgroundColor(getArticleCategory().getAllianceColor());
                    Glide.with(getContext()).load(getArticleCategory().getAllianceImageUrl()).into(caView);
                } else {
                    caView.setVisibility(View.GONE);
                }
            }

            Article topArticle = getArticleCategory().getTopArticle();
            mTopArticleView = (ArticleHeaderView) headerContentView.findViewById(R.id.article);
            if (topArticle != null && mTopArticleView != null) {
                // Gives the header view this list's source and category id, so the header can
                // attribute its own actions to them.
                mTopArticleView.setActionParam(getActionFrom(), getCategoryId());
                mTopArticleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The top article is read again at click time, not captured when the view
                        // was built, so a later setTopArticle is honoured.
                        onArticleClick(getArticleCategory().getTopArticle());
                    }
                });
                setTopArticle(topArticle);
            }
        }

        if (headerContentView != null) {
            // エリア選択
            final View targetAreaSelectView = headerContentView.findViewById(R.id.target_area_select);
            // Areas are loaded off the main thread. The selector's visibility is decided only when
            // the load returns.
            if (mAreaOption) {
                mSelectedAreaText = (TextView) headerContentView.findViewById(R.id.article_area_text_view);

                new AsyncTask<Void, Void, List<ArticleArea>>() {

                    @Override
                    protected List<ArticleArea> doInBackground(Void... params) {
                        return ArticleArea.findAll();
                    }

                    @Override
                    protected void onPostExecute(final List<ArticleArea> articleAreas) {
                        super.onPostExecute(articleAreas);

                        // UI updates are skipped once the fragment has left its activity, because
                        // its views are no longer on screen.
                        if (getActivity() == null || isDetached()) {
                            return;
                        }

                        // An empty area list hides the selector instead of showing a choice with
                        // nothing in it.
                        if (articleAreas.isEmpty()) {
                            targetAreaSelectView.setVisibility(View.GONE);
                        } else {
                            // The category picks its current area out of the loaded list, and that
                            // area's title labels the selector.
                            ArticleArea selectedArticleArea = getArticleCategory().getArticleArea(articleAreas);
                            mSelectedAreaText.setText(selectedArticleArea.getArticleAreaTitle());
                            targetAreaSelectView.setVisibility(View.VISIBLE);
                            targetAreaSelectView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The dialog receives this same list, so the positions it
                                    // returns index into these areas.
                                    showAreaSelectDialog(articleAreas);
                                }
                            });

                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (targetAreaSelectView != null) {
                targetAreaSelectView.setVisibility(View.GONE);
            }
        }

        // Hands the list, refresh layout, optional header and loading footer to the base class.
        setListView(listView, swipeRefreshLayout, headerContentView, loadingFooterView);

        // プログレスバーの設定
        ProgressBar progressBar = (ProgressBar) rootView
                .findViewById(R.id.fragment_date_content_progress_bar);

        setProgressBar(progressBar);

        setApiLimit(50);

        return rootView;
    }

    /**
     * start
     */
    @Override
    public void onStart() {
        super.onStart();

        // リストの表示位置を先頭に戻す
        resetListSelection();
    }

    private void resetListSelection() {
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.date_header_height);

        // Places row 0 so its top sits headerHeight pixels above the list's top edge, scrolling
        // the date header out of view. For example, a 56px header puts the first row at y = -56.
        getListView().setSelectionFromTop(0, -headerHeight);
    }

    /**
     * 状態が変化したとき
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Does anything only when an action-bar listener is set; the only case handled is the list
        // coming to rest.
        if (mActionbarListener != null) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    int headerHeight = getResources()
                            .getDimensionPixelSize(R.dimen.date_header_height);

                    // The bar comes back only when row 0 is first and less than one header height
                    // of it has scrolled off. With a 56px header, y = -30 shows the bar and y =
                    // -60 does not.
                    if (getListView().getFirstVisiblePosition() == 0
                            && getListView().getChildAt(0).getY() > -headerHeight) {
                        mActionbarListener.show();
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                default:
                    break;
            }
        }
    }

    /**
     * リストビュー上部の余白
     */
    protected int getListPaddingTop() {
        // Sets both the header's top padding and the refresh spinner offset, so an override moves
        // both.
        return getResources().getDimensionPixelSize(R.dimen.date_header_tab_height);
    }

    /**
     * ヘッダービューを生成する
     */
    protected View getHeaderView(LayoutInflater inflater) {
        // ヘッダービューの設定
        View headerContentView = null;
        // A header is inflated only for a category with a top article; otherwise null is returned.
        Article topArticle = getArticleCategory().getTopArticle();
        if (topArticle != null) {
            headerContentView = inflater.inflate(R.layout.item_date_content_header, null);

            int listPaddingTop = getListPaddingTop();
            // The top padding leaves room for the tab bar drawn over the list.
            headerContentView.setPadding(0, listPaddingTop, 0, 0);
        }
        return headerContentView;
    }

    protected void setTopArticle(Article topArticle) {
        if (mTopArticleView != null && topArticle != null) {
            mTopArticleView.setArticle(topArticle);
        }
    }

    @Override
    protected List<Article> initialFindDbInBackground() {
        return null;
    }

    /**
     * 再開
     */
    @Override
    public void onResume() {
        super.onResume();

        // The top video restarts only when the list is at its top, this category is the current
        // page and a top article exists. initPlayer runs first because the player may have been
        // released while paused.
        if (getListView().getFirstVisiblePosition() == 0
                && isShown()
                && mTopArticleView != null
                && getArticleCategory() != null
                && getArticleCategory().getTopArticle() != null) {
            mTopArticleView.initPlayer();
            mTopArticleView.playVideo(getArticleCategory().getTopArticle());
        }

        // Redraws rows that already exist; an empty adapter is left alone.
        if (getAdapter() != null && getAdapter().getCount() > 0) {
            getAdapter().notifyDataSetChanged();
        }

    }

    /**
     * ほかのfragmentが、表示しないようになったとき
     */
    public boolean onShow(boolean showHeader) {

        mShowCurrent = true;
        // isEnable becomes false when no list view exists yet, or when the header is not shown,
        // the list is at row 0 and no rows are loaded. The result is returned to the caller.
        boolean isEnable = true;
        if (getListView() == null) {
            isEnable = false;
        } else {
            if (getAdapter() != null && getAdapter().getCount() > 0) {
                getAdapter().notifyDataSetChanged();
            }

            // When the header is not to be shown, the list is realigned so the date header is
            // scrolled off.
            if (!showHeader && getListView().getFirstVisiblePosition() == 0) {
                resetListSelection();
                if (getAdapter().getCount() == 0) {
                    isEnable = false;
                }
            }

            // トレンドに出す
            if (getFragmentActivity() instanceof TrendActivity) {
                // Only the current category page of TrendActivity records its top article.
                if (((TrendActivity) getFragmentActivity()).isCurrentArticleCategory(getCategoryId())) {
                    Article topArticle = getArticleCategory().getTopArticle();
                    if (topArticle != null) {
                        addInTrend(topArticle);
                    }
                }
            }

            if (getListView().getFirstVisiblePosition() == 0
                    && isShown()
                    && mTopArticleView != null
                    && getArticleCategory() != null
                    && getArticleCategory().getTopArticle() != null) {
                // Unlike onResume, the video resumes here without reinitialising the player.
                mTopArticleView.playVideo(getArticleCategory().getTopArticle());
            }

            // GA送信
            sendGA();

            //アクション作成
            createAction();
        }

        return isEnable;
    }

    /**
     * ほかのfragmentが、表示するようになったとき
     */
    public void onHide() {

        // Impressions go out only if the page was shown since the last onHide or onPause. Videos
        // are then stopped in the header and in each attached row.
        if (mShowCurrent) {
            notifyArticleList(true);
        }
        if (mTopArticleView != null) mTopArticleView.stopVideo(getFragmentActivity(), getArticleCategory().getTopArticle());

        // 個別にMovieを終了させる
        for (int i = 0; i < getListView().getChildCount(); i++) {
            // Only rows whose article view is an ArticleLargeView carry video; the row's article
            // is read from the view's tag.
            View view =  getListView().getChildAt(i).findViewById(R.id.article);
            if (view instanceof ArticleLargeView) {
                Article article = (Article) view.getTag();
                if (article != null) {
                    ((ArticleLargeView)view).stopVideo(getFragmentActivity(), article);
                }
            }
        }
        mShowCurrent = false;
    }

    public boolean isShown() {

        // True only when the host is TrendActivity or TrendFeatureActivity and reports this
        // category as current; any other host gives false.
        if (getFragmentActivity() instanceof TrendActivity) {
            return ((TrendActivity) getFragmentActivity()).isCurrentArticleCategory(getCategoryId());
        } else if (getFragmentActivity() instanceof TrendFeatureActivity) {
            return ((TrendFeatureActivity) getFragmentActivity()).isCurrentArticleCategory(getCategoryId());
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sends the same impression report as onHide, but leaves videos playing.
        if (mShowCurrent) {
            notifyArticleList(true);
        }
        mShowCurrent = false;
    }

    public void setActionbarListener(OnActionBarListener actionbarListener) {
        mActionbarListener = actionbarListener;
    }

    /**
     * リフレッシュは強制的に更新する
     */
    @Override
    public void onRefresh() {
        // Impressions for the rows currently held are sent before the base refresh runs.
        notifyArticleList(true);

        super.onRefresh();

        // Resetting the tracking makes the next onScroll treat its window as new, so direction and
        // screen-out detection start over.
        mPrevFirstVisibleItem = -1;
        mPrevVisibleItemCount = -1;
        mPrevScreenOutPosition = -1;
        mPrevScrollDown = true;
    }

    public void notifyArticleList() {
        // A non-system call leaves out the top article and asks the subclass for IDs with false,
        // which per its doc includes off-screen articles.
        notifyArticleList(false);
    }

    /**
     * Builds one ID list: the top article when this is a system call and the article is not from
     * an ad network, then the subclass's held IDs. A non-empty list becomes a single IMPRESSION
     * action. For example, top article 12 and held [5, 7] send [12, 5, 7].
     */
    private void notifyArticleList(boolean systemCall) {

        if (getAdapter() != null) {
            List<Long> impArticlesIds = new ArrayList<>();

            if (systemCall && getArticleCategory() != null && mTopArticleView != null) {

                LogUtils.LOGE("notifyArticleList", "カテゴリ名[" + getArticleCategory().getArticleCategoryTitle() + "]");

                Article topArticle = mTopArticleView.getArticle();
                if (topArticle != null && !topArticle.isAdNetwork()) {
                    LogUtils.LOGE("notifyArticleList", "トップ id[" + topArticle.getArticleId() + "] タイトル[" + topArticle.getTitle() + "]");
                    impArticlesIds.add(topArticle.getArticleId());
                }
            }

            impArticlesIds.addAll(getHoldArticleId(systemCall));

            if (!impArticlesIds.isEmpty()) {
                LogUtils.LOGE("https://app.example:443/api/article_actions/create",
                        "count = " + impArticlesIds.size()
                                + " , type = " + ArticleRequest.ArticleActionType.IMPRESSION.getActionType());
                Article.createAction(getFragmentActivity(), ArticleRequest.ArticleActionType.IMPRESSION,
                        getActionFrom(), getCategoryId(),
                        impArticlesIds, -1);

                impArticlesIds.clear();
            }

        }
    }

    /**
     * 保持しているArticle IDを取得する
     *
     * @param systemCall true -- 画面に表示されたもののみ / false -- 画面以外含む
     */
    protected abstract List<Long> getHoldArticleId(boolean systemCall);

    @Override
    public void onArticleClick(Article article) {
        if (article != null) {
            // ProfitX ads handle the tap through their own ad data and open no intent. Other
            // articles open through an intent carrying the list source and category.
            if(article.isAdProfitX()) {
                if (article.profitAdData != null) article.profitAdData.onTap(getContext());
            }else {
                Intent intent = article.createArticleIntent(getFragmentActivity(),
                        getActionFrom(), getCategoryId());
                getFragmentActivity().startActivity(intent);
            }
        }
    }

    protected long getCategoryId() {
        // The category identity serves as the id for actions, analytics and current-page checks.
        return getArticleCategory().getIdentity();
    }

    protected LinkRequest.ActionFrom getActionFrom() {
        // The default source for actions; a subclass can override it to attribute actions to a
        // different list.
        return LinkRequest.ActionFrom.ARTICLE_CATEGORY_LIST;
    }

    protected void setAreaOption(boolean areaOption) {
        mAreaOption = areaOption;
    }

    protected void showAreaSelectDialog(final List<ArticleArea> areas) {

        // Reads the saved area in the background, then shows a single-choice dialog with that area
        // pre-checked.
        new AsyncTask<Void, Void, ArticleArea>() {

            @Override
            protected ArticleArea doInBackground(Void... params) {
                return getArticleCategory().getArticleArea();
            }

            @Override
            protected void onPostExecute(final ArticleArea selectedArticleArea) {
                super.onPostExecute(selectedArticleArea);

                if (getActivity() == null || isDetached()) {
                    return;
                }

                String title = getString(R.string.article_area_dialog_title);
                String[] areaStrings = new String[areas.size()];
                // Stays 0, checking the first area, when the saved area is not in the list.
                int selectedPosition = 0;
                for (int i = 0; i < areas.size(); i++) {
                    ArticleArea area = areas.get(i);
                    areaStrings[i] = area.getArticleAreaTitle();
                    if (area.equals(selectedArticleArea)) {
                        selectedPosition = i;
                    }
                }
                CheckableListDialog dialog = CheckableListDialog.newInstance(title, areaStrings, selectedPosition, 0);
                dialog.setListener(new CheckableListDialog.CheckableListDialogListener() {
                    @Override
                    public void returnContent(String content) {
                    }

                    @Override
                    public void returnPosition(int witch) {
                        final ArticleCategoryV3 articleCategory = getArticleCategory();
                        final ArticleArea newArticleArea = areas.get(witch);
                        // Picking the area already saved does nothing. When no area was saved, any
                        // pick goes on to be saved.
                        if (selectedArticleArea != null && selectedArticleArea.equals(newArticleArea)) {
                            return;
                        }
                        // The new area is set in memory first, saved in the background, and the
                        // label and list reload follow only after the save.
                        articleCategory.setArticleArea(newArticleArea);

                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                articleCategory.save();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                if (getActivity() == null || isDetached()) {
                                    return;
                                }

                                mSelectedAreaText.setText(newArticleArea.getArticleAreaTitle());

                                onChangeArea();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                dialog.show(getFragmentManager());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Empties and redraws the list and shows the loading state. onRefresh then sends pending
     * impressions, resets the scroll tracking and reloads.
     */
    protected void onChangeArea() {
        getAdapter().clearDataList();
        getAdapter().notifyDataSetChanged();
        setListShown(false, true); //Loading表示
        onRefresh();
    }

    /**
     * スクロールしているとき
     */
    @Override
    public void onScroll(AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, int totalItemCount) {

        //アクションバー
        if (firstVisibleItem == 0 && absListView.getChildAt(0) != null && absListView.getChildAt(0).getY() > 0) {
            // Shown only while row 0 sits below the list's top edge (y > 0), as in a pull past the
            // top.
            if (mActionbarListener != null) {
                mActionbarListener.show();
            }
        }

        // Nothing is tracked for an empty list, so no video stop is attempted.
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            return;
        }

        // Repeat callbacks with the same window are ignored entirely, including the call to the
        // base onScroll.
        if (mPrevFirstVisibleItem != firstVisibleItem || mPrevVisibleItemCount != visibleItemCount) {

            if (firstVisibleItem == 0
                    && isShown()
                    && mTopArticleView != null
                    && getArticleCategory() != null
                    && getArticleCategory().getTopArticle() != null) {
                mTopArticleView.playVideo(getArticleCategory().getTopArticle());
            }

            boolean scrollDown = false;
            // Direction rules: an unchanged first row keeps the previous direction, a larger first
            // row means down, a smaller one means up. For example, a previous first row of 3 and a
            // new one of 5 means down.
            if (mPrevFirstVisibleItem == firstVisibleItem) {
                scrollDown = mPrevScrollDown;
            } else if (mPrevFirstVisibleItem < firstVisibleItem) {
                scrollDown = true;
            }
            mPrevScrollDown = scrollDown;
            mPrevFirstVisibleItem = firstVisibleItem;
            mPrevVisibleItemCount = visibleItemCount;

            int screenOutPosition;

            // The row that just left the screen: scrolling down, it is the one above the first
            // visible row; scrolling up, one past the last. For example, first 5 and count 4 give
            // 4 going down and 9 going up.
            if (scrollDown) {
                screenOutPosition = firstVisibleItem - 1;
            } else {
                screenOutPosition = firstVisibleItem + visibleItemCount;
            }

            // The value is -1 only when scrolling down with row 0 still first, since no row has
            // left above it.
            if (screenOutPosition != -1) {
                // Each position is stopped once, until a different position leaves the screen.
                if (mPrevScreenOutPosition != screenOutPosition) {
                    LogUtils.LOGD("動画広告", "screenOutPosition = " + screenOutPosition);
                    // Going up, the position can reach past the last counted row, for example the
                    // footer, and is then skipped.
                    if (screenOutPosition < getAdapter().getCount()) {
                        stopMovie(screenOutPosition);
                    }
                }
            }
            mPrevScreenOutPosition = screenOutPosition;

            super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * 画面外に出た動画を停止させる
     */
    private void stopMovie(final int position) {
        // Positions are list positions in which 0 is the header row. Other positions go to
        // stopMovieAdapterItem unchanged.
        if (position == 0) {
            //受け皿が違う為.
            if (mTopArticleView != null) {
                mTopArticleView.stopVideo(getFragmentActivity(), getArticleCategory().getTopArticle());
            }
        } else {
            stopMovieAdapterItem(position);
        }
    }

    /**
     * 指定位置のAdapterで持っている動画を停止させる
     * 画面外に出たときに動画を停止させるために利用する
     *
     * @param position 画面から外れた位置
     */
    protected abstract void stopMovieAdapterItem(int position);


    /**
     * 祝日問い合わせ
     */
    protected void setHolidayList() {
        // 祝日を入れるリストを設定する
        AsyncTask<Void, Void, List<Holiday>> task = new AsyncTask<Void, Void, List<Holiday>>() {
            @Override
            protected List<Holiday> doInBackground(Void... params) {

                // Covers Japanese holidays from today to two years later. Each holiday's start is
                // rounded to its day, so isHoliday can compare whole days.
                List<Holiday> holidayList = Holiday.findByStartAtAndEndtAt(
                        Base.dateFromUnixTime(TimeHelper.getToday()).getTime(),
                        Base.dateFromUnixTime(TimeHelper.getTwoYearsLaterTime()).getTime(),
                        Holiday.Region.JAPAN
                );

                List<Date> holidayDateList = new ArrayList<>();
                if (holidayList != null) {
                    for (Holiday holiday : holidayList) {
                        holidayDateList.add(new Date(TimeHelper.getRoundedDay(holiday.getStartAt())));
                    }
                }
                // The list is handed over here rather than in onPostExecute; the task returns
                // nothing.
                mHolidayDateList = holidayDateList;
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 祝日か判定する
     */
    protected boolean isHoliday(Date date) {
        boolean isHoliday = false;
        if (date != null) {
            if (mHolidayDateList != null) {
                // Date equality compares exact milliseconds, so the argument is rounded to its day
                // in the same way as the stored holidays.
                isHoliday = mHolidayDateList.contains(new Date(TimeHelper.getRoundedDay(date)));
            }
        }
        return isHoliday;
    }

    protected void sendGA() {
        // The screen name ends with the category identity, so each category is reported as its own
        // screen.
        GAUtil.sendView(getFragmentActivity(), "記事一覧_" + getArticleCategory().getIdentity());
    }

    /**
     * UserActionを生成する
     */
    protected void createAction() {
        // Both callbacks are empty, so the result of the view action does not affect the page.
        UserActionsRequest request = UserActionsRequest.getInstance(getFragmentActivity());
        request.viewArticle(getActionFrom(), getCategoryId(),
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {

                    }
                });
    }

    /**
     * show is called when the list is at rest or pulled near the top. onScroll receives pixel
     * deltas that are positive when the finger moves up. fit is called at the end of a gesture
     * with true for a downward drag.
     */
    public interface OnActionBarListener {
        void show();

        void hide();

        void onScroll(int scroll);

        void fit(boolean mode);
    }

    /**
     * Each row is either a month header (article null, date set) or an article row.
     */
    protected static class ArticleWrapper {
        private Article mArticle;
        private Date mHeaderDate;// ヘッダー月に表示する日付

        public ArticleWrapper(Article article) {
            mArticle = article;
        }

        public Article getArticle() {
            return mArticle;
        }

        public void setHeaderDate(Date date) {
            mHeaderDate = date;
        }

        public Date getHeaderDate() {
            return mHeaderDate;
        }

        public boolean isHeader() {
            return mArticle == null;
        }

        public boolean isArticle() {
            return !isHeader();
        }

        /**
         * Puts a month header before the first article of a first page (adapterCount 0) and before
         * each article whose month differs from the previous one. prevArticle starts null on every
         * call, so on a later page the first article also gets a header. For example, April 3,
         * April 20 and May 2 on a first page give header April, Apr 3, Apr 20, header May, May 2.
         */
        public static List<ArticleWrapper> createArticleWrappers(int adapterCount, List<?> dataList) {
            List<ArticleWrapper> articleWrappers = new ArrayList<>();
            Article prevArticle = null;

            for (int i = 0; i < dataList.size(); i++) {
                // 初回のみ月ヘッダーを表示させる
                if (adapterCount == 0 && i == 0) {
                    // Elements are cast to Article, so dataList must hold only articles.
                    prevArticle = (Article) dataList.get(i);

                    ArticleWrapper header = new ArticleWrapper(null);
                    header.setHeaderDate(prevArticle.getStartAt());
                    articleWrappers.add(header);

                    ArticleWrapper wrapper = new ArticleWrapper(prevArticle);
                    articleWrappers.add(wrapper);

                } else {
                    Article currentArticle = (Article) dataList.get(i);
                    // 同じ月かチェックし今の月のヘッダーを入れるか決める
                    if (i < dataList.size()) {
                        if (prevArticle == null || !TimeHelper.isSameMonth(prevArticle.getStartAt(), currentArticle.getStartAt())) {
                            ArticleWrapper header = new ArticleWrapper(null);
                            header.setHeaderDate(currentArticle.getStartAt());
                            articleWrappers.add(header);
                        }
                        // 記事追加
                        articleWrappers.add(new ArticleWrapper(currentArticle));
                    } else {
                        // 記事追加
                        articleWrappers.add(new ArticleWrapper(currentArticle));
                    }
                    // The month comparison always uses the article just before, within this call
                    // only.
                    prevArticle = currentArticle;
                }
            }
            return articleWrappers;
        }
    }

}
