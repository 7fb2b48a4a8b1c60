/*
 * Click-tracking URL of a companion, parsed exactly as ClickTracking parses it.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

public class CompanionClickTracking extends ClickTracking {
    private static final String TAG = CompanionClickTracking.class.getSimpleName();
    public CompanionClickTracking(VastPullParser parser) {
        super(parser);
    }
}
