package jp.co.dorvalio.ma.sdk.api;

/**
 * DACMASDKAdsLoaderIF
 *
 */
public interface DACMASDKAdsLoader {

	/**
	 * 広告の読み込み完了を受け取るリスナー
	 */
	public interface AdsLoadedListener {
		public void onAdsManagerLoaded(DACMASDKAdsManagerLoadedEvent adsManagerLoadedEvent);
	}

	/**
	 * AdsLoadedListener追加
	 * @param listener AdsLoadedListener
	 */
	public void addAdsLoadedListener(final AdsLoadedListener listener);

	/**
	 * AdErrorListener追加
	 * @param listener DACMASDKAdErrorEvent.AdErrorListener
	 */
	public void addAdErrorListener(final DACMASDKAdErrorEvent.AdErrorListener listener);

	/**
	 * 広告をリクエストする
	 * @param adsRequest DACMASDKAdsRequest
	 */
	public void requestAds(final DACMASDKAdsRequest adsRequest);

	/**
	 * コンテンツの再生完了を通知する
	 */
	public void contentComplete();
}
