/*
 * Maps a background image's incentive string to its unlock type, which decides what a tap does and
 * which markers a cell shows.
 */
package jp.garrator.couples.ui.talk;

import android.text.TextUtils;

/**
 * 画像一覧中でのインセンティブを列挙型で表す
 */
public enum IncentiveItem {
    DEFAULT(""),
    SHARE("share"),
    EVENTCHANNEL("subscribe_calendar"),
    VIDEO("watch_video_ad"),
    REWARD("download_app"),
    PLUS_MEMBER("plus_member");

    private String mIncentiveTo;

    IncentiveItem(String incentiveTo) {
        mIncentiveTo = incentiveTo;
    }

    public String getIncentiveTo() {
        return mIncentiveTo;
    }

    /**
     * 与えられた文字列に応じたincentiveを取得する
     *
     * @param incentiveTo incentive名
     * @return incentive enum、該当するものが無い場合はnull
     */
    public static IncentiveItem getIncentiveItem(String incentiveTo) {
        // Tried in order: null or empty gives DEFAULT; share, video, reward and plus-member need
        // exact matches; EVENTCHANNEL matches any string containing its value, so
        // "subscribe_calendar_x" gives EVENTCHANNEL; anything else gives null.
        return TextUtils.isEmpty(incentiveTo) ? DEFAULT :
                incentiveTo.equals(SHARE.getIncentiveTo()) ? SHARE : incentiveTo.contains(EVENTCHANNEL
                        .getIncentiveTo()) ? EVENTCHANNEL : incentiveTo.equals(VIDEO.getIncentiveTo()) ? VIDEO : incentiveTo
                        .equals(REWARD.getIncentiveTo()) ? REWARD : incentiveTo.equals(PLUS_MEMBER.getIncentiveTo()) ? PLUS_MEMBER
                        : null;
    }
}
