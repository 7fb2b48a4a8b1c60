/*
 * Builds an Error model from a JSON error object. Each known key is read in its own try, so an
 * absent or mistyped key leaves that field at the value a new Error starts with. Nothing is saved.
 */
package jp.garrator.couples.parser;

import jp.garrator.couples.model.Error;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorParser {
    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private ErrorParser() {
        // Hide the constructor.
    }

    /**
     * Returns a new Error every time, even when none of the keys are present.
     */
    public static Error parse(final JSONObject object) {
        final Error error = new Error();
        for (final ErrorKeys key : ErrorKeys.values()) {
            try {
                setParam(error, object, key);
            } catch (final JSONException e) {
                // 握りつぶす
            }
        }
        return error;
    }

    private static void setParam(final Error error, final JSONObject object, final ErrorKeys key)
            throws JSONException {
        switch (key) {
            case KEY_IS_ERROR: {
                // is_error is read as an int and passed to setError as it is.
                error.setError(object.getInt(key.getKey()));
                break;
            }
            case KEY_ERROR_CODE: {
                error.setErrorCode(object.getInt(key.getKey()));
                break;
            }
            case KEY_ERROR_TITLE: {
                error.setErrorTitle(object.getString(key.getKey()));
                break;
            }
            case KEY_ERROR_MESSAGE: {
                error.setErrorMessage(object.getString(key.getKey()));
                break;
            }
            case KEY_ERROR_MESSAGE_FOR_DEBUG: {
                error.setErrorMessageForDebug(object.getString(key.getKey()));
                break;
            }
            case KEY_JUMP_URL: {
                error.setJumpUrl(object.getString(key.getKey()));
                break;
            }
        }
    }

    /**
     * Pairs each Error field with its JSON key. parse visits every value.
     */
    private static enum ErrorKeys {
        KEY_IS_ERROR("is_error"),

        KEY_ERROR_CODE("error_code"),

        KEY_ERROR_TITLE("error_title"),

        KEY_ERROR_MESSAGE("error_message"),

        KEY_ERROR_MESSAGE_FOR_DEBUG("error_message_for_debug"),

        KEY_JUMP_URL("jump_url");

        private String mKey;

        private ErrorKeys(final String key) {
            this.mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }
}
