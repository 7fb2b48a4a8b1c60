/*
 * Maps each selectable theme color to a numeric id and to the Android color, drawable and style
 * resources that skin the chat screen, status bar, tabs and selectors in that color. Each constant
 * passes eleven values to one constructor in a fixed positional order, and each getter hands one
 * of them back unchanged. valueOf(int) turns an id back into a constant and falls back to RED for
 * any id no constant carries, so the lookup never yields null.
 */
package jp.garrator.couples.item;

import jp.garrator.couples.R;

public enum ThemeColorItem {
    /**
     * Arguments run in constructor order: id, main color, keyword highlight color, status bar
     * color, action menu drawable, pressed action bar color, bubble, checked icon, theme style,
     * selected tab indicator and dark selector. Ids 0 to 9 match declaration order here, but
     * lookups go by the id field, not by ordinal.
     */
    RED(0, R.color.chat_action_bar_red, R.color.chat_action_bar_red, R.color.status_bar_red,
            R.drawable.drw_action_menu_chat_red, R.color.chat_action_bar_pressed_red, R.drawable.drw_bubble_red,
            R.drawable.icon_chat_edit_checked_red, R.style.jp_garrator_couples_Theme, R.drawable.tab_indicator_selected_home, R.drawable.drw_red_dark_selector),
    ORANGE(1, R.color.chat_action_bar_orange, R.color.chat_action_bar_orange, R.color.status_bar_orange,
            R.drawable.drw_action_menu_chat_orange, R.color.chat_action_bar_pressed_orange, R.drawable.drw_bubble_orange,
            R.drawable.icon_chat_edit_checked_orange, R.style.jp_garrator_couples_Theme_ORANGE, R.drawable.tab_indicator_orange_selected, R.drawable.drw_orange_dark_selector),
    YELLOW(2, R.color.chat_action_bar_yellow, R.color.chat_action_bar_yellow, R.color.status_bar_yellow,
            R.drawable.drw_action_menu_chat_yellow, R.color.chat_action_bar_pressed_yellow, R.drawable.drw_bubble_yellow,
            R.drawable.icon_chat_edit_checked_yellow, R.style.jp_garrator_couples_Theme_YELLOW, R.drawable.tab_indicator_yellow_selected, R.drawable.drw_yellow_dark_selector),
    GREEN(3, R.color.chat_action_bar_green, R.color.chat_action_bar_green, R.color.status_bar_green,
            R.drawable.drw_action_menu_chat_green, R.color.chat_action_bar_pressed_green, R.drawable.drw_bubble_green,
            R.drawable.icon_chat_edit_checked_green, R.style.jp_garrator_couples_Theme_GREEN, R.drawable.tab_indicator_green_selected, R.drawable.drw_green_dark_selector),
    /**
     * TIFFANY_BLUE draws every resource from the light green and emerald sets.
     */
    TIFFANY_BLUE(4, R.color.chat_action_bar_light_green, R.color.chat_action_bar_light_green, R.color.status_bar_light_green,
            R.drawable.drw_action_menu_chat_light_green, R.color.chat_action_bar_pressed_light_green, R.drawable.drw_bubble_light_green,
            R.drawable.icon_chat_edit_checked_emerald, R.style.jp_garrator_couples_Theme_GREEN_LIGHT, R.drawable.tab_indicator_green_light_selected, R.drawable.drw_green_light_dark_selector),
    BLUE(5, R.color.chat_action_bar_blue, R.color.chat_action_bar_blue, R.color.status_bar_blue,
            R.drawable.drw_action_menu_chat_blue, R.color.chat_action_bar_pressed_blue, R.drawable.drw_bubble_blue,
            R.drawable.icon_chat_edit_checked_blue, R.style.jp_garrator_couples_Theme_BLUE, R.drawable.tab_indicator_blue_selected, R.drawable.drw_blue_dark_selector),
    LIGHT_BLUE(6, R.color.chat_action_bar_light_blue, R.color.chat_action_bar_light_blue, R.color.status_bar_light_blue,
            R.drawable.drw_action_menu_chat_light_blue, R.color.chat_action_bar_pressed_light_blue, R.drawable.drw_bubble_light_blue,
            R.drawable.icon_chat_edit_checked_lightblue, R.style.jp_garrator_couples_Theme_BLUE_LIGHT, R.drawable.tab_indicator_blue_light_selected, R.drawable.drw_blue_light_dark_selector),
    PURPLE(7, R.color.chat_action_bar_purple, R.color.chat_action_bar_purple, R.color.status_bar_purple,
            R.drawable.drw_action_menu_chat_purple, R.color.chat_action_bar_pressed_purple, R.drawable.drw_bubble_purple,
            R.drawable.icon_chat_edit_checked_purple, R.style.jp_garrator_couples_Theme_PURPLE, R.drawable.tab_indicator_purple_selected, R.drawable.drw_purple_dark_selector),
    PINK(8, R.color.chat_action_bar_pink, R.color.chat_action_bar_pink, R.color.status_bar_pink,
            R.drawable.drw_action_menu_chat_pink, R.color.chat_action_bar_pressed_pink, R.drawable.drw_bubble_pink,
            R.drawable.icon_chat_edit_checked_pink, R.style.jp_garrator_couples_Theme_PINK, R.drawable.tab_indicator_pink_selected, R.drawable.drw_pink_dark_selector),
    /**
     * NAVY_BLUE is the only constant whose keyword highlight differs from its main color: the bar
     * and status bar use the black resources while highlights reuse the red color.
     */
    NAVY_BLUE(9, R.color.chat_action_bar_black, R.color.chat_action_bar_red, R.color.status_bar_black,
            R.drawable.drw_action_menu_chat_black, R.color.chat_action_bar_pressed_black, R.drawable.drw_bubble_black,
            R.drawable.icon_chat_edit_checked_black, R.style.jp_garrator_couples_Theme_BLACK, R.drawable.tab_indicator_black_selected, R.drawable.drw_black_dark_selector);

