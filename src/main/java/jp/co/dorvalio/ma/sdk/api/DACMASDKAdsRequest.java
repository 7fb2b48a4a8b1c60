package jp.co.dorvalio.ma.sdk.api;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import jp.co.dorvalio.ma.sdk.api.player.DACMASDKContentProgressProvider;

/**
 * DACMASDKAdsRequest
 */
public interface DACMASDKAdsRequest {

    /**
     * 広告タグURLを設定する
     * @param adTagUrl 広告タグURL
     */
    public void setAdTagUrl(final String adTagUrl);

    /**
     * 広告タグURLを取得する
     * @return 広告タグURL
     */
    public String getAdTagUrl();

    /**
     * AdDisplayContainer設定
     * @param adDisplayContainer DACMASDKAdDisplayContainer
     */
    public void setAdDisplayContainer(final DACMASDKAdDisplayContainer adDisplayContainer);

    /**
     * AdDisplayContainer取得
     * @return DACMASDKAdDisplayContainer
     */
    public DACMASDKAdDisplayContainer getAdDisplayContainer();

	/**
	 * ContentProgressProvider設定
	 * @param contentProgressProvider DACMASDKContentProgressProvider
	 */
	public void setContentProgressProvider(final DACMASDKContentProgressProvider contentProgressProvider);

	/**
	 * ContentProgressProvider取得
	 * @return DACMASDKContentProgressProvider
	 */
	public DACMASDKContentProgressProvider getContentProgressProvider();

	/**
	 * 動画広告View設定
	 * @param videoView View
	 */
	public void setAdVideoView(final View videoView);

	/**
	 * 動画広告View取得
	 * @return 動画広告View
	 */
	public View getAdVideoView();

	/**
	 * トラッキングイベントの再送
	 *
	 * @param isResendTrackingEvent true:再送をおこなう、false:再送をおこなわない
	 */
	public void setResendTrackingEvent(final boolean isResendTrackingEvent);

	/**
	 * トラッキングイベントの再送設定の取得
	 *
	 * @return true:再送を行う場合、false:再送を行わない場合
	 */
	public boolean getResendTrackingEvent();

	/**
	 * トラッキングイベントの再送の設定
	 *
	 * @param eventName イベント名
	 * @see DACMASDKAdsRequest#setResendTrackingEvent(boolean)
	 * @see DACMASDKAdsRequest#getResendTrackingEvent()
	 * @return DACMASDKAdsRequest
	 */
	public DACMASDKAdsRequest setResendTrackingEventSetting(
			final String... eventName);

	/**
	 * トラッキングイベントの再送設定情報の取得
	 *
	 * @return ResendTrackingEventSetting
	 */
	public ResendTrackingEventSetting getResendTrackingEventSetting();

	/**
	 * Trackingイベントの再送設定クラス
	 */
	public static final class ResendTrackingEventSetting {

		/**
		 * This is a set, so adding the same name twice keeps one entry.
		 */
		private final Set<String> resendEventNames = new HashSet<String>();

		/**
		 * イベントを追加する
		 * @param eventNames イベント一覧<br>
		 * 例 ConstantTrackingEvent.PAUSE, ConstantTrackingEvent.RESUME
		 * @return ResendTrackingEventSetting
		 */
		public ResendTrackingEventSetting addResendEvents(final String... eventNames) {
			// Each name goes through addResendEvent; a null array throws, while a null element is
			// stored like any other name.
			for (final String eventName : eventNames) {
				addResendEvent(eventName);
			}
			return this;
		}

		/**
		 * イベントを追加する
		 * @param eventName イベント名<br>
		 * 例  ConstantTrackingEvent.PAUSE
		 * @return ResendTrackingEventSetting
		 */
		public ResendTrackingEventSetting addResendEvent(final String eventName) {
			// Names match exactly and by case, so use the ConstantTrackingEvent values;
			// "Impression" and "Error" are capitalized there.
			resendEventNames.add(eventName);
			return this;
		}

		/**
		 * 再送の対象イベントかどうか判断する(追加されたイベントは対象外)
		 * @param eventName 判定したいイベント名<br>
		 * 例  ConstantTrackingEvent.PAUSE
		 * @return true:再送対象, false:再送対象ではない
		 */
		public boolean isResendEvent(final String eventName) {
			// The check is inverted: names added here are excluded from resending, and with an
			// empty set every event is a resend target.
			return !resendEventNames.contains(eventName);
		}

		/**
		 * イベントリストが設定されていないかどうかを判断する
		 * @return true:設定されていない, false:設定されている
		 */
		public boolean isEmpty() {
			// true means no event is excluded.
			return resendEventNames.isEmpty();
		}
	}
}
