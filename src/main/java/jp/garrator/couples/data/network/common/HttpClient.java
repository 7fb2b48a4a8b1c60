/*
 * Lazily builds a single OkHttp client with the app's interceptor and hands that same client to
 * every caller.
 */
package jp.garrator.couples.data.network.common;

import okhttp3.OkHttpClient;

/**
 * HTTP通信用のクライアントを扱うクラス
 * OkHttpの通信クライアントを呼び出す
 */
public class HttpClient {
    private static OkHttpClient mInstance;

    private HttpClient() {

    }

    /**
     * Synchronized so that concurrent first calls cannot build two clients.
     */
    public static synchronized OkHttpClient getInstance() {
        if(mInstance == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new CouplesHttpInterceptor());
            mInstance = builder.build();
        }
        return mInstance;
    }
}
