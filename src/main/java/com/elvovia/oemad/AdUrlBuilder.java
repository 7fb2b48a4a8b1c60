/*
 * Builds the URLs the SDK requests: the ad request, event beacons, error beacons and the media
 * user attribute upload. Each one starts from a fresh builder from server(), which the
 * "oemad.server" system property can point elsewhere, and sets a path. It then appends query
 * parameters taken from deviceInfo, the app config and the package name. Device values, the clock
 * and the location are read at the moment each URL is built. The ad request also carries screen
 * size, formats, the creatives to keep, the locale and, when present, the location and the test
 * flag.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class AdUrlBuilder implements UrlFactory {
    private final Context context;
    private final OemFiveAdConfig config;
    private final DeviceInfo deviceInfo;
    private final LocationProvider locationProvider;

    public AdUrlBuilder(Context context, OemFiveAdConfig oemFiveAdConfig, DeviceInfo deviceInfo, LocationProvider locationProvider) {
        this.context = context;
        this.config = oemFiveAdConfig;
        this.deviceInfo = deviceInfo;
        this.locationProvider = locationProvider;
    }

    /**
     * Joins each id as campaignId-campaignVersion-creativeId, separated by commas, and returns ""
     * for an empty collection. For example, (12,3,7) and (40,1,9) give "12-3-7,40-1-9".
     */
    private static String encodeEntries(Collection<CcId> ccIds) {
        StringBuilder result = new StringBuilder();
        boolean isFirst = true;
        for (CcId ccId: ccIds) {
            if (!isFirst) {
                result.append(",");
            } else {
                isFirst = false;
            }
            result.append(ccId.campaignId).append("-")
                    .append(ccId.campaignVersion).append("-")
                    .append(ccId.creativeId);
        }
        return result.toString();
    }

    @Override
    public final String buildAdRequestUrl(Collection<CcId> ccIdsToKeep) {
        // Read once, so ty and nt come from the same AdId.
        AdId adId = deviceInfo.getAdvertisingId();
        Uri.Builder builder = server("https://ad.sdk-server.example");
        builder.path("ad");
        builder.appendQueryParameter("sv", "20160415");
        builder.appendQueryParameter("pv", deviceInfo.getAppVersion());
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("dv", deviceInfo.getOsVersion());
        builder.appendQueryParameter("hw", deviceInfo.getDeviceModel());
        builder.appendQueryParameter("cr", deviceInfo.getSimOperator());
        builder.appendQueryParameter("s", context.getPackageName());
        builder.appendQueryParameter("i", config.appId);
        builder.appendQueryParameter("sw", "" + deviceInfo.getScreenWidth());
        builder.appendQueryParameter("sh", "" + deviceInfo.getScreenHeight());
        // Each code gets a leading comma, which substring(1) removes; codes 1 and 3 give ",1,3"
        // and then "1,3". config.formats must not be empty, because substring(1) of "" throws
        // StringIndexOutOfBoundsException.
        StringBuilder formats = new StringBuilder();
        for (OemFiveAdFormat format : config.formats) {
            formats.append(',');
            formats.append(format.getCode());
        }
        builder.appendQueryParameter("af", formats.toString().substring(1));
        builder.appendQueryParameter("cc", encodeEntries(ccIdsToKeep));
        // Locale.US keeps the decimal point a '.' under any default locale; a ratio of 0.5 becomes
        // "0.500".
        builder.appendQueryParameter("v", String.format(Locale.US, "%.3f", deviceInfo.getVolumeRatio()));
        builder.appendQueryParameter("ty", adId.udid);
        builder.appendQueryParameter("rt", "" + System.currentTimeMillis());
        // nt is sent only when tracking is limited and is absent otherwise.
        if (adId.dontTrack) {
            builder.appendQueryParameter("nt", "1");
        }
        builder.appendQueryParameter("l", Locale.getDefault().toString());
        Location l = locationProvider.getLocation();
        // la and lo are left out when no location is available.
        if (null != l) {
            builder.appendQueryParameter("la", "" + l.getLatitude());
            builder.appendQueryParameter("lo", "" + l.getLongitude());
        }
        if (config.isTest) {
            builder.appendQueryParameter("test", "1");
        }
        return builder.toString();
    }

    @Override
    public final String buildEventUrl(String path, SizedAd sizedAd, String slotId, boolean soundEnabled, int position, @Nullable Map<String, String> extras) {
        Ad ad = sizedAd.ad;
        OemFiveAdFormat format = sizedAd.adFormat;
        String pkg = context.getPackageName();
        Uri.Builder builder = server("https://beacon.sdk-server.example");
        builder.path(path);
        builder.appendQueryParameter("sv", "20160415");
        builder.appendQueryParameter("pv", deviceInfo.getAppVersion());
        builder.appendQueryParameter("t", ad.ots);
        builder.appendQueryParameter("at", "" + ad.timestampMs);
        builder.appendQueryParameter("a", "" + ad.ccId.campaignId);
        builder.appendQueryParameter("av", "" + ad.ccId.campaignVersion);
        builder.appendQueryParameter("c", "" + ad.ccId.creativeId);
        builder.appendQueryParameter("af", "" + format.getCode());
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("ty", deviceInfo.getAdvertisingId().udid);
        builder.appendQueryParameter("s", pkg);
        builder.appendQueryParameter("i", config.appId);
        builder.appendQueryParameter("sl", slotId);
        // With sound disabled the volume is reported as "0.000", whatever the device volume is.
        builder.appendQueryParameter("v", String.format(Locale.US, "%.3f", soundEnabled ? deviceInfo.getVolumeRatio() : 0.0));
        builder.appendQueryParameter("pt", String.valueOf(position));
        builder.appendQueryParameter("it", "" + sizedAd.startTimestampMs);
        if (extras != null) {
            for (Map.Entry<String, String> param : extras.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.toString();
    }

    /**
     * Carries no ad fields, only the numeric error code, the app and device ids, the optional tag
     * and the current volume.
     */
    @Override
    public final String buildErrorUrl(@Nullable String loggingTag, OemFiveAdListener.ErrorCode errorCode) {
        String pkg = context.getPackageName();
        Uri.Builder builder = server("https://beacon.sdk-server.example");
        builder.path("err");
        builder.appendQueryParameter("c", "" + errorCode.toInt());
        builder.appendQueryParameter("sv", "20160415");
        builder.appendQueryParameter("pv", deviceInfo.getAppVersion());
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("ty", deviceInfo.getAdvertisingId().udid);
        builder.appendQueryParameter("s", pkg);
        builder.appendQueryParameter("i", config.appId);
        // When loggingTag is null, sl is left out.
        if (loggingTag != null) {
            builder.appendQueryParameter("sl", loggingTag);
        }
        builder.appendQueryParameter("v", String.format(Locale.US, "%.3f", deviceInfo.getVolumeRatio()));
        return builder.toString();
    }

    @Override
    public final String buildMediaAttributesUrl(List<OemFiveAd.MediaUserAttribute> attrs) {
        String pkg = context.getPackageName();
        Uri.Builder builder = server("https://data.sdk-server.example");
        builder.path("mua");
        builder.appendQueryParameter("sv", "20160415");
        builder.appendQueryParameter("pv", deviceInfo.getAppVersion());
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("ty", deviceInfo.getAdvertisingId().udid);
        builder.appendQueryParameter("s", pkg);
        builder.appendQueryParameter("i", config.appId);
        // Attributes are sent in list order as k0/v0, k1/v1 and so on; an empty list sends only
        // the fixed parameters.
        for (int i = 0; i < attrs.size(); i++) {
            builder.appendQueryParameter("k" + i, attrs.get(i).key);
            builder.appendQueryParameter("v" + i, attrs.get(i).value);
        }
        return builder.toString();
    }

    /**
     * The ad, beacon and data servers. The system property "oemad.server" (e.g.
     * "http://127.0.0.1:8080") puts all three on that one server, such as this machine.
     */
    private static Uri.Builder server(String url) {
        // Returns a new builder on each call, so paths and parameters never carry over between
        // URLs. Each caller's path() then replaces any path given in the override.
        return Uri.parse(System.getProperty("oemad.server", url)).buildUpon();
    }

    private static final String tag = AdUrlBuilder.class.toString();
}
