/*
 * Opens the weather settings page in WebActivity, passing a string resource id as TITLE and the
 * WEATHER URL. Home returns RESULT_OK and closes the screen.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.WebActivity;

/**
 * DateWeatherWebActivity Activity
 *
 */
public class DateWeatherWebActivity extends WebActivity {

    @Override
    protected String getGAScreenName() {
        return "天気予報設定";
    }

    public static final Intent createIntent(Context context) {
        Intent intent = new Intent(context, DateWeatherWebActivity.class);
        // The title is passed as a resource id int, not as text.
        intent.putExtra("TITLE", R.string.date_weather_title);
        intent.putExtra("url", Urls.WEATHER.getUrl());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(R.color.status_bar_home);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                break;
        }

        // Returns false for every item, home included, without calling super.
        return false;
    }

}
