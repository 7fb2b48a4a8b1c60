package jp.co.dorvalio.ma.sdk.api;

import android.view.ViewGroup;

import java.util.Collection;

import jp.co.dorvalio.ma.sdk.api.player.VideoAdPlayer;

/**
 * DACMASDKAdDisplayContainerIF
 *
 */
public interface DACMASDKAdDisplayContainer {

	/**
	 * VideoAdPlayer設定
	 * @param videoAdPlayer VideoAdPlayer
	 */
	public void setPlayer(VideoAdPlayer videoAdPlayer);

	/**
	 * VideoAdPlayer取得
	 * @return VideoAdPlayer
	 */
	public VideoAdPlayer getPlayer();

	/**
	 * AdContainer設定
	 * @param adContainer ViewGroup
	 */
	public void setAdContainer(ViewGroup adContainer);

	/**
	 * AdContainer取得
	 * @return ViewGroup
	 */
	public ViewGroup getAdContainer();

	/**
	 * CompanionAdSlot設定
	 * @param companionSlots CompanionSlot
	 */
	public void setCompanionSlots(Collection<DACMASDKCompanionAdSlot> companionSlots);

	/**
	 * CompanionAdSlot取得
	 * @return CompanionAdSlot
	 */
	public Collection<DACMASDKCompanionAdSlot> getCompanionSlot();

	/**
	 * Companion広告の遷移設定
	 * @param enable true:外部アプリのブラウザで開く、false:WebViewを表示する
	 */
	public void setOpenAppWebView(boolean enable);

	/**
	 * Companion広告の遷移設定
	 * @return true:外部アプリのブラウザで開く、false:WebViewを表示する
	 */
	public boolean getOpenAppWebView();

}
