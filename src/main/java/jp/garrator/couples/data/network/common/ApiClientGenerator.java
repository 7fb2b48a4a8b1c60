/*
 * Builds Retrofit API clients that share one OkHttp client, so every call goes through the same
 * interceptor.
 */
package jp.garrator.couples.data.network.common;

import jp.garrator.couples.helper.ServerUrlHolder;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;
import retrofit2.RxJavaCallAdapterFactory;

public class ApiClientGenerator {

    public static <T> T generate(Class<T> clazz, String endpoint) {
        // A null endpoint falls back to the server URL held by ServerUrlHolder; a new Retrofit
        // instance is built on each call.
        endpoint = (endpoint == null) ? ServerUrlHolder.getInstance().getApiServerUrlForRetrofit() : endpoint;
        Retrofit retrofit = new Retrofit.Builder()
                .client(HttpClient.getInstance())
                .baseUrl(endpoint)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(clazz);
    }
}
