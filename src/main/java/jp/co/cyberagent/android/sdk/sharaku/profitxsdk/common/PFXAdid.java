package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

/**
 * The advertising id (read once, off the main thread, from Play services) and an install UUID for
 * when there is none.
 */
public class PFXAdid {
    private static final String PREFS = "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.adid";
    private static volatile String sAdid;
    private static volatile boolean sLimitAdTracking;
    private static boolean sStarted;

    public static synchronized void initialize(Context context) {
        if (sStarted) return;
        sStarted = true;
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    sLimitAdTracking = info.isLimitAdTrackingEnabled();
                    sAdid = info.getId();
                } catch (Throwable e) {
                    // no advertising id: the UUID is used
                }
            }
        }).start();
    }

    public static boolean hasIfa(Context context) {
        return sAdid != null;
    }

    public static String getAdid(Context context) {
        return sAdid;
    }

    public static boolean isLimitAdTracking(Context context) {
        return sLimitAdTracking;
    }

    /** A UUID made on first use and kept for the install. */
    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** The advertising id when there is one, else the UUID. */
    public static String getUid(Context context) {
        return hasIfa(context) ? getAdid(context) : getUuid(context);
    }
}
