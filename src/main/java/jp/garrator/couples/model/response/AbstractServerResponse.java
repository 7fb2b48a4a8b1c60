/*
 * Root of the server response types: it reads the response's is_error flag on construction and
 * leaves saving the parsed content to each subclass's save.
 */
package jp.garrator.couples.model.response;

import jp.garrator.couples.util.JsonUtil;

import org.json.JSONObject;

public abstract class AbstractServerResponse {

    public abstract void save();

    private boolean isError;

    public AbstractServerResponse(JSONObject jsonObject) {
        this.isError = JsonUtil.getBoolean(jsonObject, ParamKeys.IS_ERROR);
    }

    public boolean isError() {
        return isError;
    }

    public static class ParamKeys {
        public static final String IS_ERROR = "is_error";

    }
}
