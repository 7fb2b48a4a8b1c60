/*
 * An error type for the request layer that extends VolleyError with an optional jump URL.
 */
package jp.garrator.couples.util;

import android.content.Context;

import com.android.volley.VolleyError;

import jp.garrator.couples.R;

public class CouplesError extends VolleyError {
    /**
     * Set only by the message-and-URL constructor and null otherwise.
     */
    public final String JumpUrl;

    public CouplesError() {
        super();
        JumpUrl = null;
    }

    public CouplesError(final Throwable cause) {
        super(cause);
        JumpUrl = null;
    }

    public CouplesError(final String exceptionMessage) {
        super(exceptionMessage);
        JumpUrl = null;
    }

    public CouplesError(final String exceptionMessage, final Throwable reason) {
        super(exceptionMessage, reason);
        JumpUrl = null;
    }

    public CouplesError(final String exceptionMessage, String jumpUrl) {
        super(exceptionMessage);
        JumpUrl = jumpUrl;
    }

    public int getErrorCode() {
        return -1;
    }

    /**
     * Returns the generic network error text, or null when context is null.
     */
    public String getMessage(Context context) {
        return context == null ? null : context.getString(R.string.error_network_volley);
    }
}
