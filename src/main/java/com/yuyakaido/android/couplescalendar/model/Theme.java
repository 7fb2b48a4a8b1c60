package com.yuyakaido.android.couplescalendar.model;

/**
 * Colour scheme of the month calendar: the main colour (header, today) and a light one
 * (selected day).
 */
public enum Theme {

    RED(0xFFE9546B, 0xFFFBDDE1),
    ORANGE(0xFFF08A3C, 0xFFFCE5D3),
    YELLOW(0xFFE8B828, 0xFFFAF0D0),
    GREEN(0xFF6AAE4A, 0xFFE0F0D8),
    TIFFANY_BLUE(0xFF3FB8AF, 0xFFD6F1EF),
    LIGHT_BLUE(0xFF4FB0E0, 0xFFD9EFF9),
    BLUE(0xFF3E6FC4, 0xFFD9E3F4),
    PURPLE(0xFF8E5CB8, 0xFFE9DDF2),
    PINK(0xFFEE7FA6, 0xFFFCE3EC),
    NAVY_BLUE(0xFF2E3A59, 0xFFD8DBE3);

    private final int mMainColor;
    private final int mLightColor;

    Theme(int mainColor, int lightColor) {
        mMainColor = mainColor;
        mLightColor = lightColor;
    }

    public int getMainColor() {
        return mMainColor;
    }

    public int getLightColor() {
        return mLightColor;
    }
}
