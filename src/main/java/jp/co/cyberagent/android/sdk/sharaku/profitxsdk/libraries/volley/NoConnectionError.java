/*
 * NetworkError subtype that adds no state, built with or without a cause.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley;

public class NoConnectionError extends NetworkError {
	public NoConnectionError() {
		super();
	}

	public NoConnectionError(Throwable cause) {
		super(cause);
	}
}
