/*
 * A mutable holder filled field by field through setters after the no-argument constructor; it has
 * no logic of its own.
 */
package jp.garrator.couples.model;

/**
 * A banner of the public calendar list, leading to the channel calendarId. Kept in memory only.
 */
public class EventChannelBanner {

    private String imageUrl;
    /**
     * The channel id as an int; 0 until setCalendarId is called.
     */
    private int calendarId;
    private String title;
    /**
     * Width and height stay 0 until their setters are called.
     */
    private int imageWidth;
    private int imageHeight;

    public EventChannelBanner() {
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(int calendarId) {
        this.calendarId = calendarId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
