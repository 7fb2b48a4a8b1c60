/*
 * Sends stopService with an explicit intent for each of the four service classes in the list.
 * Android treats stopping a service that is not running as a no-op.
 */
package jp.garrator.couples.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import jp.garrator.couples.service.AlarmIntentService;
import jp.garrator.couples.service.GcmIntentService;
import jp.garrator.couples.service.StampDownloadService;
import jp.garrator.couples.service.upload.ImageIntentService;

public class ServiceUtil {

    /**
     * Any service added to this fixed-size list is also stopped by stopAll.
     */
    private final static List<Class<? extends Service>> SERVICE_LIST = Arrays.asList(
            AlarmIntentService.class,
            ImageIntentService.class,
            StampDownloadService.class,
            GcmIntentService.class
    );

    public static void stopAll(Context context) {
        for (Class services : SERVICE_LIST) {
            Intent intent = new Intent(context, services);
            context.stopService(intent);
        }
    }

}