    /**
     * Keep each id unique, since valueOf(int) returns the first constant whose id matches and a
     * duplicate would make the later constant unreachable by id.
     */
    private int id;
    private int colorResId;
    private int keywordHighlightColorResId;
    private int colorStatusResId;
    /**
     * Holds the fifth constructor argument, which every constant fills with an action menu
     * drawable rather than a color.
     */
    private int colorOnTapResId;
    /**
     * Holds the sixth argument, which every constant fills with a pressed action bar color.
     */
    private int colorBorderResId;
    private int bubbleResId;
    private int checkedResId;
    private int themeResId;
    private int tabSelectedHomeResId;
    private int darkColorResId;

    ThemeColorItem(int id, int colorResId, int keywordHighlightColorResId, int colorStatusResId, int colorOnTapResId,
                   int colorBorderResId, int bubbleResId, int checkedResId, int themeResId, int tabSelectedHomeResId,
                   int darkColorResId) {
        this.id = id;
        this.colorResId = colorResId;
        this.keywordHighlightColorResId = keywordHighlightColorResId;
        this.colorStatusResId = colorStatusResId;
        this.colorOnTapResId = colorOnTapResId;
        this.colorBorderResId = colorBorderResId;
        this.bubbleResId = bubbleResId;
        this.checkedResId = checkedResId;
        this.themeResId = themeResId;
        this.tabSelectedHomeResId = tabSelectedHomeResId;
        this.darkColorResId = darkColorResId;
    }

    public int getId() {
        return this.id;
    }

    public int getColorResId() {
        return this.colorResId;
    }

    public int getKeywordHighlightColorResId() {
        return this.keywordHighlightColorResId;
    }

    public int getStatusBarColorResId() {
        return colorStatusResId;
    }

    public int getColorOnTapResId() {
        return colorOnTapResId;
    }

    public int getColorBorderResId() {
        return colorBorderResId;
    }

    public int getBubbleResId() {
        return bubbleResId;
    }

    public int getCheckedResId() {
        return checkedResId;
    }

    public int getThemeResId() {
        return themeResId;
    }

    /**
     * Returns the tab indicator drawable passed in tenth position.
     */
    public int getTabSelectedResId() {
        return tabSelectedHomeResId;
    }

    public int getDarkColorResId() {
        return darkColorResId;
    }

    /**
     * Counts the constants, for example 10 with the ten declared here.
     */
    public static int getLength() {
        return ThemeColorItem.values().length;
    }

    /**
     * Linear scan over all constants; an id with no match, such as -1 or 10, yields RED instead of
     * null or an exception, unlike the built-in valueOf(String).
     */
    public static ThemeColorItem valueOf(int id) {
        for (ThemeColorItem item : values()) {
            if (item.getId() == id) {
                return item;
            }
        }
        return RED;
    }
}
