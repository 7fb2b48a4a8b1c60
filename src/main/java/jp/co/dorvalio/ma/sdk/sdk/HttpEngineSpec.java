/*
 * Defines the HTTP engine contract: a call that runs a request and parses a body of type R into T.
 * Also defines the Status enum that maps HTTP response codes to named values.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface HttpEngineSpec<T, R> {

    enum Status {
        OK(HttpURLConnection.HTTP_OK),
        BAD_REQUEST(HttpURLConnection.HTTP_BAD_REQUEST),
        UNAUTHORIZED(HttpURLConnection.HTTP_UNAUTHORIZED),
        FORBIDDEN(HttpURLConnection.HTTP_FORBIDDEN),
        NOT_FOUND(HttpURLConnection.HTTP_NOT_FOUND),
        INTERNAL_SERVER_ERROR(HttpURLConnection.HTTP_INTERNAL_ERROR),
        BAD_GATEWAY(HttpURLConnection.HTTP_BAD_GATEWAY),
        SERVICE_UNAVAILABLE(HttpURLConnection.HTTP_UNAVAILABLE),
        UNKNOWN(-1);

        private int statusCode;

        Status(int status) {
            this.statusCode = status;
        }

        private int getStatusCode() {
            return statusCode;
        }

        /**
         * Linear search over the constants. A code with no constant, such as 302, returns UNKNOWN,
         * as does -1, which is UNKNOWN's own code.
         */
        public static Status getStatusByInt(final int status) {
            Status[] values = values();
            for (Status statusValue : values) {
                if (statusValue.getStatusCode() == status) {
                    return statusValue;
                }
            }
            return UNKNOWN;
        }
    }

    Response<T> call(Parser<T, R> parser) throws IOException;
}
