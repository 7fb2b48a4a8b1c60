package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * Result of fetching ad content. Only the url-only constructor marks a failure. The others count
 * as success whatever the statusCode is.
 * A parsed ad response (no-arg constructor) fills the first four fields: mediaConfig is always present,
 * the other fields may be null when the response has none.
 */
final class AdContent {
    @Nullable
    Map<String, List<AdScore>> scoresBySlot;
    @NonNull
    MediaConfig mediaConfig;
    @Nullable
    List<CachedAdOperation> cachedAdOperations;
    @Nullable
    List<Ad> ads;

    private String url;

    boolean success;

    int statusCode;

    private String contentType;

    private String text;

    private byte[] bytes;

    AdContent() {
    }

    private AdContent(String url, int statusCode, String contentType, byte[] bytes, String text) {
        this.url = url;
        this.success = true;
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.text = text;
        this.bytes = bytes;
    }

    AdContent(String url, int statusCode, String contentType, byte[] bytes) {
        this(url, statusCode, contentType, bytes, null);
    }

    AdContent(String url, int statusCode, String contentType, String text) {
        this(url, statusCode, contentType, null, text);
    }

    AdContent(String url, int statusCode) {
        this(url, statusCode, null, null, null);
    }

    AdContent(String url) {
        this.url = url;
        this.success = false;
    }

    @Nullable
    public String getText() {
        String ret;
        // Falls back to decoding the bytes as UTF-8. The catch cannot run, because every JVM
        // supports UTF-8.
        if (text != null) {
            ret = text;
        } else if (bytes != null) {
            try {
                ret = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ret = null;
            }
        } else {
            ret = null;
        }
        return ret;
    }

    @Nullable
    public byte[] getBytes() {
        byte[] ret;
        // Falls back to encoding the text as UTF-8. It returns null only when neither text nor
        // bytes was given.
        if (bytes != null) {
            ret = bytes;
        } else if (text != null) {
            try {
                ret = text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                ret = null;
            }
        } else {
            ret = null;
        }
        return ret;
    }
}
