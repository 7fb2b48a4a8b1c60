/*
 * Links the app's ThemeColorItem values to the Theme model of the couplescalendar library, with
 * one constant per color. valueOf(ThemeColorItem) finds the calendar theme for an app theme color
 * by reference comparison. When nothing matches, it falls back to RED through getDefaultValue().
 */
package jp.garrator.couples.item;

import com.yuyakaido.android.couplescalendar.model.Theme;

public enum CalendarThemeColorItem {

    RED(Theme.RED, ThemeColorItem.RED),
    ORANGE(Theme.ORANGE, ThemeColorItem.ORANGE),
    YELLOW(Theme.YELLOW, ThemeColorItem.YELLOW),
    GREEN(Theme.GREEN, ThemeColorItem.GREEN),
    TIFFANY_BLUE(Theme.TIFFANY_BLUE, ThemeColorItem.TIFFANY_BLUE),
    LIGHT_BLUE(Theme.LIGHT_BLUE, ThemeColorItem.LIGHT_BLUE),
    BLUE(Theme.BLUE, ThemeColorItem.BLUE),
    PURPLE(Theme.PURPLE, ThemeColorItem.PURPLE),
    PINK(Theme.PINK, ThemeColorItem.PINK),
    NAVY_BLUE(Theme.NAVY_BLUE, ThemeColorItem.NAVY_BLUE);

    private Theme mCouplesCalendarTheme;
    private ThemeColorItem mThemeColorItem;

    private CalendarThemeColorItem(Theme couplesCalendarTheme, ThemeColorItem themeColorItem){
        mCouplesCalendarTheme = couplesCalendarTheme;
        mThemeColorItem = themeColorItem;
    }

    public Theme getCouplesCalendarTheme(){
        return mCouplesCalendarTheme;
    }

    public ThemeColorItem getThemeColorItem(){
        return mThemeColorItem;
    }

    /**
     * A null argument matches no constant, and neither does a ThemeColorItem that has no row here.
     * Both cases return RED instead of throwing, so an unlisted color silently shows with the RED
     * calendar theme.
     */
    public static CalendarThemeColorItem valueOf(ThemeColorItem themeColorItem){
        for(CalendarThemeColorItem item : CalendarThemeColorItem.values()){
            if(item.getThemeColorItem() == themeColorItem) return item;
        }
        return CalendarThemeColorItem.getDefaultValue();
    }

    public static CalendarThemeColorItem getDefaultValue(){
        return CalendarThemeColorItem.RED;
    }
}
