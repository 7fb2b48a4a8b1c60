/*
 * A single shared factory that hands out new concrete implementations of the SDK's public
 * interfaces, so callers depend only on those interfaces. Each create call builds a fresh object,
 * and nothing is cached between calls. Only the ads loader takes a Context.
 */
package jp.co.dorvalio.ma.sdk.api;

import android.content.Context;

import jp.co.dorvalio.ma.sdk.sdk.AdDisplayContainerImpl;
import jp.co.dorvalio.ma.sdk.sdk.AdsLoaderImpl;
import jp.co.dorvalio.ma.sdk.sdk.AdsRequestImpl;
import jp.co.dorvalio.ma.sdk.sdk.CompanionAdSlotImpl;

/**
 * DACMASDKFactory
 *
 */
public class DACMASDKFactory {

/**
 * Created eagerly when the class loads, so getInstance always returns this same object without any
 * locking.
 */
private static DACMASDKFactory dacMaSdkFactory = new DACMASDKFactory();

	/**
	 * DACMASDKFactoryインスタンス取得
	 * @return DACMASDKFactoryインスタンス
	 */
	public static DACMASDKFactory getInstance() {
	    return dacMaSdkFactory;
	}

	/**
	 * DACMASDKAdDisplayContainer生成
	 * @return DACMASDKAdDisplayContainer
	 */
	public DACMASDKAdDisplayContainer createAdDisplayContainer() {
	    return new AdDisplayContainerImpl();

	}

	/**
	 * DACMASDKAdsLoader生成
	 * @param context Context
	 * @return DACMASDKAdsLoader
	 */
	public DACMASDKAdsLoader createAdsLoader(final Context context) {
	    return new AdsLoaderImpl(context);
	}

	/**
	 * DACMASDKAdsRequest生成
	 * @return DACMASDKAdsRequest
	 */
	public DACMASDKAdsRequest createAdsRequest() {
	    return new AdsRequestImpl();

	}

	/**
	 * DACMASDKCompanionAdSlot生成
	 * @return DACMASDKCompanionAdSlot
	 */
	public DACMASDKCompanionAdSlot createCompanionAdSlot() {
	    return new CompanionAdSlotImpl();
	}
}
