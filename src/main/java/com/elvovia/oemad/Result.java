package com.elvovia.oemad;

/**
 * A success carries a null error, and a failure carries a null value.
 */
class Result<T> {
    boolean success;
    OemFiveAdListener.ErrorCode error;
    T value;

    protected Result() {
    }

    protected Result(boolean success, OemFiveAdListener.ErrorCode error, T value) {
        this.success = success;
        this.error = error;
        this.value = value;
    }

    public static <T> Result<T> ok(T t) {
        return new Result<>(true, null, t);
    }

    public static <T> Result<T> error(OemFiveAdListener.ErrorCode errorCode) {
        return new Result<>(false, errorCode, null);
    }
}
