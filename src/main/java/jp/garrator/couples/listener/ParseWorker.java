/*
 * Turns a JSON server reply into a typed AbstractServerResponse, then receives the result through
 * finish or a CouplesError through error.
 */
package jp.garrator.couples.listener;

import jp.garrator.couples.model.response.AbstractServerResponse;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public interface ParseWorker<T extends AbstractServerResponse> {
    T parseResponseDataInBackground(JSONObject response);

    void finish(T result);

    void error(CouplesError error);
}
