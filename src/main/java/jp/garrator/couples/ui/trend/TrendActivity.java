package jp.garrator.couples.ui.trend;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;
import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TrendTutorialGenderSelectionDialog;
import jp.garrator.couples.dialog.TrendTutorialWelcomeDialog;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.model.Holiday;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.model.Weather;
import jp.garrator.couples.request.ActionRequest;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.LoopingViewPager;

import org.lucasr.twowayview.TwoWayView;

/**
 * トレンド画面
 */
public class TrendActivity extends BaseActivity implements
        TrendTutorialWelcomeDialog.WelcomeTutorialDialogListener,
        TrendTutorialGenderSelectionDialog.GenderSelectTutorialDialogListener,
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    /**
     * Keys used both as intent extras and as query parameter names of the app's own scheme URIs
     * parsed in goPageFromAction; ARTICLE_CATEGORY_ID is read both ways.
     */
    public static final String ARTICLE_ID = "article_id";
    public static final String ARTICLE_CATEGORY_ID = "article_category_id";
    public static final String URL = "url";
    public static final String FROM_URL = "fromUrl";

    /**
     * Host names recognized in scheme URIs; OPEN_TREND is also an intent extra key whose value is
     * a whole URI string.
     */
    public static final String OPEN_TREND = "open_trend";
    public static final String OPEN_ARTICLE_DETAIL = "open_article_detail";

    /**
     * Request code for the weather web screen; onActivityResult refreshes the header weather only
     * when that screen returns RESULT_OK.
     */
    private static final int DATE_WHEATHER_ACTIVITY_REQUEST_CODE = 0;

    /** ヘッダーアニメーション時間 */
    private static final int HEADER_ANIM_DURATION = 200;
    private static final int HEADER_PAGE_CHANGE_START_OFFSET = 100;

    /**
     * Besides painting text, these two colors mark state: changeTabColor compares a tab's current
     * text color against them to detect a change of the centered tab, so they must stay distinct
     * and every bound tab starts at TAB_TEXT_COLOR_OFF.
     */
    private static final int TAB_TEXT_COLOR_OFF = 0xFF969696;
    private static final int TAB_TEXT_COLOR_ON = 0xFFFFFFFF;
    /**
     * Gap between tabs: TrendTabsAdapter adds half of it as padding on each side, and
     * setSelectedTabBgSize subtracts it whole so the colored background is narrower than the tab.
     */
    private static final int TAB_ITEM_MARGIN_DP = 15;

    private TwoWayView mTabListView;
    private TrendTabsAdapter mTabAdapter;
    private LoopingViewPager mViewPager;
    private TrendPagerAdapter mPagerAdapter;
    private ProgressBar mProgressBar;

    private ThemeColorItem mThemeColorItem;
    private ImageView mSelectedTagTriangle;
    private View mSelectedTabBg;
    private View mHeaderLayout;
    /**
     * Page fragment that last received onShow; page changes, resume and pause, and search-mode
     * switches call onHide on it before replacing it.
     */
    private AbstractTrendPageFragment mCurrentFragment;

    /** 初期表示するタブのカテゴリID */
    private long mInitialTabCategoryId;

    /**
     * Decided by showTutorialDialog from stored tutorial flags and the push record;
     * onWelcomeTutorialFinish reads it to choose between the gender dialog and the favorite-list
     * tutorial.
     */
    private boolean mIsNewUser;

    /**
     * Counts tab builds since the category hint was last shown or the user last changed page;
     * setTabContents shows the hint when the incremented value reaches
     * TREND_CATEGORY_TUTORIAL_SHOW_COUNT.
     */
    private static final String SP_KEY_TREND_CATEGORY_TUTORIAL_SHOW_SCREEN_COUNT = "spKey_trendCategoryTutorial_showScreenCount";
    private static final int TREND_CATEGORY_TUTORIAL_SHOW_COUNT = 5;

    // search mode 用
    private View mHeaderTutorialLayout;
    private View mHeaderSearchLayout;
    private View mHeaderSearchBack;
    private View mHeaderSearchInputCancel;
    private EditText mHeaderSearchInput;
    private View mSearchLayout;
    private TrendSearchFragment mTrendSearchFragment;

    /**
     * Moves the date header along with page scrolling; TrendPagerAdapter hands this listener to
     * every page fragment. The header's y stays within [-header height, 0], where 0 means fully
     * visible.
     */
    private AbstractTrendPageFragment.OnActionBarListener mActionBarListener = new AbstractTrendPageFragment.OnActionBarListener() {
        @Override
        public void onScroll(int yOffset) {
            // Drags the header by the scroll delta and clamps it. With a 150 px header at y -100,
            // a yOffset of 80 gives -180, clamped to -150 (fully hidden); a yOffset of -130 gives
            // 30, clamped to 0.
            float currentY = mHeaderLayout.getY();
            final float newY = currentY - yOffset;
            int height = getResources().getDimensionPixelSize(R.dimen.date_header_height);

            if (-height > newY) {
                mHeaderLayout.setY(-height);
            } else if (newY > 0) {
                mHeaderLayout.setY(0);
            } else {
                mHeaderLayout.setY(newY);
            }
        }

        @Override
        public void fit(boolean isShow) {
            // Snaps a partly moved header to shown or hidden. The threshold depends on direction:
            // with a 100 px header, isShow true keeps it shown while y > -80, isShow false keeps
            // it shown only while y > -20, so a small move in the requested direction is enough to
            // complete it.
            int height = getResources().getDimensionPixelSize(R.dimen.date_header_height);
            float region = isShow ? 0.8f : 0.2f;
            if (mHeaderLayout.getY() > -(height * region)) {
                show();
            } else {
                hide();
            }
        }

        @Override
        public void show() {
            // Animates only when the header is not already at the target, so repeated calls do not
            // restart the animation.
            if (mHeaderLayout.getY() != 0) {
                mHeaderLayout.animate().translationY(0).setDuration(HEADER_ANIM_DURATION).start();
            }
        }

        @Override
        public void hide() {
            // Same check as show, against the fully hidden position -height.
            int height = getResources().getDimensionPixelSize(R.dimen.date_header_height);
            if (mHeaderLayout.getY() != -height) {
                mHeaderLayout.animate().translationY(-height).setDuration(HEADER_ANIM_DURATION).start();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tutorial check starts first and runs in the background. Tabs and pages are built
        // later, asynchronously, by setArticleCategory, so mPagerAdapter and mCurrentFragment stay
        // null until then, and the paths that use them check for null.
        super.onCreate(savedInstanceState);
        setStatusBarColor(R.color.status_bar_home);
        setContentView(R.layout.activity_date);
        showTutorialDialog();

        mHeaderLayout = getV(R.id.activity_date_header_layout);
        // ヘッダーの日付部分
        View headerDayLayout = getV(R.id.activity_date_header_day_layout);
        headerDayLayout.setOnClickListener(this);

        // Draws the date and stored weather now and requests fresh weather; the request callbacks
        // redraw the header with refresh turned off.
        setHeaderView(true);

        // ヘッダーのチュートリアル部分
        mHeaderTutorialLayout = getV(R.id.activity_date_header_tutorial_layout);

        // setTabLayout
        mTabListView = (TwoWayView) findViewById(R.id.activity_date_tab_scroll);
        mSelectedTabBg = findViewById(R.id.activity_date_tab_selected_bg);
        mThemeColorItem = ThemeColorHelper.getTheme(this);
        mSelectedTabBg.setBackgroundResource(mThemeColorItem.getColorResId());
        mSelectedTagTriangle = getIv(R.id.activity_date_tab_selected_triangle);
        // The triangle starts in the theme color; setSelectedTabBgSize later recolors it per
        // category.
        mSelectedTagTriangle.setColorFilter(getResources().getColor(mThemeColorItem.getColorResId()),
                PorterDuff.Mode.SRC_IN);

        // search mode layout
        mHeaderSearchLayout = getV(R.id.activity_trend_header_search_layout);
        mHeaderSearchBack = getV(R.id.trend_header_search_back);
        mHeaderSearchBack.setOnClickListener(this);
        mHeaderSearchInput = getEt(R.id.trend_header_search_input);
        mHeaderSearchInput.setOnEditorActionListener(this);
        mHeaderSearchInput.addTextChangedListener(this);
        mHeaderSearchInputCancel = getV(R.id.trend_header_search_cancel);
        mHeaderSearchInputCancel.setOnClickListener(this);

        // ヘッダーの検索ボタン部分
        View headerSearchBtn = getV(R.id.activity_date_header_search_btn);
        headerSearchBtn.setOnClickListener(this);
        mSearchLayout = getV(R.id.activity_trend_search_container);
        // On recreation the FragmentManager restores the search fragment itself, so adding it
        // again would create a duplicate; mTrendSearchFragment then stays null.
        if (savedInstanceState == null) {
            mTrendSearchFragment = TrendSearchFragment.createInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.activity_trend_search_container, mTrendSearchFragment);
            ft.commit();
        }

        // ヘッダーのお気に入りボタン部分
        View headerFavoriteBtn = getV(R.id.activity_date_header_favorite_btn);
        headerFavoriteBtn.setOnClickListener(this);

        // topicList
        mViewPager = (LoopingViewPager) findViewById(R.id.activity_date_pager);
        // The depth transformer is used from API 17 on; older versions get the variant that only
        // clears each page's shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mViewPager.setPageTransformer(true, new DepthPageTransformer());
        } else {
            mViewPager.setPageTransformer(true, new DepthPageTransformer_Under16());
        }

        mProgressBar = getPb(R.id.activity_date_progress_bar);

        // Must come after the view lookups above, because its callbacks fill mTabListView and
        // mViewPager.
        setArticleCategory();

        // Runs before the category load can finish, since AsyncTask results arrive on a later
        // main-thread message, so a category id from the intent is already stored when
        // setTabContents looks for it.
        goPageFromAction(getIntent());

        // Adjust
        App app = App.find();
        // The Adjust event is sent only when an App record exists and has no partner.
        if (app != null && !app.hasPartner()) {
            AdjustEvent event = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
            Adjust.trackEvent(event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The id is zeroed so a change can be detected. If goPageFromAction sets no category (a
        // link redirect, a detail page, or an unparsable id), the previous value is restored and
        // the tabs stay as they are; otherwise the tabs are rebuilt so the new category can be
        // centered.
        long previousCategoryId = mInitialTabCategoryId;
        mInitialTabCategoryId = 0;
        goPageFromAction(intent);
        if (mInitialTabCategoryId == 0) {
            mInitialTabCategoryId = previousCategoryId;
        } else {
            setArticleCategory();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancel, leaves the header untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case DATE_WHEATHER_ACTIVITY_REQUEST_CODE:
                refreshWeather();
                break;
            default:
                break;
        }
    }

    // 表示中のページのフラグメントを取り直して表示状態にする
    @Override
    public void onResume() {
        super.onResume();
        // In read mode, fetches the page fragment for the current item at adapter position current
        // item plus one, because the pager list is rotated (see setTabContents). onShow is told
        // whether the header is fully shown.
        if (!isSearchMode() && mPagerAdapter != null) {
            mCurrentFragment = (AbstractTrendPageFragment) mPagerAdapter.instantiateItem(mViewPager,
                    mViewPager.getCurrentItem() + 1);
            mCurrentFragment.onShow(mHeaderLayout.getY() == 0);
        }

        // Asks the native ad manager to prepare an ad on every resume.
        prepareProFitX();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // In search mode the fragment was already hidden by changeSearchMode, so it is not hidden
        // twice.
        if (!isSearchMode() && mCurrentFragment != null) {
            mCurrentFragment.onHide();
        }
    }

    /**
     * 表示可能な記事カテゴリを取得してタブに表示する
     * <p/>
     * 更新がある場合はサーバーから取得し、ない場合はDBの値を表示する
     */
    public void setArticleCategory() {
        // The first step runs on a background thread and chooses between server and database. An
        // empty category table or a missing App record forces a server fetch; otherwise the App's
        // update flag decides and is then cleared and saved, so the next call reads the database
        // unless the flag is set again.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // decide isLastUpdated
                boolean isLastUpdated;
                if (ArticleCategoryV3.getEnableCategoryCount() == 0) {
                    // DBデータがない場合はサーバから再取得
                    isLastUpdated = true;
                } else {
                    App app = App.find();
                    // app instanceがない場合はサーバから再取得
                    if (app == null) {
                        isLastUpdated = true;
                    } else {
                        isLastUpdated = app.isArticleLastUpdated();
                        app.setArticleLastUpdated(false);
                        app.save();
                    }
                }
                return isLastUpdated;
            }

            @Override
            protected void onPostExecute(Boolean isLastUpdated) {
                super.onPostExecute(isLastUpdated);

                // Back on the main thread. The server path shows the progress bar until the
                // request ends and builds tabs only on success; on failure the previous tabs, if
                // any, stay.
                if (isLastUpdated) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    ArticleCategoryV3.requestArticleCategoryList(new RequestResult<List<ArticleCategoryV3>>(TrendActivity.this) {
                        @Override
                        public List<ArticleCategoryV3> findDBInBackground() {
                            return ArticleCategoryV3.findEnableCategory();
                        }

                        @Override
                        public void updateViewOnSuccess(List<ArticleCategoryV3> dbData) {
                            mProgressBar.setVisibility(View.GONE);
                            setTabContents(dbData);
                        }

                        @Override
                        public void updateViewOnFailure(int errorCode, String message) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // The database path still reads off the main thread in a second task, then
                    // builds the tabs on the main thread.
                    new AsyncTask<Void, Void, List<ArticleCategoryV3>>() {
                        @Override
                        protected List<ArticleCategoryV3> doInBackground(Void... params) {
                            return ArticleCategoryV3.findEnableCategory();
                        }

                        @Override
                        protected void onPostExecute(List<ArticleCategoryV3> articleCategoryList) {
                            super.onPostExecute(articleCategoryList);
                            setTabContents(articleCategoryList);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setTabContents(final List<ArticleCategoryV3> articleCategoryList) {
        // An empty list returns here, leaving any existing tabs and pages untouched and keeping
        // TrendTabsAdapter from wrapping positions by zero.
        if (articleCategoryList.size() == 0) {
            return;
        }
        mTabAdapter = new TrendTabsAdapter(getApplicationContext());
        mTabAdapter.setDataList(articleCategoryList);
        mTabListView.setAdapter(mTabAdapter);

        // The pager list is the category list rotated right by one: for A, B, C, D it holds D, A,
        // B, C. Reading it at pager item plus one gives the category at the same index of the tab
        // list: item 0 reads position 1, giving A; item 3 reads position 4, which getItem wraps to
        // 0, giving D.
        List<ArticleCategoryV3> pagerData = new ArrayList<ArticleCategoryV3>();
        ArticleCategoryV3 lastCategory = articleCategoryList.get(articleCategoryList.size() - 1);
        pagerData.add(lastCategory);
        for (int i = 0; i < articleCategoryList.size() - 1; i++) {
            pagerData.add(articleCategoryList.get(i));
        }

        // set ViewPager
        mPagerAdapter = new TrendPagerAdapter(getSupportFragmentManager(), mActionBarListener);
        mPagerAdapter.setDataList(pagerData);
        mViewPager.setAdapter(mPagerAdapter);

        // set Listener
        TrendTabScrollListener listener = new TrendTabScrollListener();
        mTabListView.setOnItemClickListener(listener); // タブ位置の変更
        mTabListView.setOnScrollListener(listener); // タブ位置の変更（onScrollStateChanged が systemSmoothScrollTab の変数で発火しないようにするため一緒の Listener）
        mViewPager.setOnPageChangeListener(listener); // タブ位置及びclickListenerの設定＆制御

        // initialize
        ArticleCategoryV3 topCategory = mTabAdapter.getItem(0);
        long topCategoryId = topCategory.getIdentity();
        boolean changePager = false;
        // A requested category other than the first one must also move the pager, which the
        // changePager branch below arranges.
        if (mInitialTabCategoryId != 0) {
            if (topCategoryId != mInitialTabCategoryId) {
                topCategoryId = mInitialTabCategoryId;
                changePager = true;
            }
        }
        for (int i = 0, halfMax = mTabAdapter.getCount() / 2; i < mTabAdapter.getOriginalCount(); i++) {
            int position = halfMax + i;
            if (mTabAdapter.getItem(position).getIdentity() == topCategoryId) {
                // The offset centers the tab: on a 1080 px display, a 200 px tab is placed 540 −
                // 100 = 440 px from the left edge.
                final int DISP_WIDTH_HALF = Utils.getDispWidth(getApplicationContext()) / 2;
                final int TOP_TAB_WIDTH = mTabAdapter.getViewSize(mTabListView, position);
                final int OFFSET = DISP_WIDTH_HALF - (TOP_TAB_WIDTH / 2);
                if (!changePager) {
                    mTabListView.setSelectionFromOffset(position, OFFSET);
                } else {
                    // Setting the strip one tab past the target and smooth-scrolling back after
                    // 100 ms makes the strip settle at the target, and the idle branch of
                    // onScrollStateChanged then moves the pager to the centered tab.
                    mTabListView.setSelectionFromOffset(position + 1, OFFSET);
                    // 一度ずらした位置にセットしてからスムーズスクロールで移動する
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                mTabListView.smoothScrollToPositionFromOffset(position, OFFSET);
                            }
                        }
                    }, 100);
                }
                break;
            }
        }

        // The first page's fragment is fetched directly because ViewPager does not call
        // onPageSelected for the page shown after setAdapter.
        mCurrentFragment = (AbstractTrendPageFragment) mPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem() + 1);
        mCurrentFragment.onShow(mHeaderLayout.getY() == 0);

        // Worked example: a stored 4 becomes 5, reaches TREND_CATEGORY_TUTORIAL_SHOW_COUNT, shows
        // the hint and saves 0; any lower value is saved incremented. Because onPageSelected
        // resets the counter, the hint needs five tab builds without a page change in between.
        int showCount = SharedPreferencesHelper.getInteger(getApplicationContext(),
                SP_KEY_TREND_CATEGORY_TUTORIAL_SHOW_SCREEN_COUNT);
        showCount++;
        if (showCount >= TREND_CATEGORY_TUTORIAL_SHOW_COUNT) {
            mHeaderTutorialLayout.setVisibility(View.VISIBLE);

            // チュートリアル表示を周期的に揺らすアニメーション
            Keyframe kf0 = Keyframe.ofFloat(0f, 0f);
            Keyframe kf1 = Keyframe.ofFloat(.9f, 0f);
            Keyframe kf2 = Keyframe.ofFloat(.95f, 10f);
            Keyframe kf3 = Keyframe.ofFloat(1f, 0f);
            PropertyValuesHolder pvhTranslate = PropertyValuesHolder.ofKeyframe("translationY", kf0, kf1, kf2, kf3);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(mHeaderTutorialLayout, pvhTranslate);
            anim.setDuration(2000);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.start();
            showCount = 0;
        }

        SharedPreferencesHelper.save(getApplicationContext(),
                SP_KEY_TREND_CATEGORY_TUTORIAL_SHOW_SCREEN_COUNT, showCount);
    }

    /**
     * Keeps the tab strip and the pager in step in both directions: a settled tab strip selects a
     * page, and a selected page centers its tab.
     */
    private class TrendTabScrollListener implements TwoWayView.OnScrollListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {
        /** 横スクロール中に onScrollStateChanged が発火しないようにするためのフラグ */
        private boolean systemSmoothScrollTab;
        /**
         * These sizes are read once, when setTabContents creates the listener.
         */
        private final int dispWidth = Utils.getDispWidth(getApplicationContext());
        private final int selectedBgMinWidth =
                getResources().getDimensionPixelSize(R.dimen.trend_category_tab_selected_minwidth);
        private final int tabItemMargin = Utils.dp2px(getApplicationContext(), TAB_ITEM_MARGIN_DP);

        @Override
        public void onScrollStateChanged(TwoWayView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // When this flag is set, the idle state comes from the scroll that
                    // onPageSelected started, so the pager already shows the right page; clearing
                    // the flag lets the next user scroll through.
                    if (systemSmoothScrollTab) { //  タブのスクロール中には何もしないようにする
                        systemSmoothScrollTab = false;
                        break;
                    }
                    // The centered tab is the first child whose right edge passes mid-screen,
                    // found by summing widths from the first child's left edge. Example: half
                    // width 540, first child left −30, widths 200, 250 and 200 give running sums
                    // 170, 420 and 620, so child 2 is centered. If no child passes, child 0 is
                    // used.
                    int halfDispWidth = dispWidth / 2;
                    int centerViewPosition = 0;
                    int sumWidth = mTabListView.getChildAt(0).getLeft();
                    for (int i = 0; i < mTabListView.getChildCount(); i++) {
                        sumWidth += mTabListView.getChildAt(i).getWidth();
                        if (sumWidth > halfDispWidth) {
                            centerViewPosition = i;
                            break;
                        }
                    }
                    int firstVisiblePosition = mTabListView.getFirstVisiblePosition();
                    int centerDataPosition = firstVisiblePosition + centerViewPosition; // タブを中心値に合わせる
                    // Snaps the centered tab to the exact middle and selects the matching page;
                    // tab position p and pager item p % count show the same category.
                    int smoothScrollOffset = halfDispWidth - mTabListView.getChildAt(centerViewPosition)
                            .getWidth() / 2;
                    mTabListView.smoothScrollToPositionFromOffset(centerDataPosition, smoothScrollOffset);
                    if (mViewPager.getCurrentItem() != centerDataPosition) {
                        mViewPager.setCurrentItem(centerDataPosition % mPagerAdapter.getCount());

                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
            }
        }

        @Override
        public void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Runs on every scroll frame, so this return covers calls made before the strip has
            // children or data.
            if (mTabListView == null || mTabListView.getChildCount() == 0 || mTabAdapter == null || mTabAdapter.getCount() == 0) {
                return;
            }
            // Uses the same mid-screen test as onScrollStateChanged: the crossing child is
            // highlighted and every other visible child is greyed.
            boolean setCenter = false;
            int halfDispWidth = dispWidth / 2;
            int offset = mTabListView.getChildAt(0).getLeft();
            int sumWidth = offset;
            for (int i = 0; i < mTabListView.getChildCount(); i++) {
                TextView tabItemView = (TextView) mTabListView.getChildAt(i);
                sumWidth += tabItemView.getWidth();
                if (!setCenter && sumWidth > halfDispWidth) {
                    setCenter = true;
                    changeTabColor(tabItemView, true);
                } else {
                    changeTabColor(tabItemView, false);
                }
            }
        }

        /** タブのテキストの色をスクロール時に変える */
        private void changeTabColor(TextView textView, boolean selected) {
            // Acts only when the color actually changes, so the background resize runs once when a
            // new tab becomes centered, not on every frame.
            int currentColor = textView.getCurrentTextColor();
            if (selected) {
                if (currentColor == TAB_TEXT_COLOR_OFF) {
                    textView.setTextColor(TAB_TEXT_COLOR_ON);
                    // The tag holds the category's color, which getView sets on each bind.
                    int tabBgColor = (Integer) textView.getTag();
                    setSelectedTabBgSize(textView.getText().toString(), tabBgColor);
                }
            } else {
                if (currentColor == TAB_TEXT_COLOR_ON) {
                    textView.setTextColor(TAB_TEXT_COLOR_OFF);
                }
            }
        }

        /** カテゴリカラーのタブの背景の長さを変える */
        private void setSelectedTabBgSize(@NonNull String nextText, int tabBgColor) {
            // The target width is the measured tab width minus the whole tab margin, but never
            // below the minimum width. Example: 120 px of text, 24 px side padding and a 22 px
            // half margin measure 212 px; minus a 45 px margin that gives 167 px.
            int newViewSize = mTabAdapter.getViewSize(mTabListView, nextText) - tabItemMargin;
            if (selectedBgMinWidth > newViewSize) {
                newViewSize = selectedBgMinWidth;
            }
            // Scales instead of resizing: scaleX is relative to the view's laid-out width, so a
            // background 100 px wide that should look 167 px wide gets scale 1.67.
            float newScale = (float) newViewSize / mSelectedTabBg.getWidth();
            mSelectedTabBg.animate()
                    .scaleX(newScale)
                    .setDuration(100)
                    .start();
            // A color of 0 means the category has none, so the theme color is used instead.
            if (tabBgColor != 0) {
                mSelectedTabBg.setBackgroundColor(tabBgColor);
                mSelectedTagTriangle.setColorFilter(tabBgColor, PorterDuff.Mode.SRC_IN);
            } else {
                mSelectedTabBg.setBackgroundColor(getResources().getColor(mThemeColorItem.getColorResId()));
                mSelectedTagTriangle.setColorFilter(getResources().getColor(mThemeColorItem.getColorResId()), PorterDuff.Mode.SRC_IN);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Requires the tab strip to have children; a page change that arrives before the tabs
            // are laid out is ignored.
            if (mTabListView.getChildAt(0) != null && mPagerAdapter.getCount() >= position) {
                // 前のフラグメントを非表示にする
                if (mCurrentFragment != null) {
                    // The fragment is looked up again by its tag so that onHide reaches the
                    // instance the FragmentManager currently holds.
                    mCurrentFragment = (AbstractTrendPageFragment) getSupportFragmentManager().findFragmentByTag(mCurrentFragment.getTag());
                    mCurrentFragment.onHide();
                }
                // 現在のフラグメントの設定と変更
                if (position + 1 == mPagerAdapter.getCount()) {
                    mCurrentFragment = (AbstractTrendPageFragment) mPagerAdapter.instantiateItem(mViewPager, 0);
                } else {
                    mCurrentFragment = (AbstractTrendPageFragment) mPagerAdapter.instantiateItem(mViewPager, position + 1);
                }

                // onShow's result chooses the header state: false shows the header, true hides it.
                boolean isEnable = mCurrentFragment.onShow(false);
                if (!isEnable) {
                    mActionBarListener.show();
                } else {
                    mActionBarListener.hide();
                }

                // The tab adapter wraps positions, so the page index picks the same category in
                // the tab list. Its tab is searched among count positions starting at the first
                // visible one, smooth-scrolled to the center, and the flag is set so the resulting
                // idle state does not select a page again.
                ArticleCategoryV3 category = (ArticleCategoryV3) mTabListView.getAdapter().getItem(position);
                for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                    final int INDEX = mTabListView.getFirstVisiblePosition() + i;
                    ArticleCategoryV3 cat = mTabAdapter.getItem(INDEX);
                    if (cat.getIdentity() == category.getIdentity()) {
                        int halfDispWidth = dispWidth / 2;
                        int smoothScrollOffset = halfDispWidth - mTabAdapter.getViewSize(mTabListView, INDEX) / 2;
                        mTabListView.smoothScrollToPositionFromOffset(INDEX, smoothScrollOffset);
                        systemSmoothScrollTab = true;
                    }
                }

                // A page change resets the hint counter and hides the hint.
                SharedPreferencesHelper.save(getApplicationContext(),
                        SP_KEY_TREND_CATEGORY_TUTORIAL_SHOW_SCREEN_COUNT, 0);
                if (mHeaderTutorialLayout.getVisibility() == View.VISIBLE) {
                    mHeaderTutorialLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /** タブがタップされたときの挙動 タブのスクロール位置を変えて画面もそのカテゴリの記事に移動 */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Jumps the strip so the tapped tab is centered, then repeats the placement as a
            // smooth scroll on the next message. The pager moves to the same category by taking
            // the tab index modulo the page count.
            ArticleCategoryV3 category = (ArticleCategoryV3) mTabListView.getAdapter().getItem(position);
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                final int INDEX = mTabListView.getFirstVisiblePosition() + i;
                ArticleCategoryV3 cat = mTabAdapter.getItem(INDEX);
                if (cat.getIdentity() == category.getIdentity()) {
                    int halfDispWidth = dispWidth / 2;
                    final int SMOOTH_SCROLL_OFFSET = halfDispWidth - mTabAdapter.getViewSize(mTabListView, INDEX) / 2;
                    mTabListView.setSelectionFromOffset(INDEX, SMOOTH_SCROLL_OFFSET);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                mTabListView.smoothScrollToPositionFromOffset(INDEX, SMOOTH_SCROLL_OFFSET);
                            }
                        }
                    });
                    if (mViewPager.getCurrentItem() != INDEX) {
                        mViewPager.setCurrentItem(INDEX % mPagerAdapter.getCount());

                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the date notifies the article list and closes the screen.
            case R.id.activity_date_header_day_layout:
                notifyArticleList();
                finish();
                break;
            // setHeaderView attaches this click only when a weather record exists.
            case R.id.activity_date_header_title_layout:
                startActivityForResult(DateWeatherWebActivity.createIntent(getApplicationContext()),
                        DATE_WHEATHER_ACTIVITY_REQUEST_CODE);
                break;
            case R.id.activity_date_header_favorite_btn:
                startActivity(TrendFavoriteActivity.createIntent(getApplicationContext()));
                break;
            // The search button toggles between the two modes.
            case R.id.activity_date_header_search_btn:
                if (isSearchMode()) {
                    changeReadMode();
                } else {
                    changeSearchMode();
                }

                break;
            case R.id.trend_header_search_back:
                changeReadMode();
                break;
            // Empties the query and hides the cancel button at once; afterTextChanged would also
            // hide it for the empty text.
            case R.id.trend_header_search_cancel:
                mHeaderSearchInput.setText("");
                mHeaderSearchInputCancel.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The mode is not stored anywhere else: the search container's visibility is the state, so
     * every switch has to go through changeSearchMode and changeReadMode.
     */
    private boolean isSearchMode() {
        return mSearchLayout.getVisibility() == View.VISIBLE;
    }

    private void changeSearchMode() {
        // The guard makes repeated calls harmless. The current page gets onHide first because the
        // search container covers it.
        if (!isSearchMode()) {
            if (mCurrentFragment != null) {
                mCurrentFragment.onHide();
            }

            Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
            mHeaderLayout.setVisibility(View.GONE);
            mHeaderSearchLayout.setVisibility(View.VISIBLE);
            mSearchLayout.setAnimation(inAnimation);
            mSearchLayout.setVisibility(View.VISIBLE);
            // The field takes focus before the keyboard is requested for it.
            mHeaderSearchInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(mHeaderSearchInput, 0);
        }
    }

    private void changeReadMode() {
        if (isSearchMode()) {
            if (mPagerAdapter != null) {
                // Restores the page fragment the same way onResume does, using the current item
                // plus one mapping.
                mCurrentFragment = (AbstractTrendPageFragment) mPagerAdapter.instantiateItem(mViewPager,
                        mViewPager.getCurrentItem() + 1);
                mCurrentFragment.onShow(mHeaderLayout.getY() == 0);
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the search field's window token.
            imm.hideSoftInputFromWindow(mHeaderSearchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
            mSearchLayout.setAnimation(outAnimation);
            mSearchLayout.setVisibility(View.GONE);
            mHeaderSearchLayout.setVisibility(View.GONE);
            mHeaderLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true only for the search action and consumes it even when the query is empty. A
        // non-empty query opens the search results screen, and the field keeps its text.
        boolean isSearchPressed = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                isSearchPressed = true;
                String inputWord = v.getText().toString();
                if (!TextUtils.isEmpty(inputWord)) {
                    Intent intent = TrendSearchWordResultActivity.searchWord(getApplicationContext(), inputWord);
                    startActivity(intent);
                }
                break;
        }
        return isSearchPressed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean flag;
        switch (keyCode) {
            // In search mode the back key only leaves search mode, and super.onKeyUp is skipped,
            // so Activity does not go on to onBackPressed. Outside search mode the case falls
            // through to default.
            case KeyEvent.KEYCODE_BACK:
                if (isSearchMode()) {
                    changeReadMode();
                    flag = false;
                    break;
                }
            default:
                flag = super.onKeyUp(keyCode, event);
                break;
        }
        return flag;
    }

    /**
     * Ad preparation runs on every resume; both success and failure are ignored.
     */
    private void prepareProFitX() {
        PFXNativeManager.getInstance().prepareAd(getApplicationContext(), "YOUR_PFX_SPOT_ID", new PFXNativeManager.PFXPrepareAdListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }

    // ViewPager のページ切り替えアニメーション
    public static class DepthPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(@NonNull View view, float position) {
            // Every page layout must contain a view with id viewpager_shadow; its alpha darkens
            // the page that slides in from the right.
            View shadowView = view.findViewById(R.id.viewpager_shadow);
            final int pageWidth = view.getWidth();
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                shadowView.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                shadowView.setAlpha(0);
                view.setTranslationX(0);
            } else if (position <= 1) { // (0,1]
                // Pages coming from the right lag behind the swipe and darken. With a 900 px page
                // at position 0.6, the shadow alpha is 0.6 and translationX is −180, so the page
                // sits 360 px from the left instead of 540; from position 0.8 on, the alpha stays
                // at 0.8.
                if (position < 0.8f) { // 影の濃さに最大値を設定する
                    shadowView.setAlpha(position);
                } else {
                    shadowView.setAlpha(.8f);
                }
                view.setTranslationX(pageWidth * (-position / 3f));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                shadowView.setAlpha(1);
            }
        }
    }

    // 古い端末向け: 影を表示しない
    public static class DepthPageTransformer_Under16 implements ViewPager.PageTransformer {
        @Override
        public void transformPage(@NonNull View view, float position) {
            // Pages slide normally here, and each page's shadow is cleared.
            View shadowView = view.findViewById(R.id.viewpager_shadow);
            shadowView.setAlpha(0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The cancel button is visible exactly while the field has text.
        if (s.length() > 0) {
            mHeaderSearchInputCancel.setVisibility(View.VISIBLE);
        } else {
            mHeaderSearchInputCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Presents the category list as an endless strip: getCount reports Integer.MAX_VALUE and
     * getItem wraps the position by the list size. The list lives in dataList, not in
     * ArrayAdapter's own storage, and it must be set and non-empty before getItem runs;
     * setTabContents ensures both.
     */
    private static class TrendTabsAdapter extends ArrayAdapter<ArticleCategoryV3> {

        private List<ArticleCategoryV3> dataList;
        /**
         * Field initializers run after super(context, 0), so getContext already returns the
         * context here.
         */
        private final int sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.medium_margin);
        private final int bottomPadding = Utils.dp2px(getContext(), 2);
        private final int tabItemMarginHalf = Utils.dp2px(getContext(), TAB_ITEM_MARGIN_DP) / 2;

        public TrendTabsAdapter(Context context) {
            // Resource id 0 is never inflated because getView builds its own views.
            super(context, 0);
        }

        public void setDataList(List<ArticleCategoryV3> dataList) {
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = createTabView();
            }

            // Every bind resets the text color to the off color, so recycled views start
            // unselected and changeTabColor can detect the change.
            ArticleCategoryV3 category = getItem(position);
            ((TextView) convertView).setText(category.getArticleCategoryTitle());
            ((TextView) convertView).setTextColor(TAB_TEXT_COLOR_OFF);
            convertView.setTag(category.getAllianceColor());

            return convertView;
        }

        private TextView createTabView() {
            TextView tabView = new TextView(getContext());
            TwoWayView.LayoutParams tabLP = new TwoWayView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            tabView.setLayoutParams(tabLP);
            // The total horizontal padding is 2 × sidePadding plus one whole tab margin, the same
            // figure getViewSize adds to the text width.
            tabView.setPadding(sidePadding + tabItemMarginHalf, 0, sidePadding + tabItemMarginHalf, bottomPadding);
            tabView.setGravity(Gravity.CENTER_VERTICAL);
            tabView.setTextSize(12f);
            tabView.setTypeface(Typeface.SANS_SERIF);
            return tabView;
        }

        /** マージン込みのタブの幅を位置から求める */
        public int getViewSize(TwoWayView tabListView, int position) {
            ArticleCategoryV3 category = getItem(position);
            return getViewSize(tabListView, category.getArticleCategoryTitle());
        }

        /** マージン込みのタブの幅を文字列から求める */
        public int getViewSize(TwoWayView tabListView, String text) {
            final TextView tabView;
            // Measures with the paint of a live tab when one exists, otherwise with a fresh tab of
            // the same style, so the 12 sp text size applies either way. The result is the width
            // of the text bounds plus both paddings.
            if (tabListView == null || tabListView.getChildCount() == 0) {
                tabView = createTabView();
            } else {
                tabView = (TextView) tabListView.getChildAt(0);
            }
            Paint textPaint = tabView.getPaint();
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            return bounds.width() + ((sidePadding + tabItemMarginHalf) * 2);
        }

        @Override
        public void add(ArticleCategoryV3 object) {
            // Appends to dataList rather than to ArrayAdapter's internal list, and sends no change
            // notification here.
            dataList.add(object);
        }

        @Override
        public ArticleCategoryV3 getItem(int position) {
            return dataList.get(position % dataList.size());
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        public int getOriginalCount() {
            return dataList.size();
        }
    }

    /**
     * ページャーアダプター
     */
    public static class TrendPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the rotated list built in setTabContents.
         */
        private List<ArticleCategoryV3> dataList;
        private AbstractTrendPageFragment.OnActionBarListener actionbarListener;
        private AbstractTrendPageFragment mPrimaryFragment;

        public TrendPagerAdapter(FragmentManager fm, AbstractTrendPageFragment.OnActionBarListener actionbarListener) {
            super(fm);
            this.actionbarListener = actionbarListener;
        }

        public void setDataList(List<ArticleCategoryV3> dataList) {
            this.dataList = dataList;
        }

        @Override
        public Fragment getItem(int position) {
            // The position is wrapped by the list size. uiPatternId selects the page layout: 1
            // gives Pattern1, 2 gives Pattern3, 3 gives Pattern4, 4 gives Pattern5, and any other
            // value gives Pattern1.
            int index = position % dataList.size();
            AbstractTrendPageFragment fragment;
            ArticleCategoryV3 articleCategory = dataList.get(index);
            switch (articleCategory.getUiPatternId()) {
                case 1:
                    fragment = TrendPagePattern1Fragment.newInstance(articleCategory);
                    break;
                case 2:
                    fragment = TrendPagePattern3Fragment.newInstance(articleCategory);
                    break;
                case 3:
                    fragment = TrendPagePattern4Fragment.newInstance(articleCategory);
                    break;
                case 4:
                    fragment = TrendPagePattern5Fragment.newInstance(articleCategory);
                    break;
                default:
                    fragment = TrendPagePattern1Fragment.newInstance(articleCategory);
                    break;

            }
            // Every fragment this method creates gets the activity's header listener.
            fragment.setActionbarListener(actionbarListener);
            return fragment;
        }

        /** 表示中のフラグメントを保持する */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records whichever fragment the pager reports as primary.
            mPrimaryFragment = (AbstractTrendPageFragment) object;

            super.setPrimaryItem(container, position, object);
        }

        public AbstractTrendPageFragment getPrimaryItem() {
            return mPrimaryFragment;
        }

        /** Positions count and count + 1 are the looping pager's copies of 0 and 1: one fragment each. */
        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags fragments by this id, so positions that differ by the list
            // size share one fragment: with 4 categories, positions 0 and 4 both use id 0.
            return position % dataList.size();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }
    }

    @Override
    public void onWelcomeTutorialFinish() {
        // A new user gets the gender dialog next, shown under the welcome dialog's tag. Anyone
        // else gets the favorite-list tutorial, added with commitAllowingStateLoss so the commit
        // does not throw after the state has been saved.
        if (mIsNewUser) {
            TrendTutorialGenderSelectionDialog dialog = TrendTutorialGenderSelectionDialog.newInstance();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), TrendTutorialWelcomeDialog.class.getSimpleName());
        } else {
            TrendFavoriteListTutorialDialog tutorialDialog = TrendFavoriteListTutorialDialog.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(tutorialDialog, null);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onGenderSelected() {
        // チュートリアル無効
        TutorialHelper.disableArticleAreaTutorial(getApplicationContext());
        // With both flags set, showTutorialDialog later treats the user as not new whenever the
        // push record has an article gender, and takes the category tutorial branch.
        TutorialHelper.disableTrendFavoriteTutorial(getApplicationContext());
    }

    private void showTutorialDialog() {
        // Loads the push record off the main thread and picks one tutorial on the main thread;
        // nothing is shown if the activity is finishing.
        new AsyncTask<Void, Void, Push>() {

            @Override
            protected Push doInBackground(Void... voids) {
                return Push.find();
            }

            @Override
            protected void onPostExecute(Push push) {
                super.onPostExecute(push);
                if (!isFinishing()) {
                    // A user counts as new while the article area tutorial is not disabled or no
                    // article gender is stored. Existing users who have finished the favorite
                    // tutorial may get the category overlay; everyone else gets the welcome
                    // dialog.
                    mIsNewUser = !TutorialHelper.isDisabledArticleAreaTutorial(getApplicationContext()) || TextUtils.isEmpty(push.getArticleGender());
                    if (!mIsNewUser && TutorialHelper.isDisableTrendFavoriteTutorial(getApplicationContext())) {
                        // 既存ユーザーにカテゴリチュートリアルを表示させる
                        if (TutorialHelper.showTrendCategoryTutorial(getApplicationContext())) {
                            final TutorialTrendCategory tutorialTrendCategory = TutorialTrendCategory.createInstance();
                            tutorialTrendCategory.setOnHideListener(new TutorialTrendCategory.OnHideListener() {
                                @Override
                                public void onHide() {
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    ft.remove(tutorialTrendCategory);
                                    ft.commitAllowingStateLoss();
                                }
                            });
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            // onBackPressed looks up the overlay by this tag; the hide listener
                            // above removes the overlay again.
                            ft.add(R.id.trend_container, tutorialTrendCategory, "TutorialTrendCategory");
                            ft.commitAllowingStateLoss();

                            // Showing the overlay also resets the header hint counter.
                            SharedPreferencesHelper.save(getApplicationContext(),
                                    SP_KEY_TREND_CATEGORY_TUTORIAL_SHOW_SCREEN_COUNT, 0);
                        }
                    } else {
                        // The dialog is told whether the user is new and whether an article area
                        // is stored; its listener is this activity, whose onWelcomeTutorialFinish
                        // continues the sequence.
                        TrendTutorialWelcomeDialog dialog = TrendTutorialWelcomeDialog.newInstance(mIsNewUser, push.hasArticleAreaId());
                        dialog.setListener(TrendActivity.this);
                        dialog.show(getSupportFragmentManager(), TrendTutorialWelcomeDialog.class.getSimpleName());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ヘッダーの日付と天気を表示する
    private void setHeaderView(boolean isWeatherRefresh) {
        // Month, weekday and area are drawn on the main thread. Only the holiday lookup, which
        // decides the color of the day number, runs in the background, using the captured today.
        DateTime today = CalendarHelper.convertDateToDateTime(new Date());

        // day
        new AsyncTask<Void, Void, Holiday>() {
            @Override
            protected Holiday doInBackground(Void... params) {
                Date dateToday = CalendarHelper.convertDateTimeToDate(today);
                return Holiday.findByStartAtAndRegionActive(dateToday.getTime(),
                        I18nHelper.getHolidayRegion(TrendActivity.this));
            }

            @Override
            protected void onPostExecute(Holiday holiday) {
                super.onPostExecute(holiday);
                if (!isFinishing()) {
                    // ヘッダ部分のセットで使う
                    final TextView headerDay = getTv(R.id.activity_date_header_day);
                    final View headerDayBar = getV(R.id.activity_date_header_day_bar);

                    headerDay.setText(String.valueOf(today.getDay()));
                    Date dateToday = CalendarHelper.convertDateTimeToDate(today);
                    // The color depends on the weekday and on whether a holiday record exists for
                    // today in the device's holiday region.
                    int colorResId = DateUtils.getWeekTextColor(dateToday, holiday != null);
                    headerDay.setTextColor(getResources().getColor(colorResId));
                    headerDayBar.setBackgroundResource(colorResId);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // month
        TextView headerMonth = getTv(R.id.activity_date_header_month);
        headerMonth.setText(CalendarHelper.getMonthEnglishShort(getResources(), today));
        // week
        TextView headerWeek = getTv(R.id.activity_date_header_week);
        String weekStr = CalendarHelper.getWeekStr(getResources(), today);
        headerWeek.setText(getString(R.string.history_date_format, weekStr));
        // area
        TextView headerArea = getTv(R.id.activity_date_header_area);
        headerArea.setText(SharedPreferencesHelper.getString(getApplicationContext(),
                "SP_KEY_WEATHER_AREA_NAME"));

        // weather
        Weather weather = Weather.findWeather(new Date());
        // Today's weather is read from storage synchronously. Without it, the weather area is
        // hidden and the title tap is not wired.
        View headerWeatherLayout = getV(R.id.activity_date_header_weather_layout);

        if (weather != null) {
            View headerTitleLayout = getV(R.id.activity_date_header_title_layout);
            headerTitleLayout.setOnClickListener(this);

            headerWeatherLayout.setVisibility(View.VISIBLE);

            ImageView headerWeatherIcon = getIv(R.id.activity_date_header_weather_icon);
            headerWeatherIcon.setImageResource(weather.getWeatherType().getBigIconId());
            TextView headerTemperatureHigh = getTv(R.id.activity_date_header_temperature_high);
            headerTemperatureHigh.setText(weather.getMaxTemperature() + getString(R.string.unit_celsius));
            TextView headerTemperatureLow = getTv(R.id.activity_date_header_temperature_low);
            headerTemperatureLow.setText(weather.getMinTemperature() + getString(R.string.unit_celsius));
        } else {
            headerWeatherLayout.setVisibility(View.GONE);
        }

        // 天気を再度セット
        if (isWeatherRefresh) {
            // Only onCreate passes true; refreshWeather's callbacks pass false so that redrawing
            // does not start another request.
            refreshWeather();
        }
    }

    private void refreshWeather() {
        // Redraws the header from stored data after the request, on success and also on failure
        // (after a toast), unless the activity is finishing.
        Weather.get(getApplicationContext(), new RequestListener.SuccessListener<List<Weather>>() {
            @Override
            public void onResponse(List<Weather> response) {
                if (!isFinishing()) {
                    setHeaderView(false);
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                if (!isFinishing()) {
                    ToastHelper.shortMessage(getApplicationContext(),
                            R.string.fragment_date_content_failed_to_get_weather);
                    setHeaderView(false);
                }
            }
        });
    }

    /**
     * 指定したカテゴリーを開いている状態か判定する
     *
     * @param id 記事カテゴリID
     * @return 現在開いている記事カテゴリIDがidなら true
     */
    public boolean isCurrentArticleCategory(long id) {
        // Uses the same current item plus one mapping; returns false before the pager exists or
        // when the fragment has no category.
        boolean isCurrent = false;
        if (mViewPager != null && mPagerAdapter != null) {
            int position = mViewPager.getCurrentItem();
            AbstractTrendPageFragment fragment = (AbstractTrendPageFragment) mPagerAdapter.instantiateItem(mViewPager, position + 1);
            if (fragment != null) {
                ArticleCategoryV3 articleCategoryV3 = fragment.getArticleCategory();
                if (articleCategoryV3 != null && id == articleCategoryV3.getIdentity()) {
                    isCurrent = true;
                }
            }

        }
        return isCurrent;
    }

    @Override
    public void onBackPressed() {
        // While the category tutorial overlay is attached, back only asks it to hide, and the
        // activity stays open.
        TutorialTrendCategory fragment = (TutorialTrendCategory) getSupportFragmentManager().findFragmentByTag("TutorialTrendCategory");
        if (fragment != null) {
            fragment.hide();
        } else {
            // Otherwise the article list is notified before the default back handling closes the
            // activity.
            notifyArticleList();
            super.onBackPressed();
        }
    }


    private void goPageFromAction(Intent intent) {
        // Three mutually exclusive cases, checked in order. A link URL opens the other page
        // screen, passing on the URL and origin; an ARTICLE_CATEGORY_ID extra selects a tab;
        // otherwise a scheme URI, taken from the OPEN_TREND extra or the intent data, is parsed.
        // Only the tab cases change mInitialTabCategoryId.
        String url = intent.getStringExtra("jp.garrator.couples.KEY_BUNDLE_LINK_URL");
        String fromStr = intent.getStringExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM");
        if (!TextUtils.isEmpty(url)) {
            Intent intentAnother = new Intent(this, DateDetailAnotherPageActivity.class);
            intentAnother.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_URL", url);
            intentAnother.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", fromStr);
            startActivity(intentAnother);
        } else if (intent.hasExtra(TrendActivity.ARTICLE_CATEGORY_ID)) {
            // カテゴリID指定
            mInitialTabCategoryId = intent.getLongExtra(TrendActivity.ARTICLE_CATEGORY_ID, 0);

            String fromString = intent.getStringExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM");
            if (!TextUtils.isEmpty(fromString)) {
                // The link action is logged only when an origin string is present, with the
                // literal "null" as its URI.
                ActionRequest.getInstance(getApplicationContext()).linkAction(
                        ActionRequest.ActionType.OPEN_ARTICLE_CATEGORY.getKey(),
                        fromString,
                        "null");
            }
        } else {
            Uri data;
            String schemeUri = intent.getStringExtra(TrendActivity.OPEN_TREND);
            if (!TextUtils.isEmpty(schemeUri)) {
                data = Uri.parse(schemeUri);
            } else {
                data = intent.getData();
            }
            if (data != null) {
                String scheme = data.getScheme();
                // Only URIs whose scheme equals the package name are handled; for example
                // "<package>://open_trend?article_category_id=12" selects category 12.
                if (scheme.equals(getPackageName())) {
                    String host = data.getHost();
                    if (host.equals(TrendActivity.OPEN_TREND)) {
                        // カテゴリID指定
                        try {
                            // A missing parameter also leads to the catch branch, since
                            // Long.parseLong throws NumberFormatException for null; 0 then means
                            // no preselected tab.
                            mInitialTabCategoryId = Long.parseLong(data.getQueryParameter(TrendActivity.ARTICLE_CATEGORY_ID));
                        } catch (NumberFormatException e) {
                            mInitialTabCategoryId = 0;
                        }

                        String fromString = intent.getStringExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM");
                        if (!TextUtils.isEmpty(fromString)) {
                            long id = intent.getLongExtra("jp.garrator.couples.KEY_BUNDLE_MODEL_ID", -1);
                            // fromString must be the exact name of a LinkRequest.ActionFrom
                            // constant, because valueOf throws otherwise. The logged origin is the
                            // constant's key, followed by the source URL for WEB and MODAL, or by
                            // the model id when one was given: with id 42, "42" is appended.
                            LinkRequest.ActionFrom from = LinkRequest.ActionFrom.valueOf(fromString);
                            String fromKey = from.getKey();
                            if (from == LinkRequest.ActionFrom.WEB || from == LinkRequest.ActionFrom.MODAL) {
                                String fromUrl = intent.getStringExtra(TrendActivity.FROM_URL);
                                if (!TextUtils.isEmpty(fromUrl)) {
                                    fromKey += fromUrl.toString();
                                }
                            } else {
                                if (id != -1) {
                                    fromKey += id;
                                }
                            }

                            ActionRequest.getInstance(getApplicationContext()).linkAction(
                                    ActionRequest.ActionType.OPEN_ARTICLE_CATEGORY.getKey(),
                                    fromKey,
                                    data.toString());
                        }
                    } else if (host.equals(TrendActivity.OPEN_ARTICLE_DETAIL)) {
                        // 記事詳細IDとWebView用のURLを指定
                        String paramUrl = data.getQueryParameter(TrendActivity.URL);
                        Long paramArticleId;
                        try {
                            paramArticleId = Long.parseLong(data.getQueryParameter(TrendActivity.ARTICLE_ID));
                        } catch (NumberFormatException e) {
                            paramArticleId = 0L;
                        }

                        // Both a URL and a positive article id are required; otherwise the detail
                        // screen is not opened and the trend screen simply shows.
                        if (!TextUtils.isEmpty(paramUrl) && paramArticleId > 0) {
                            // TrendDetail
                            Intent intentDetail = new Intent(this, TrendDetailActivity.class);
                            intentDetail.putExtra("jp.garrator.couples.KEY_BUNDLE_ARTICLE_ID", paramArticleId);
                            intentDetail.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_URL", paramUrl);
                                String fromString = intent.getStringExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM");
                                // The origin is passed on only when it names a home notification;
                                // any other origin is reported as OPEN_ARTICLE_DETAIL.
                                if (!TextUtils.isEmpty(fromString) && fromString.contains(LinkRequest.ActionFrom.HOME_NOTIFICATION.name())) {
                                intentDetail.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", fromString);
                            } else {
                                intentDetail.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", LinkRequest.ActionFrom.OPEN_ARTICLE_DETAIL.name());
                            }

                            startActivity(intentDetail);
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback contract for a tap on an article, receiving the tapped Article.
     */
    public interface OnDateContentClickListener {
        void onArticleClick(Article article);
    }

}
