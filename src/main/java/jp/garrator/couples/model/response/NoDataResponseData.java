/*
 * Wraps a server response, reading nothing beyond what the base class reads; its save writes
 * nothing.
 */
package jp.garrator.couples.model.response;

import org.json.JSONObject;

public class NoDataResponseData extends AbstractServerResponse {

    /**
     * コンストラクタ.
     *
     * @param jsonObject サーバからのレスポンス情報.
     */
    public NoDataResponseData(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void save() {
    }
}
