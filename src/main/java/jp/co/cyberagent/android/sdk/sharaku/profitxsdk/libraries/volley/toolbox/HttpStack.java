/*
 * Interface for the HTTP client layer: an implementation runs one Request and returns the raw
 * Apache HttpResponse, taking a header map supplied by the caller, and may throw IOException or
 * AuthFailureError instead of returning.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.toolbox;

import java.io.IOException;
import java.util.Map;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.AuthFailureError;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.Request;

import org.apache.http.HttpResponse;

public interface HttpStack {
	/**
	 * 引数で指定されたRequestを実行する
	 *
	 * @param request
	 * @param additionalHeaders Request自身のヘッダと、このメソッドを呼び出した側が定義したヘッダ（Redirectするときの値等）
	 * @return
	 * @throws IOException
	 * @throws AuthFailureError
	 */
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError;
}
