package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.Random;

public class MathUtil {
    private static final Random RANDOM = new Random();

    /** A random int from 0 to Integer.MAX_VALUE. */
    public static int rand() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }
}
