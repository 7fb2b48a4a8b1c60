/*
 * Immutable value holding one tracking URL and the name of the event it reports.
 */
package jp.co.dorvalio.ma.sdk.sdk;

public class TrackingEvent {
    private static final String TAG = TrackingEvent.class.getSimpleName();

    private final String trackingUrl;
    private final String eventName;

    /**
     * トラッキングイベントクラスコンストラクタ
     *
     * @param url       トラッキングイベントURL
     * @param eventName トラッキングイベント名
     */
    public TrackingEvent(String url, String eventName) {
        trackingUrl = url;
        this.eventName = eventName;
    }

    /**
     * トラッキングイベントURLを取得します
     *
     * @return 　トラッキングイベントURL
     */
    public String getTrackingUrl() {
        return trackingUrl;
    }

    /**
     * トラッキングイベント名を取得します
     *
     * @return トラッキングイベント名
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * クラス情報出力用
     */
    @Override
    public String toString() {
        // Only the event name is shown, e.g. "TrackingEvent : start"; the URL is left out.
        return TAG + " : " + eventName;
    }
}
