package jp.co.dorvalio.ma.sdk.api;

import java.util.List;

import jp.co.dorvalio.ma.sdk.model.vast.Companion;

/**
 * DACMASDK広告IF
 *
 */
public interface DACMASDKAd {

	/**
	 * 動画広告か判断する
	 * @return true:動画広告, false:バナー広告
	 */
	public boolean isLinear();

	/**
	 * タイトルを取得する
	 * @return タイトル
	 */
	public String getTitle();

	/**
	 * IDを取得する
	 * @return ID
	 */
	public String getAdId();

	/**
	 * 再生時間を取得する
	 * @return 再生時間(秒)
	 */
	public double getDuration();

	/**
	 * Clickthroughを取得する
	 * @return Clickthrough
	 */
	public String getClickThrough();

	/**
	 * 広告の幅を取得する
	 * @return 広告の幅
	 */
	public int getWidth();

	/**
	 * 広告の高さを取得する
	 * @return 広告の高さ
	 */
	public int getHeight();

	/**
	 * コンパニオン広告を取得する
	 * @return コンパニオン広告
	 */
	public List<Companion> getCompanions();
}
