package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

/**
 * The ad environment this build talks to.
 */
public class PFXBuildConfigure {
    public enum PFXBuildEnv {
        DEV,
        STG,
        PRD
    }

    public static final PFXBuildEnv PFX_NATIVE_AD_ENV = PFXBuildEnv.PRD;
}
