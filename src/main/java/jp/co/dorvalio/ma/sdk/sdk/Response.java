/*
 * Pairs an HTTP status with an optional parsed result. isSuccess is true only for OK, and
 * getResult is null for status-only responses.
 */
package jp.co.dorvalio.ma.sdk.sdk;

class Response<T> {
    private final T resultData;
    private final HttpEngineSpec.Status result;

    static <T> Response<T> create(HttpEngineSpec.Status result) {
        return create(null, result);
    }

    static <T> Response<T> create(T resultData, HttpEngineSpec.Status result) {
        return new Response<>(resultData, result);
    }

    private Response(T resultData, HttpEngineSpec.Status result) {
        this.resultData = resultData;
        this.result = result;
    }

    public T getResult() {
        return resultData;
    }

    public boolean isSuccess() {
        return this.result == HttpEngineSpec.Status.OK;
    }
}
