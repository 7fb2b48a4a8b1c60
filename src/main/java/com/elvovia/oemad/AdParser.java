/*
 * Declares how raw ad, sized-ad and action responses become AdContent, MediaConfig and Ad; all
 * three may throw JSONException, and only the action result may be null.
 */
package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;

interface AdParser {
    public @NonNull AdContent parseAd(String adUrlResponse) 
        throws JSONException;
    public @NonNull MediaConfig parseSizedAd(String sizedAdResponse) 
        throws JSONException;
    public @Nullable Ad parseAction(String actionResponse) 
        throws JSONException;
}
