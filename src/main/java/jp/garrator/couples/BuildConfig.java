package jp.garrator.couples;

import jp.garrator.couples.helper.ServerUrlHolder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "jp.garrator.couples";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "playstore";
    public static final int VERSION_CODE = 136;
    public static final String VERSION_NAME = "5.0.5.0";
    public static final Config.Market MARKET_TYPE = Config.Market.GOOGLE;
    public static final ServerUrlHolder.ServerType SERVER_TYPE = ServerUrlHolder.ServerType.PRODUCTION;
public static final boolean STAGE_MATCHING = true;
    public static final boolean PRODUCT_API = true;
}
