/*
 * Carries an ad error to listeners: an AdErrorListener receives the event and reads the error from
 * it with getError.
 */
package jp.co.dorvalio.ma.sdk.api;

/**
 * DACMASDKAdErrorEventIF
 *
 */
public interface DACMASDKAdErrorEvent {

	/**
	 * 広告エラーを受け取るリスナー
	 */
	public interface AdErrorListener {
		public void onAdError(DACMASDKAdErrorEvent adErrorEvent);
	}

	/**
	 * エラーを取得する
	 * @return DACMASDKAdError
	 */
	public DACMASDKAdError getError();
}
