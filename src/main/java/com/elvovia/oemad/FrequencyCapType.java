/*
 * Maps the integer frequency-cap codes 0, 1 and 2 to NONE, START and VIEW_THROUGH, and rejects any
 * other code with a JSONException.
 */
package com.elvovia.oemad;

import org.json.JSONException;

enum FrequencyCapType {
    NONE,
    START,
    VIEW_THROUGH;

    static FrequencyCapType fromCode(final int code) throws JSONException {
        switch (code) {
            case 0:
                return NONE;
            case 1:
                return START;
            case 2:
                return VIEW_THROUGH;
            default:
                throw new JSONException("Unsupported type: " + code);
        }
    }
}
