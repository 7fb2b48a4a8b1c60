/*
 * Keeps the chosen action bar theme as a theme id in shared preferences under ACTION_BAR_COLOR,
 * together with a talk-only flag that defaults to true. getTheme first runs hotfixV243, which
 * converts a value stored under either of two other keys into a theme id, saves it and deletes
 * those keys. Only then does it read the id, falling back to the id of RED. getThemeColorActionBar
 * separately applies a color resource to an ActionBar.
 */
package jp.garrator.couples.helper;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;

import jp.garrator.couples.R;
import jp.garrator.couples.item.ThemeColorItem;

public class ThemeColorHelper {
    /**
     * Public key holding the current theme id.
     */
    public static final String ACTION_BAR_COLOR = "ACTION_BAR_COLOR_THEME_ID";
    /**
     * Read only by hotfixV243, which removes this key and ACTION_BAR_COLOR_v243 after converting
     * their value.
     */
    private static final String ACTION_BAR_COLOR_v242 = "ACTION_BAR_COLOR";

    private static final String ACTION_BAR_COLOR_v243 = "ACTION_BAR_COLOR_v2.4.3";

    public static final String KEY_SHARED_PREFERENCE_THEME_COLOR_TALK_ONLY
            = "KEY_SHARED_PREFERENCE_THEME_COLOR_TALK_ONLY";

    /**
     * Get current theme
     */
    public static ThemeColorItem getTheme(Context context) {
        // The migration must run before the read so that a converted value is already saved under
        // ACTION_BAR_COLOR; once the other keys are gone, it returns at its first check.
        hotfixV243(context);
        int themeId = SharedPreferencesHelper.getInteger(context, ACTION_BAR_COLOR, getDefaultTheme().getId());
        return ThemeColorItem.valueOf(themeId);
    }

    /**
     * Save theme to shared preferences.
     */
    public static void saveTheme(Context context, ThemeColorItem theme) {
        SharedPreferencesHelper.save(context, ACTION_BAR_COLOR, theme.getId());
    }

    public static ThemeColorItem getDefaultTheme() {
        return ThemeColorItem.RED;
    }

    public static ActionBar getThemeColorActionBar(int resId, ActionBar actionBar, Resources resources) {
        // Resolves resId through Resources.getColor and sets it as a solid background; of the two
        // title calls, the later one leaves the title hidden.
        actionBar.setBackgroundDrawable(new ColorDrawable(resources.getColor(resId)));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        return actionBar;
    }

    /**
     * Migrate a color saved under the older preference keys to a theme id.
     */
    private static void hotfixV243(Context context) {
        // -1 marks a key with no stored value; when both keys are absent, nothing changes.
        int colorV242 = SharedPreferencesHelper.getInteger(context, ACTION_BAR_COLOR_v242, -1);
        int colorV243 = SharedPreferencesHelper.getInteger(context, ACTION_BAR_COLOR_v243, -1);
        if (colorV242 == -1 && colorV243 == -1) {
            return;
        }

        // If both keys hold a value, the one under ACTION_BAR_COLOR_v243 wins.
        int colorRes = colorV243 != -1 ? colorV243 : colorV242;
        ThemeColorItem theme;
        // Each theme is matched by either of two case labels, a literal number or an R.string
        // constant; any unmatched value becomes RED.
        switch (colorRes) {
            case 2131230837:
            case R.string.activity_welcome_wait_message_top:
                theme = ThemeColorItem.ORANGE;
                break;
            case 2131230839:
            case R.string.add_photo_album_date:
                theme = ThemeColorItem.YELLOW;
                break;
            case 2131230841:
            case R.string.add_photo_album_photos:
                theme = ThemeColorItem.GREEN;
                break;
            case 2131230843:
            case R.string.add_photo_title:
                theme = ThemeColorItem.TIFFANY_BLUE;
                break;
            case 2131230845:
            case R.string.add_to_album:
                theme = ThemeColorItem.LIGHT_BLUE;
                break;
            case 2131230847:
            case R.string.added_message:
                theme = ThemeColorItem.BLUE;
                break;
            case 2131230849:
            case R.string.album:
                theme = ThemeColorItem.PURPLE;
                break;
            case 2131230851:
            case R.string.album_create_album_of:
                theme = ThemeColorItem.PINK;
                break;
            case 2131230853:
            case R.string.album_edit_date:
                theme = ThemeColorItem.NAVY_BLUE;
                break;
            default:
                theme = ThemeColorItem.RED;
        }

        // Saving under the current key before removing both other keys means a later call finds no
        // value to convert and returns early.
        saveTheme(context, theme);
        SharedPreferencesHelper.remove(context, ACTION_BAR_COLOR_v242);
        SharedPreferencesHelper.remove(context, ACTION_BAR_COLOR_v243);
    }

    /**
     * Read option, true by default.
     */
    public static boolean isThemeColorTalkOnly(Context context) {
        return SharedPreferencesHelper.getBooleanInitTrue(context, KEY_SHARED_PREFERENCE_THEME_COLOR_TALK_ONLY);
    }

    public static void saveThemeColorTalkOnly(Context context, boolean isTalkOnly) {
        // Stored as a boxed Boolean and read back through getBooleanInitTrue in
        // isThemeColorTalkOnly.
        SharedPreferencesHelper.save(context, KEY_SHARED_PREFERENCE_THEME_COLOR_TALK_ONLY, new Boolean(isTalkOnly));
    }
}
