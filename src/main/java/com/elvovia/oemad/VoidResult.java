/*
 * Result without a value, for operations that only succeed or fail. A success carries a null
 * error, and a failure carries the given ErrorCode.
 */
package com.elvovia.oemad;

import com.elvovia.oemad.OemFiveAdListener.ErrorCode;

/** a success/failure result without a value */
final class VoidResult extends Result<Void> {
    private VoidResult(boolean success, ErrorCode error) {
        super(success, error, null);
    }

    public static VoidResult success() {
        return new VoidResult(true, null);
    }

    public static VoidResult error(ErrorCode error) {
        return new VoidResult(false, error);
    }
}
