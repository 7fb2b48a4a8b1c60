/*
 * An immutable pair of the advertising id string and its do-not-track flag; toString prints both,
 * with the udid in single quotes.
 */
package com.elvovia.oemad;

final class AdId {
    public AdId(String udid, boolean dontTrack) {
        this.udid = udid;
        this.dontTrack = dontTrack;
    }
    @Override
    public final String toString() {
        return "AdId{" +
                "udid='" + udid + '\'' +
                ", dontTrack=" + dontTrack +
                '}';
    }

    final String udid;
    final boolean dontTrack;
}
