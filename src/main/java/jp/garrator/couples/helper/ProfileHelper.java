/*
 * Maps a date, typically a birthday, to the localized name of its Western zodiac sign.
 * getConstellation reads the month and day and asks Constellation.valueOf for the matching sign's
 * string resource, returning an empty string when nothing matches.
 */
package jp.garrator.couples.helper;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import jp.garrator.couples.R;

public class ProfileHelper {

    /**
     * Each sign holds its start and end month and day. The ranges follow one another day to day,
     * and CAPRICORNUS spans the new year, from December 22 to January 19.
     */
    public enum Constellation {

        ARIES(R.string.constellation_aries, 3, 21, 4, 19),
        TAURUS(R.string.constellation_taurus, 4, 20, 5, 20),
        GEMINI(R.string.constellation_gemini, 5, 21, 6, 21),
        CANCER(R.string.constellation_cancer, 6, 22, 7, 22),
        LEO(R.string.constellation_leo, 7, 23, 8, 22),
        VIRGO(R.string.constellation_virgo, 8, 23, 9, 22),
        LIBRA(R.string.constellation_libra, 9, 23, 10, 23),
        SCORPIUS(R.string.constellation_scorpius, 10, 24, 11, 22),
        SAGITTARIUS(R.string.constellation_sagittarius, 11, 23, 12, 21),
        CAPRICORNUS(R.string.constellation_capricornus, 12, 22, 1, 19),
        AQUARIUS(R.string.constellation_aquarius, 1, 20, 2, 18),
        PISCES(R.string.constellation_pisces, 2, 19, 3, 20);

        private final int mNameResId;
        private final int mStartMonth;
        private final int mStartDay;
        private final int mEndMonth;
        private final int mEndDay;

        Constellation(int nameResId, int startMonth, int startDay, int endMonth, int endDay) {
            mNameResId = nameResId;
            mStartMonth = startMonth;
            mStartDay = startDay;
            mEndMonth = endMonth;
            mEndDay = endDay;
        }

        /**
         * Matches a sign when the date falls in its start month on or after the start day, or in
         * its end month on or before the end day, and returns the first match. For example, 4/19
         * fails ARIES's start test but passes its end test, and 1/10 passes CAPRICORNUS's end
         * test; a month outside 1 to 12 gives -1.
         */
        public static int valueOf(int month, int day) {
            for (Constellation constellation : Constellation.values()) {
                if (month == constellation.mStartMonth && day >= constellation.mStartDay ||
                        month == constellation.mEndMonth && day <= constellation.mEndDay) {
                    return constellation.mNameResId;
                }
            }
            return -1;
        }
    }

    /**
     * @param context Activity, Fragmentなど。getStringが必要
     * @param date 対象の日付.ユーザー情報の場合.誕生日
     * @return 星座を表す文字列。星座が取得できなかった場合は空文字列.
     */
    public static String getConstellation(Context context, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.MONTH is zero-based, hence the +1 before the lookup.
        int nowSinceJanuary = cal.get(Calendar.MONTH);
        int nowDateOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        String formatConstellation = "";
        int constellationNameResId = Constellation.valueOf(nowSinceJanuary + 1, nowDateOfMonth);
        // -1 means no sign matched, which leaves the empty string as the result.
        if (constellationNameResId != -1) {
            String constellationName = context.getString(constellationNameResId);
            formatConstellation = constellationName;
        }
        return formatConstellation;
    }
}
