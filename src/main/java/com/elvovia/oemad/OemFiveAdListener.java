package com.elvovia.oemad;

/**
 * Receives the events of one ad view. Every call is made on the main thread.
 */
public interface OemFiveAdListener {
    /**
     * Why an ad could not be loaded or shown. toInt() is the code sent to the error beacon.
     */
    enum ErrorCode {
        NETWORK_ERROR(1),
        NO_CACHED_AD(2),
        NO_FILL(3),
        BAD_APP_ID(4),
        STORAGE_ERROR(5),
        INTERNAL_ERROR(6),
        UNSUPPORTED_OS_VERSION(7),
        INVALID_STATE(8),
        BAD_SLOT_ID(9),
        SUPPRESSED(10);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }
    }

    void onOemFiveAdLoad(OemFiveAdInterface ad);

    void onOemFiveAdError(OemFiveAdInterface ad, ErrorCode errorCode);

    void onOemFiveAdClick(OemFiveAdInterface ad);

    void onOemFiveAdClose(OemFiveAdInterface ad);

    void onOemFiveAdStart(OemFiveAdInterface ad);

    void onOemFiveAdPause(OemFiveAdInterface ad);

    void onOemFiveAdResume(OemFiveAdInterface ad);

    void onOemFiveAdViewThrough(OemFiveAdInterface ad);

    void onOemFiveAdReplay(OemFiveAdInterface ad);
}
