/*
 * Holds the error fields of a server reply and turns them into a CouplesError for failure
 * listeners. Callers fill it through the setters, check isErrorOnCouples, and call getCouplesError
 * to get an object that reports the server's code, message and jump URL.
 */
package jp.garrator.couples.model;

import android.content.Context;

import java.io.Serializable;

import jp.garrator.couples.util.CouplesError;

/**
 * The error part of a server reply (is_error, error_code, error_title, error_message,
 * error_message_for_debug, jump_url). Serializable, so that it can go in an Intent.
 */
public class Error implements Serializable {

    /**
     * Raw is_error flag; only 1 means an error, so 0 or any other value reads as no error.
     */
    private int error;
    private int errorCode;
    private String errorTitle;
    private String errorMessage;
    private String errorMessageForDebug;
    private String jumpUrl;

    public Error() {
    }

    /**
     * is_error == 1.
     */
    public boolean isErrorOnCouples() {
        return error == 1;
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorMessageForDebug(String errorMessageForDebug) {
        this.errorMessageForDebug = errorMessageForDebug;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    /**
     * The error for failure listeners: it carries the server's code and message.
     */
    public CouplesError getCouplesError() {
        // A new object is built on each call from the current fields, so later setter calls do not
        // change one already returned.
        return new ServerError(errorCode, errorMessage, jumpUrl);
    }

    /**
     * CouplesError subclass that keeps the server's numeric code, which getErrorCode returns.
     */
    private static class ServerError extends CouplesError {
        private final int mErrorCode;

        ServerError(int errorCode, String message, String jumpUrl) {
            super(message, jumpUrl);
            mErrorCode = errorCode;
        }

        @Override
        public int getErrorCode() {
            return mErrorCode;
        }

        @Override
        public String getMessage(Context context) {
            // The context serves only as a null check: with one, the message given to the
            // constructor is returned; without one, null.
            return context == null ? null : getMessage();
        }
    }
}
