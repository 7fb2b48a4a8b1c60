package jp.co.dorvalio.ma.sdk.api;

/**
 * DACMASDK定数クラス
 *
 */
public final class ConstantTrackingEvent {

	/** 再生時間進行 */
	public static final String PROGRESS = "progress";

	/** ミュート解除 */
	public static final String UNMUTE = "unmute";

	/** ボリューム0 */
	public static final String MUTE = "mute";

	/** 停止 */
	public static final String PAUSE = "pause";

	/** 再開 */
	public static final String RESUME = "resume";

	/** 全画面 */
	public static final String FULLSCREEN = "fullscreen";

	/** 全画面解除 */
	public static final String EXIT_FULLSCREEN = "exitFullscreen";

	/** インプレッション */
	public static final String IMPRESSION = "Impression";

	/** 再生開始 */
	public static final String START = "start";

	/** 再生完了 */
	public static final String COMPLETE = "complete";

	/** 折り畳み */
	public static final String COLLAPSE = "collapse";

	/** クローズ */
	public static final String CLOSE = "close";

	/** クリエイティブ視聴 */
	public static final String CREATIVE_VIEW = "creativeView";

	/** エラー */
	public static final String ERROR = "Error";
}
