package com.yuyakaido.android.couplescalendar.model;

/**
 * An event channel as the month calendar shows it.
 */
public interface CouplesCalendarEventChannel {

    long getIdentity();

    String getMediumIconImageUrl();

    String getSmallIconImageUrl();

    boolean isSubscribed();

    /**
     * Whether the channel's events are marked in the month grid.
     */
    boolean isDisplayFuturePlans();

    int getMyChannelIndex();
}
