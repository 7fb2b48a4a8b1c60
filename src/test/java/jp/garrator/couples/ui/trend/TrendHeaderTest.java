/*
 * Checks the trend header, which shows today's day of month and the weather of the area set in
 * setUp. Tapping the title opens the weather web page. The test changes the area on the server
 * while that page is open, goes back up with RESULT_OK, hands the result to the trend screen and
 * waits until the header shows the new area.
 */
package jp.garrator.couples.ui.trend;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.WebActivity;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The trend header: today's date, the weather of the user's area, and the weather-area page behind it. */
@RunWith(RobolectricTestRunner.class)
public class TrendHeaderTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * This session is kept from login() so that both settings posts act for the same user.
     */
    private String session;

    @Before
    public void setUp() {
        session = login();
        // Setting an area before the trend screen opens means the header follows this area rather
        // than the location fix that login() stores.
        StubServerRule.post("/settings/update", "session_id", session, "weather_area_id", "130010");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void headerShowsTodayAndTheAreaWeatherAndOpensTheWeatherPage() {
        ActivityController<TrendActivity> controller = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1");
        TrendActivity trend = controller.get();
        // The day is compared without waiting, so the header must set it while the activity is
        // being created.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), text(trend, R.id.activity_date_header_day));
        // The weather layout only becomes visible once the weather has arrived, so the area and
        // temperature checks wait for it.
        until(() -> trend.findViewById(R.id.activity_date_header_weather_layout).getVisibility() == View.VISIBLE);
        assertEquals("Tokyo", text(trend, R.id.activity_date_header_area));
        // The temperature itself depends on the server's answer, so only the unit is checked.
        assertTrue(text(trend, R.id.activity_date_header_temperature_high).endsWith("°C"));

        // the user picks another area on the weather page; back on the trend screen the header follows it
        trend.findViewById(R.id.activity_date_header_title_layout).performClick();
        // Robolectric records started activities without launching them, so the weather page is
        // built by hand from the recorded intent.
        Intent weather = started(DateWeatherWebActivity.class);
        DateWeatherWebActivity page = Robolectric.buildActivity(DateWeatherWebActivity.class, weather).setup().get();
        assertEquals(WebActivity.Urls.WEATHER.getUrl(), weather.getStringExtra("url"));
        // This post changes the area on the server, as the user's choice on the weather page
        // would.
        StubServerRule.post("/settings/update", "session_id", session, "weather_area_id", "270000");
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(page).getResultCode());
        // The result is delivered by hand; the trend screen reacts to it by reloading, so the
        // header changes only after this line.
        Shadows.shadowOf(trend).receiveResult(weather, Activity.RESULT_OK, null);
        until(() -> "Osaka".equals(text(trend, R.id.activity_date_header_area)));
    }
}
