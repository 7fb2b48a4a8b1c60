/*
 * GET request that decodes the response body as text and parses it into a JSONArray, attaching
 * cache metadata derived from the response headers; decoding and JSON failures are returned as a
 * ParseError response rather than thrown.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.toolbox;

import java.io.UnsupportedEncodingException;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.NetworkResponse;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.ParseError;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayRequest extends JsonRequest<JSONArray> {
	public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, null, listener, errorListener);
	}

	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		Response<JSONArray> retVal = null;
		try {
			// parseCharset reads the charset from the response headers, with PROTOCOL_CHARSET as
			// the default when none is named.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			retVal = Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both failure paths wrap the cause, so the listener receives the underlying exception
			// inside the ParseError.
			retVal = Response.error(new ParseError(e));
		} catch (JSONException je) {
			retVal = Response.error(new ParseError(je));
		}

		return retVal;
	}
}
