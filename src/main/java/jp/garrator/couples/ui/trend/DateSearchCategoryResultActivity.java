/*
 * Shows search results for one article area. searchArea packs the area title, the query key
 * "article_area_id" and the area id as a string into the intent. onCreate shows the title in the
 * header and hosts TrendSearchResultFragment with that key and value. Tapping the header title
 * closes the screen.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.model.ArticleArea;
import jp.garrator.couples.ui.BaseActivity;

/**
 * DateSearchCategoryResultActivity Activity
 *
 */
public class DateSearchCategoryResultActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    private static final String EXTRA_KEY = "EXTRA_KEY";

    private static final String EXTRA_VALUE = "EXTRA_VALUE";

    public static Intent searchArea(Context context, ArticleArea area) {
        Intent intent = new Intent(context, DateSearchCategoryResultActivity.class);
        intent.putExtra(EXTRA_TITLE, area.getArticleAreaTitle());
        intent.putExtra(EXTRA_KEY, "article_area_id");
        // The id is sent as a String because the fragment takes a string key and value.
        intent.putExtra(EXTRA_VALUE, String.valueOf(area.getIdentity()));
        return intent;
    }

    @Override
    protected String getGAScreenName() {
        return "デート検索結果画面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(R.color.status_bar_home);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_date_search_category_result);

        // A clickable header consumes taps, so they do not reach views beneath it.
        getV(R.id.activity_trend_search_result_header_layout).setClickable(true);

        View titleLayout = getV(R.id.activity_date_search_result_header_title_layout);
        titleLayout.setOnClickListener(this);

        TextView headerTitle = getTv(R.id.activity_date_search_result_header_title);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        headerTitle.setText(title);

        String key = getIntent().getStringExtra(EXTRA_KEY);
        String tag = getIntent().getStringExtra(EXTRA_VALUE);

        // After recreation the fragment manager restores the existing fragment, so adding another
        // would duplicate it; the header text is still set on every create above.
        if (savedInstanceState != null) return;
        TrendSearchResultFragment fragment = TrendSearchResultFragment.newInstance(key, tag);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.activity_trend_search_result_content, fragment);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_date_search_result_header_title_layout:
                finish();
                break;
        }
    }


}
