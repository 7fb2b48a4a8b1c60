/*
 * Hosts the weekly ranking fragment for one article category. The createIntent overloads build the
 * launch intent, with an optional list of ranked articles passed along as a cache. onCreate
 * rejects a missing category id with a toast and closes. Otherwise, on first creation, it adds the
 * fragment with the id and the cache.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.model.Article;
import jp.garrator.couples.ui.BaseActivity;

public class TrendWeeklyRankingActivity extends BaseActivity {

    public static final String EXTRA_ARTICLE_CATEGORY_ID = "extra_articleCategoryId";
    public static final String EXTRA_ARTICLE_CACHE = "extra_articleCache";

    public static Intent createIntent(Context context, long articleCategoryId) {
        Intent intent = new Intent(context, TrendWeeklyRankingActivity.class);
        intent.putExtra(EXTRA_ARTICLE_CATEGORY_ID, articleCategoryId);
        return intent;
    }

    /**
     * rankData must really be an ArrayList, or the cast throws. A null or empty list is simply not
     * attached.
     */
    public static Intent createIntent(Context context, long articleCategoryId, List<Article> rankData) {
        Intent intent = new Intent(context, TrendWeeklyRankingActivity.class);
        intent.putExtra(EXTRA_ARTICLE_CATEGORY_ID, articleCategoryId);
        if (rankData != null && !rankData.isEmpty()) {
            intent.putParcelableArrayListExtra(EXTRA_ARTICLE_CACHE, (ArrayList<? extends Parcelable>) rankData);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trend_weekly_ranking);
        setTitle(R.string.trend_weekly_ranking);

        // The default is -1, so a missing id and an explicit -1 both end in the toast and finish
        // below.
        long articleCategoryId = getIntent().getLongExtra(EXTRA_ARTICLE_CATEGORY_ID, -1);
        if (articleCategoryId == -1) {
            ToastHelper.shortMessage(this, R.string.fragment_date_content_failed_to_get_articles);
            finish();
            return;
        }

        // After recreation the fragment manager has already restored the fragment.
        if (savedInstanceState != null) {
            return;
        }

        // This is null when the intent was built without a cache or with an empty one.
        List<Article> cache = getIntent().getParcelableArrayListExtra(EXTRA_ARTICLE_CACHE);
        TrendWeeklyRankingFragment fragment = TrendWeeklyRankingFragment.newInstance(articleCategoryId, cache);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.activity_trend_weekly_ranking_list, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes this screen; the event is still passed to the base class.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getGAScreenName() {
        return "週間ランキング";
    }
}
