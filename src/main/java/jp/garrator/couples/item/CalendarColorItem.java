/*
 * Lists the seven selectable calendar colors, each pairing a stored id with a color resource and a
 * swatch drawable. valueOf(int) maps a stored id back to its color, and the two default getters
 * give the starting color for events and for anniversaries.
 */
package jp.garrator.couples.item;

import jp.garrator.couples.R;

public enum CalendarColorItem {

    /**
     * Ids run from 1 to 7, one more than ordinal(), so a persisted color must be saved with
     * getId() and read back with valueOf(int).
     */
    RED(1, R.color.calendar_red, R.drawable.icon_schedule_color_01),
    ORANGE(2, R.color.calendar_orange, R.drawable.icon_schedule_color_02),
    YELLOW(3, R.color.calendar_yellow, R.drawable.icon_schedule_color_03),
    GREEN(4, R.color.calendar_green, R.drawable.icon_schedule_color_04),
    LIGHT_GREEN(5, R.color.calendar_light_green, R.drawable.icon_schedule_color_05),
    BLUE(6, R.color.calendar_blue, R.drawable.icon_schedule_color_06),
    PURPLE(7, R.color.calendar_purple, R.drawable.icon_schedule_color_07);

    private int mId;
    private int mColorResId;
    private int mDrawableResId;

    private CalendarColorItem(int id, int colorResId, int drawableResId) {
        mId = id;
        mColorResId = colorResId;
        mDrawableResId = drawableResId;
    }

    public int getId() {
        return mId;
    }
    public int getColorResId() {
        return mColorResId;
    }
    public int getDrawableResId() {
        return mDrawableResId;
    }
    /**
     * Counts the constants (7 now), which is not the largest id plus one (8).
     */
    public static int getLength() {
        return CalendarColorItem.values().length;
    }

    /**
     * Unlike the tab enums, an unknown id such as 0 or 8 returns null, so callers must check the
     * result.
     */
    public static CalendarColorItem valueOf(int id) {
        for (CalendarColorItem item : CalendarColorItem.values()) {
            if (item.getId() == id) return item;
        }
        return null;
    }

    public static CalendarColorItem getEventDefaultItem(){
        return CalendarColorItem.ORANGE;
    }

    public static CalendarColorItem getAnniversaryDefaultItem(){
        return CalendarColorItem.LIGHT_GREEN;
    }
}
