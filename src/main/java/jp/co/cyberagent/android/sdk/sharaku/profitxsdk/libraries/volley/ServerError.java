/*
 * VolleyError subtype built either empty or around the received NetworkResponse.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley;

public class ServerError extends VolleyError {
	public ServerError(NetworkResponse response) {
		super(response);
	}

	public ServerError() {
		super();
	}
}
