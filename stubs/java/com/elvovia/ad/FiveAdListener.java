// Stand-in for the Five ad SDK's listener (com.elvovia.ad is not in the tree; ad services are not
// rebuilt). The stand-in calls only onFiveAdError, with NO_FILL.
package com.elvovia.ad;

public interface FiveAdListener {

    enum ErrorCode {
        NO_FILL
    }

    void onFiveAdLoad(FiveAdInterface ad);

    void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode);

    void onFiveAdClick(FiveAdInterface ad);

    void onFiveAdClose(FiveAdInterface ad);

    void onFiveAdStart(FiveAdInterface ad);

    void onFiveAdPause(FiveAdInterface ad);

    void onFiveAdResume(FiveAdInterface ad);

    void onFiveAdViewThrough(FiveAdInterface ad);

    void onFiveAdReplay(FiveAdInterface ad);
}
