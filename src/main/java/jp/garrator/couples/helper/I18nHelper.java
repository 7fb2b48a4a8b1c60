/*
 * Works out which country the device belongs to and turns that into feature switches, and wipes
 * locally cached content. The country comes from the mobile network's country code, falling back
 * to the default time zone ID when that code is not recognised, while language checks use the
 * default locale's language code. Every is*Enabled flag and getHolidayRegion go back through
 * getCountry or the locale lookup, so each call reads the device state again. deleteAll clears
 * several model tables inside one ActiveAndroid transaction and resets the matching stored
 * "responded at" values to 0.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.garrator.activeandroid.ActiveAndroid;
import com.garrator.activeandroid.query.Delete;

import java.util.Locale;
import java.util.TimeZone;

import jp.garrator.couples.model.ArticleArea;
import jp.garrator.couples.model.ArticleCategoryV3;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Holiday;
import jp.garrator.couples.model.Notification;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.Stream;

public class I18nHelper {
    /**
     * Preference key under which useSameLanguage stores the enum name (for example "JAPAN") of the
     * country resolved from the locale.
     */
    private static final String LAST_LAUNCHED_LANGUAGE = "LAST_LAUNCHED_LANGUAGE";

    /**
     * Each constant carries four lookup keys: network country ISO code, time zone ID, language
     * code and a locale string. UNKNOWN has empty keys, so an empty input string matches UNKNOWN
     * in every lookup.
     */
    public static enum Country {
        JAPAN("jp", "Asia/Tokyo", "ja", "ja_JP"), TAIWAN("tw", "Asia/Taipei", "zh", "zh_hant_TW"), UNKNOWN("", "", "", "");


        private String mNetworkCountryIsoKey;
        private String mTimeZoneKey;
        private String mLanguageKey;
        private String mLocaleApiKey;

        private Country(String networkCountryIsoKey, String timeZoneKey, String languageKey,
                String localeApiKey) {
            mNetworkCountryIsoKey = networkCountryIsoKey;
            mTimeZoneKey = timeZoneKey;
            mLanguageKey = languageKey;
            mLocaleApiKey = localeApiKey;
        }

        public String getNetworkCountryIsoKey() {
            return mNetworkCountryIsoKey;
        }

        public String getTimeZoneKey() {
            return mTimeZoneKey;
        }

        public String getLanguageKey() {
            return mLanguageKey;
        }

        public String getLocaleApiKey() {
            return mLocaleApiKey;
        }

        /**
         * Linear scan in declaration order. The match is exact and case-sensitive, so "jp" gives
         * JAPAN but "JP" gives UNKNOWN. A null key matches nothing and gives UNKNOWN.
         */
        public static Country getCountryFromNetworkCountryIsoKey(String key) {
            for (Country country : Country.values()) {
                if (country.getNetworkCountryIsoKey().equals(key)) {
                    return country;
                }
            }

            return Country.UNKNOWN;
        }

        public static Country getCountryFromTimeZoneKey(String key) {
            for (Country country : Country.values()) {
                if (country.getTimeZoneKey().equals(key)) {
                    return country;
                }
            }
            return Country.UNKNOWN;
        }

        /**
         * Unrecognised languages count as JAPAN here. For example, "en" gives JAPAN and "zh" gives
         * TAIWAN.
         */
        public static Country getCountryFromLocaleKey(String key) {
            return getCountryFromLocaleKeyWithDefault(key, Country.JAPAN);
        }

        /**
         * Only the language key is compared, so "zh" maps to TAIWAN whatever the region. An empty
         * key returns UNKNOWN through UNKNOWN's own empty key, not defaultCountry.
         */
        public static Country getCountryFromLocaleKeyWithDefault(String key, Country defaultCountry) {
            for (Country country : Country.values()) {
                if (country.getLanguageKey().equals(key)) {
                    return country;
                }
            }
            return defaultCountry;
        }
    }

    public static Country getCountryWithNetwork(Context context) {
        // The network ISO is compared as returned by TelephonyManager. A device with no network
        // usually gives a value that matches no country, which sends getCountry on to the time
        // zone check.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return Country.getCountryFromNetworkCountryIsoKey(tm.getNetworkCountryIso());
    }

    public static Country getCountryWithTimeZone() {
        return Country.getCountryFromTimeZoneKey(TimeZone.getDefault().getID());
    }

    public static Country getCountryWithLocale() {
        return Country.getCountryFromLocaleKey(Locale.getDefault().getLanguage());
    }

    public static Country getCountryWithLocaleWithDefault(Country country) {
        return Country.getCountryFromLocaleKeyWithDefault(Locale.getDefault().getLanguage(),
                country);
    }

    /**
     * The network wins when it is recognised. For example, a device on a "tw" network with its
     * zone set to "Asia/Tokyo" resolves to TAIWAN. Only UNKNOWN falls through to the zone lookup,
     * which can itself return UNKNOWN.
     */
    public static Country getCountry(Context context) {
        Country country = getCountryWithNetwork(context);

        if (country == Country.UNKNOWN) {
            country = getCountryWithTimeZone();
        }
        return country;
    }

    /**
     * Returns true when the locale country matches the one stored at the last call, then stores
     * the current one. An empty stored value counts as a match. Because unrecognised languages
     * default to JAPAN, a switch between "en" and "ja" still reports the same language.
     */
    public static boolean useSameLanguage(Context context) {
        Country currentCountry = I18nHelper.getCountryWithLocale();
        String lastCountry = SharedPreferencesHelper
                .getString(context, LAST_LAUNCHED_LANGUAGE);

        if (lastCountry.equals("")) {
            lastCountry = currentCountry.toString();
        }

        SharedPreferencesHelper.save(context, LAST_LAUNCHED_LANGUAGE,
                currentCountry.toString());

        return lastCountry.equals(currentCountry.toString());

    }

    public static boolean isPhotoBookEnabled(Context context) {
        return isJapan(context) && isJapanese();
    }

    public static boolean isDateEnabled(Context context) {
        return isJapan(context);
    }

    public static boolean isFortuneEnabled(Context context) {
        return isJapan(context);
    }

    public static boolean isEventBannerEnabled(Context context) {
        return isJapan(context);
    }

    /**
     * Unlike getCountryWithLocale, this defaults to UNKNOWN, so only a "ja" language returns true.
     * "en" returns false.
     */
    public static boolean isJapanese() {
        Country country = getCountryWithLocaleWithDefault(Country.UNKNOWN);

        return (country == Country.JAPAN);
    }

    public static boolean isJapan(Context context) {
        Country country = getCountry(context);

        return (country == Country.JAPAN);
    }

    public static boolean isTaiwan(Context context) {
        Country country = getCountry(context);

        return (country == Country.TAIWAN);
    }

    public static boolean isGiftEnabled(Context context) {
        return isJapan(context);
    }

    /**
     * Only TAIWAN changes the region. JAPAN and UNKNOWN both give the Japanese holiday region.
     */
    public static Holiday.Region getHolidayRegion(Context context) {
        Holiday.Region region = Holiday.Region.JAPAN;

        if (isTaiwan(context)) {
            region = Holiday.Region.TAIWAN;
        }
        return region;
    }

    /**
     * setTransactionSuccessful is the last step in the try, so an exception in any delete skips it
     * and endTransaction then discards the table deletions made so far.
     */
    public static void deleteAll(Context context) {
        ActiveAndroid.beginTransaction();
        try {
            deleteAllQuestions(context);
            deleteAllEvents(context);
            deleteAllNotifications();
            deleteAllStreams(context);
            deleteAllFavorites(context);
            deleteAllDate(context);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private static void deleteAllQuestions(Context context) {
        // Resets the stored timestamp whose key comes from Question.Type.ALL, in the same way the
        // other deletes reset their own keys.
        SharedPreferencesHelper.save(context, Question.Type.ALL.getType(), 0L);
        new Delete().from(Question.class).execute();
    }

    private static void deleteAllEvents(Context context) {
        SharedPreferencesHelper.save(context, "EVENT_LIST_LAST_RESPONDED_AT", 0L);
        new Delete().from(Event.class).execute();
    }

    private static void deleteAllNotifications() {
        new Delete().from(Notification.class).execute();
    }

    private static void deleteAllStreams(Context context) {
        SharedPreferencesHelper.save(context, "STREAM_LIST_RESPONDED_AT", 0L);
        new Delete().from(Stream.class).execute();
    }

    /**
     * Favorites have no table delete here; only their stored timestamp is reset.
     */
    private static void deleteAllFavorites(Context context) {
        SharedPreferencesHelper.save(context, "FAVORITE_LIST_RESPONDED_AT", 0L);
    }
    
    /**
     * Clears ArticleCategoryV3 rows through a query and ArticleArea through its own deleteAll.
     */
    private static void deleteAllDate(Context context) {
    	new Delete().from(ArticleCategoryV3.class).execute();
    	ArticleArea.deleteAll();
    }
}
