/*
 * Classifies the active connection into a coarse status and maps that status to a target bitrate
 * for media selection. Wi-Fi and WiMAX map directly. Every mobile connection type becomes LTE when
 * its subtype is LTE and MOBILE otherwise. No connection, or any other type, is OFFLINE.
 */
package jp.co.dorvalio.ma.sdk.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public enum NetworkStatus {
	// type に合わせて一時的に都度 switch で定義する
	OFFLINE,
	MOBILE,
	WIFI,
	WIMAX,
	// type=0 で subtype=13 は LTE
	LTE,
    ;

    private static final int MOBILE_BITRATE = 400;
    private static final int LTE_BITRATE = 2000;

    public static NetworkStatus getConnectedState(Context context) {
        ConnectivityManager cmg = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cmg.getActiveNetworkInfo();
        NetworkStatus state;

		if (networkInfo != null && networkInfo.isConnected()) {
			switch(networkInfo.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					state = WIFI;
					break;
				case ConnectivityManager.TYPE_WIMAX:
					state = WIMAX;
					break;
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
					switch(networkInfo.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_LTE:
							state = LTE;
							break;
						default:
							state = MOBILE;
							break;
					}
					break;
				default:
					state = OFFLINE;
                    break;
			}
		} else {
			state = OFFLINE;
		}
        return state;
    }

    /**
     * MOBILE gives 400, and WIFI, WIMAX and LTE give 2000. OFFLINE falls through the switch to 0,
     * which makes the media selector fall back to its closest-bitrate pick.
     */
    public int getBitrate() {
        int bitrate = 0;
        switch (this) {
            case MOBILE:
                bitrate = MOBILE_BITRATE;
                break;
            case WIFI:
            case WIMAX:
            case LTE:
                bitrate = LTE_BITRATE;
                break;
        }

        return bitrate;
    }
}
