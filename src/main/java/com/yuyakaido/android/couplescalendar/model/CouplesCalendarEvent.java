package com.yuyakaido.android.couplescalendar.model;

import android.content.Context;

import org.joda.time.DateTime;

import java.util.Date;

/**
 * An event as the month calendar shows it.
 */
public interface CouplesCalendarEvent {

    /**
     * ONE_DAY events are marked on their start day; MULTIPLE_DAYS ones are drawn as a bar over
     * every day they cover.
     */
    enum DurationType {
        ONE_DAY, MULTIPLE_DAYS
    }

    /**
     * The row a MULTIPLE_DAYS bar takes in the day cells. NONE: not placed; OVER: no row was free.
     */
    enum LinePosition {
        NONE, FIRST, SECOND, THIRD, OVER
    }

    Date getStartAt();

    Date getEndAt();

    DateTime getZonedStartAt();

    /**
     * The last instant shown, in the device zone (for an all-day event, its last day).
     */
    DateTime getZonedEndAt();

    DateTime getDisplayEndAt();

    int getEventColor(Context context);

    String getRecurrenceRule();

    /**
     * 0 for an own event, else the identity of the channel it comes from.
     */
    long getCalendarId();

    LinePosition getLinePosition();

    void setLinePosition(LinePosition linePosition);

    DurationType getDurationType();
}
