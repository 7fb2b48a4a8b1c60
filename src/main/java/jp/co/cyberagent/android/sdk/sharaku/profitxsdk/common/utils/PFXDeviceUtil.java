package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.os.StatFs;

import java.io.File;

public class PFXDeviceUtil {
    private static final long MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;

    /** 2% of the space of dir's file system, at least minSize and at most 50 MB. */
    public static long diskCacheSizeBytes(File dir, long minSize) {
        long size = minSize;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            size = statFs.getBlockCountLong() * statFs.getBlockSizeLong() / 50;
        } catch (IllegalArgumentException e) {
            // the directory does not exist yet
        }
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), minSize);
    }
}
