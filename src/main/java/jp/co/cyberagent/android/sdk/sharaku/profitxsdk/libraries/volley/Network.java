package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley;

/**
 * Contract for running one request: return the response or throw VolleyError; callers get no
 * null-versus-failure distinction beyond that.
 */
public interface Network {
	/**
	 * パラメータで指定されたリクエストを実行し、レスポンスデータを返す
	 *
	 * @param request
	 * @return
	 * @throws VolleyError
	 */
	public NetworkResponse performRequest(Request<?> request) throws VolleyError;
}
