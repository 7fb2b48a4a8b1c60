/*
 * Declares per-CcId expiry access, plus toString and load for turning the stored expiries into
 * text and back.
 */
package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

// CcId毎にexpiry timeを記録しておくもの。
interface ExpiryStore {
    @Nullable Long getExpiry(@NonNull CcId ccId);

    void setExpiry(@NonNull CcId ccId, @Nullable Long expiry);

    void load(@Nullable String s);

    @NonNull
    String toString();
}
