/*
 * Describes the two tabs on the event-add screen. Each carries a position, a title string
 * resource, a default CalendarColorItem, and the ids of its title and indicator views. getTitle
 * resolves the title through the supplied Resources, and valueOf(int) turns a position back into a
 * tab.
 */
package jp.garrator.couples.item;

import android.content.res.Resources;

import jp.garrator.couples.R;

public enum EventActionBarTabItem {

    /**
     * These defaults equal CalendarColorItem.getEventDefaultItem() and
     * getAnniversaryDefaultItem(), but they are stored separately, so changing one place does not
     * change the other.
     */
    SCHEDULE(0, R.string.event_add_title, CalendarColorItem.ORANGE,
            R.id.actionbar_event_schedule_title, R.id.actionbar_event_schedule_indicator),

    ANNIVERSARY(1, R.string.anniversary_add_title, CalendarColorItem.LIGHT_GREEN,
            R.id.actionbar_event_anniversary_title, R.id.actionbar_event_anniversary_indicator);

    private int mId;
    private int mTitleResId;
    private CalendarColorItem mDefaultColor;
    private int mTitleViewId;
    private int mIndicatorViewId;

    private EventActionBarTabItem(int id, int titleResId, CalendarColorItem defaultColor,
                                  int titleViewId, int indicatorViewId){
        mId = id;
        mTitleResId = titleResId;
        mDefaultColor = defaultColor;
        mTitleViewId = titleViewId;
        mIndicatorViewId = indicatorViewId;
    }

    public int getId(){
        return mId;
    }
    /**
     * The Resources passed in must hold this app's string resources, or getString cannot resolve
     * mTitleResId.
     */
    public String getTitle(Resources resource){
        return resource.getString(mTitleResId);
    }
    public CalendarColorItem getDefaultColor(){
        return mDefaultColor;
    }
    public int getTitleViewId(){
        return mTitleViewId;
    }
    public int getIndicatorViewId(){
        return mIndicatorViewId;
    }

    /**
     * Any position other than 0 or 1 falls back to SCHEDULE.
     */
    public static EventActionBarTabItem valueOf(int id){
        for(EventActionBarTabItem item : EventActionBarTabItem.values()){
            if(item.getId() == id) return item;
        }
        return EventActionBarTabItem.SCHEDULE;
    }
}
