package jp.co.dorvalio.ma.sdk.api;

/**
 * DACMASDKAdsManagerIF
 *
 */
public interface DACMASDKAdsManager {

	/**
	 * イニット
	 */
	public void init();

	/**
	 * AdEventListener追加
	 * @param listener DACMASDKAdEvent.AdEventListener
	 */
	public void addAdEventListener(final DACMASDKAdEvent.AdEventListener listener);

	/**
	 * AdErrorListener追加
	 * @param listener DACMASDKAdErrorEvent.AdErrorListener
	 */
	public void addAdErrorListener(final DACMASDKAdErrorEvent.AdErrorListener listener);

	/**
	 * 現在表示中の動画広告データを取得する
	 * @return DACMASDKAdデータ
	 */
	public DACMASDKAd getCurrentAd();

	/**
	 * 広告の再生を開始する
	 */
	public void start();

	/**
	 * 広告の再生を停止する
	 */
	public void pause();

	/**
	 * 広告の再生を再開する
	 */
	public void resume();

	/**
	 * 広告機能を破棄する
	 */
	public void destroy();

	/**
	 * AdEventListenerを削除する
	 * @param listener AdEventListener
	 */
	public void removeAdEventListener(final DACMASDKAdEvent.AdEventListener listener);

	/**
	 * AdErrorListenerを削除する
	 * @param listener AdErrorListener
	 */
	public void removeAdErrorListener(final DACMASDKAdErrorEvent.AdErrorListener listener);
}
