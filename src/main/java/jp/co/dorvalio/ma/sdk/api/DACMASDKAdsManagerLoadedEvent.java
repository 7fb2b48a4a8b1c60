package jp.co.dorvalio.ma.sdk.api;

/**
 * DACMASDKAdsManagerLoadedEventIF
 *
 */
public interface DACMASDKAdsManagerLoadedEvent {

	/**
	 * 読み込まれたAdsManagerを取得する
	 * @return DACMASDKAdsManager
	 */
	public DACMASDKAdsManager getAdsManager();
}
