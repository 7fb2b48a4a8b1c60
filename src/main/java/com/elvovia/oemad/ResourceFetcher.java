/*
 * Fetches a resource by URL and returns it as an AdContent.
 */
package com.elvovia.oemad;

import android.support.annotation.NonNull;

interface ResourceFetcher {
    @NonNull AdContent fetch(@NonNull String url);
}
