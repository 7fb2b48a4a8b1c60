package jp.co.dorvalio.ma.sdk.sdk.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Intents the SDK starts.
 */
public final class IntentUtil {

    private IntentUtil() {
    }

    /**
     * An intent that opens url in a browser, or null when there is no url.
     */
    public static Intent openBrowserIntent(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
