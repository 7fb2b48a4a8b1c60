package com.elvovia.oemad;

/**
 * The life of one ad view: NOT_LOADED, LOADING, LOADED, SHOWING, then CLOSED; ERROR from any of them.
 */
public enum OemFiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    SHOWING,
    CLOSED,
    ERROR
}
