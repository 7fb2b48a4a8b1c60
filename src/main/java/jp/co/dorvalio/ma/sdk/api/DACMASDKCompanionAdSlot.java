package jp.co.dorvalio.ma.sdk.api;

import android.view.ViewGroup;

/**
 * DACMASDKCompanionAdSlotIF
 *
 */
public interface DACMASDKCompanionAdSlot {

	/**
	 * コンパニオン広告表示コンテナを設定する
	 * @param container 表示コンテナ
	 */
	public void setContainer(final ViewGroup container);

	/**
	 * コンパニオン広告表示コンテナを取得する
	 * @return 表示コンテナ
	 */
	public ViewGroup getContainer();

	/**
	 * 指定サイズのコンパニオン広告が配信されているか
	 * @return true:配信されている, false;配信されていない
	 */
	public boolean isFilled();
}
