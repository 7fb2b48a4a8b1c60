package jp.garrator.couples.data.network.common;

import okhttp3.mockwebserver.MockWebServer;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

public class ObservableUtil {

    /**
     * Builds the request when subscribed, against the mock server when one is given, else against
     * the API server (a null endpoint).
     */
    public static <T> Observable<T> create(final Func1<String, Observable<T>> request, final MockWebServer mockWebServer) {
        return Observable.defer(new Func0<Observable<T>>() {
            @Override
            public Observable<T> call() {
                return request.call(mockWebServer == null ? null : mockWebServer.url("/").toString());
            }
        });
    }
}
