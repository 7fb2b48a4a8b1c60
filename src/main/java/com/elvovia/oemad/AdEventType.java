package com.elvovia.oemad;

/**
 * The ad events that AdEventSink sends; each maps to a path of the beacon server.
 */
final class AdEventType {
    static final int LOAD = 1;
    static final int CLOSE = 2;
    static final int IMPRESSION = 3;
    static final int PAUSE = 4;
    static final int RESUME = 5;
    static final int VT = 6;
    static final int REPLAY = 7;
    /** a click (redirect) */
    static final int R = 8;
    /** playback progress */
    static final int PT = 9;

    private AdEventType() {
    }
}
