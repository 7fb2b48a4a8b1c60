package com.elvovia.oemad;

import org.json.JSONException;

/**
 * The ad formats. getCode() is the number used for a format in the ad server's requests and answers.
 */
public enum OemFiveAdFormat {
    INTERSTITIAL_LANDSCAPE(1),
    INTERSTITIAL_PORTRAIT(2),
    IN_FEED(3),
    BOUNCE(4),
    W320_H180(5),
    W300_H250(6);

    private final int code;

    OemFiveAdFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The format with the given code; an unknown code throws JSONException.
     */
    public static OemFiveAdFormat fromCode(int code) throws JSONException {
        for (OemFiveAdFormat format : values()) {
            if (format.code == code) {
                return format;
            }
        }
        throw new JSONException("unsupported OemFiveAdFormat: " + code);
    }
}
