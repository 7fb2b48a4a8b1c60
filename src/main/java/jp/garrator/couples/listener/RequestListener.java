/*
 * Groups the two callbacks a request reports through: a typed result on success, a CouplesError on
 * failure.
 */
package jp.garrator.couples.listener;

import jp.garrator.couples.util.CouplesError;

public class RequestListener {
    public interface SuccessListener<T> {
        void onResponse(T result);
    }

    public interface FailureListener {
        void onErrorResponse(CouplesError error);
    }
}
