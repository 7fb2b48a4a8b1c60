/*
 * Holds the calendar display settings: week start and whether Japanese or Taiwanese holidays show,
 * kept in SharedPreferences, plus the weather flag, kept on the Push record loaded when the object
 * is created. The constructor loads saved values or locale defaults, the setters change only
 * memory, and save sends the Push notification settings to the server and writes the three local
 * preferences only after that request succeeds.
 */
package jp.garrator.couples.model;

import android.content.Context;

import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.request.SettingRequest;

public class CalendarSetting {

    /**
     * Loaded once per instance; weather changes go to this object and reach the server only
     * through save.
     */
    private Push mPush = Push.find();

    private boolean mIsStartSunday;
    private boolean mHolidayJapanEnabled;
    private boolean mHolidayTaiwanEnabled;

    public static final String IS_START_SUNDAY = "is_start_sunday";
    public static final String SHOW_HOLIDAY_JAPAN = "show_holiday_japan";
    public static final String SHOW_HOLIDAY_TAIWAN = "show_holiday_taiwan";

    public boolean isWeatherEnabled() {
        return mPush.isWeatherEnabled();
    }

    public boolean isStartSunday() {
        return mIsStartSunday;
    }

    public boolean isHolidayJapanEnabled() {
        return mHolidayJapanEnabled;
    }

    public boolean isHolidayTaiwanEnabled() {
        return mHolidayTaiwanEnabled;
    }

    /**
     * Toggles the weather flag in memory only.
     */
    public void switchWhetherEnabled() {
        mPush.setWeatherEnabled(!mPush.isWeatherEnabled());
    }

    public void setIsStartSunday(boolean isStartSunday) {
        this.mIsStartSunday = isStartSunday;
    }

    public void setHolidayJapanEnabled(boolean holidayJapanEnabled) {
        this.mHolidayJapanEnabled = holidayJapanEnabled;
    }

    public void setHolidayTaiwanEnabled(boolean holidayTaiwanEnabled) {
        this.mHolidayTaiwanEnabled = holidayTaiwanEnabled;
    }

    /**
     * The week-start key stands for all three values, since save writes them together.
     */
    public CalendarSetting(Context context) {
        // No saved settings yet: derive defaults from the locale
        if (!SharedPreferencesHelper.isKeyExist(context,IS_START_SUNDAY)) {
            // Sunday start is the default in every locale; only holiday display depends on the
            // region.
            mIsStartSunday = true;
            if (I18nHelper.isJapan(context)) {
                mHolidayJapanEnabled = true;
                mHolidayTaiwanEnabled = false;

            }else if (I18nHelper.isTaiwan(context)) {
                mHolidayJapanEnabled = false;
                mHolidayTaiwanEnabled = true;
            } else {
                mHolidayTaiwanEnabled = false;
                mHolidayTaiwanEnabled = false;
            }
        } else {
            mIsStartSunday = SharedPreferencesHelper.getBoolean(context, IS_START_SUNDAY);
            mHolidayJapanEnabled = SharedPreferencesHelper.getBoolean(context, SHOW_HOLIDAY_JAPAN);
            mHolidayTaiwanEnabled = SharedPreferencesHelper.getBoolean(context, SHOW_HOLIDAY_TAIWAN);
        }
    }


    /**
     * On failure nothing is written locally, so unsaved calendar choices fall back to the stored
     * or default values the next time this class is built.
     */
    public void save(final Context context
            , final RequestListener.SuccessListener<Push> successListener
            , RequestListener.FailureListener failureListener) {
        mPush.setWeatherEnabled(mPush.isWeatherEnabled());
        SettingRequest.getInstance(context).update(
                mPush.isHideChatMessage()
                , mPush.isVibrateEnabled()
                , mPush.isLightsEnabled()
                , mPush.isInAppNotificationEnabled()
                , mPush.isPopUpNotificationEnabled()
                , mPush.isWeatherEnabled()
                , new RequestListener.SuccessListener<Push>() {
                    @Override
                    public void onResponse(Push response) {
                        // Local preferences are written only after the server accepts the update;
                        // the caller's listener then gets the server's Push.
                        SharedPreferencesHelper.save(context,IS_START_SUNDAY, mIsStartSunday);
                        SharedPreferencesHelper.save(context,SHOW_HOLIDAY_JAPAN, mHolidayJapanEnabled);
                        SharedPreferencesHelper.save(context,SHOW_HOLIDAY_TAIWAN, mHolidayTaiwanEnabled);
                        successListener.onResponse(response);
                    }
                }
                , failureListener);
    }
}
