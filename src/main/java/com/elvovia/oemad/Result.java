package com.elvovia.oemad;

/**
 * A success carries a null errorCode, and a failure carries a null value.
 */
class Result<T> {
    boolean isSuccess;
    OemFiveAdListener.ErrorCode errorCode;
    T value;

    protected Result() {
    }

    protected Result(boolean isSuccess, OemFiveAdListener.ErrorCode errorCode, T value) {
        this.isSuccess = isSuccess;
        this.errorCode = errorCode;
        this.value = value;
    }

    public static <T> Result<T> success(T t) {
        return new Result<>(true, null, t);
    }

    public static <T> Result<T> failure(OemFiveAdListener.ErrorCode errorCode) {
        return new Result<>(false, errorCode, null);
    }
}
