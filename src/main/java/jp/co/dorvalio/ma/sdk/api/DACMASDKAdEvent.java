/*
 * Carries ad events to listeners: an AdEventListener receives each event and asks it for its type
 * and for the ad it concerns.
 */
package jp.co.dorvalio.ma.sdk.api;

/**
 * DACMASDKAdEventIF
 *
 */
public interface DACMASDKAdEvent {

	/**
	 * 広告イベントの種類
	 */
	public enum AdEventType {
		LOADED,
		STARTED,
		PAUSED,
		RESUMED,
		CONTENT_RESUME_REQUESTED
	}

	/**
	 * 広告イベントを受け取るリスナー
	 */
	public interface AdEventListener {
		public void onAdEvent(DACMASDKAdEvent adEvent);
	}

	/**
	 * イベントの種類を取得する
	 * @return AdEventType
	 */
	public AdEventType getType();

	/**
	 * イベントの広告を取得する
	 * @return DACMASDKAd
	 */
	public DACMASDKAd getAd();
}
