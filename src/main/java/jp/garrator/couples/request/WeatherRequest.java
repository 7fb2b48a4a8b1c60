/*
 * Fetches weather JSON from the UrlHelper.Weather endpoint, either without coordinates or with the
 * device's latitude and longitude. get first loads the stored Push and Myself records on
 * AsyncTask's thread pool. Back on the main thread it checks whether either record holds a weather
 * area or a residence; if so it sends no coordinates, otherwise it waits for LocationHelper to
 * report a location and sends that. Results and errors reach the caller's listeners through
 * centralJsonObjectDispatcher.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.LocationHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Push;

import org.json.JSONObject;

public class WeatherRequest extends BaseRequest {

    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    /**
     * Lazily built shared instance; the constructor is private, so getInstance is the only way to
     * get one, and it keeps the context from the first call.
     */
    private static WeatherRequest ourInstance = null;

    public static WeatherRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new WeatherRequest(context);
        }
        return ourInstance;
    }

    private WeatherRequest(Context context) {
        super(context);
    }

    public void get(final RequestListener.SuccessListener<JSONObject> successListener,
                           final RequestListener.FailureListener failureListener) {
        // The record lookups run in doInBackground, off the main thread, and THREAD_POOL_EXECUTOR
        // lets this task run alongside other AsyncTasks instead of queuing behind them.
        new AsyncTask<Void, Void, Pair<Push, Myself>>() {
            @Override
            protected Pair<Push, Myself> doInBackground(Void... voids) {
                return new Pair<>(Push.find(), Myself.find());
            }

            @Override
            protected void onPostExecute(Pair<Push, Myself> pair) {
                super.onPostExecute(pair);

                // Coordinates are used only when neither record has a stored area or residence;
                // for example, a Push with an area id skips location entirely even if Myself has
                // no residence.
                if (pair.first.hasWeatherAreaId() || pair.second.hasResidence()) {
                    getWeatherWithoutLocation(successListener, failureListener);
                } else {
                    getWeatherWithLocation(successListener, failureListener);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getWeatherWithoutLocation(RequestListener.SuccessListener<JSONObject> successListener,
                                           RequestListener.FailureListener failureListener) {
        String url = UrlHelper.Weather.getUrl(UrlHelper.Weather.Type.GET);

        // An empty map rather than null is passed, so the request carries no fields.
        centralJsonObjectDispatcher(url, new HashMap<String, String>(), successListener, failureListener);
    }

    private void getWeatherWithLocation(final RequestListener.SuccessListener<JSONObject> successListener,
                                        final RequestListener.FailureListener failureListener) {
        LocationHelper.initLocation(getContext(), new LocationHelper.LocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A null location sends nothing and calls neither listener; each non-null report
                // sends a request of its own.
                if (location != null) {
                    String url = UrlHelper.Weather.getUrl(UrlHelper.Weather.Type.GET);

                    Map<String, String> params = new HashMap<>();
                    // Coordinates go out as decimal strings from String.valueOf, so a latitude of
                    // 35.5 becomes "35.5".
                    params.put(LATITUDE, String.valueOf(location.getLatitude()));
                    params.put(LONGITUDE, String.valueOf(location.getLongitude()));

                    centralJsonObjectDispatcher(url, params, successListener, failureListener);
                }

            }
        });
    }
}
