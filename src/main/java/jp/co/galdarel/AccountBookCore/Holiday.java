/*
 * Decides whether a date is a Japanese public holiday or a substitute day, and gives its name.
 * queryHoliday splits the date into year, month and day in the default time zone. It then tries
 * the table of fixed and rule-based holidays, the substitute-holiday rule and the in-between rule,
 * in that order, and returns the first name found. The two later rules call back into the same
 * table for neighbouring days, so moving one holiday also moves the substitute and in-between days
 * around it.
 */
package jp.co.galdarel.AccountBookCore;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日本の祝日・休日の判定。祝日法施行 (1948年7月20日) 以降の改正を反映する。
 * 春分の日・秋分の日は近似式で求める (1948〜2150年)。
 */
public class Holiday {
    private Holiday() {
    }

    /**
     * @return 祝日・休日ならその名前、それ以外は null
     */
    public static String queryHoliday(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);

        String name = nationalHoliday(y, m, d);
        if (name != null) {
            return name;
        }
        if (isSubstitute(y, m, d)) {
            return "振替休日";
        }
        if (isSandwiched(y, m, d)) {
            return "国民の休日";
        }
        return null;
    }

    /** 「国民の祝日」(振替休日・国民の休日を除く) */
    private static String nationalHoliday(int y, int m, int d) {
        // Nothing before 20 July 1948 counts, which also keeps the substitute and in-between
        // checks from finding earlier holidays.
        if (y < 1948 || (y == 1948 && (m < 7 || (m == 7 && d < 20)))) {
            return null;
        }
        Calendar cal = new GregorianCalendar(y, m - 1, d);
        boolean monday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
        // Days 1 to 7 give 1, 8 to 14 give 2 and 15 to 21 give 3; combined with monday this picks
        // rules such as the second Monday, so 8 Jan 2024 gives nth 2.
        int nth = (d - 1) / 7 + 1; // 月内で何回目のその曜日か

        switch (m) {
        case 1:
            if (d == 1) return "元日";
            if (y >= 2000 ? (monday && nth == 2) : d == 15) return "成人の日";
            break;
        case 2:
            if (d == 11 && y >= 1967) return "建国記念の日";
            if (d == 23 && y >= 2020) return "天皇誕生日";
            if (d == 24 && y == 1989) return "昭和天皇の大喪の礼";
            break;
        case 3:
            if (d == springEquinox(y)) return "春分の日";
            break;
        case 4:
            if (d == 29) return y >= 2007 ? "昭和の日" : (y >= 1989 ? "みどりの日" : "天皇誕生日");
            if (d == 10 && y == 1959) return "皇太子明仁親王の結婚の儀";
            break;
        case 5:
            if (d == 1 && y == 2019) return "天皇の即位の日";
            if (d == 3) return "憲法記念日";
            if (d == 4 && y >= 2007) return "みどりの日";
            if (d == 5) return "こどもの日";
            break;
        case 6:
            if (d == 9 && y == 1993) return "皇太子徳仁親王の結婚の儀";
            break;
        case 7:
            // 2020・2021年は東京オリンピックに伴う特例
            if (y == 2020) {
                if (d == 23) return "海の日";
                if (d == 24) return "スポーツの日";
            } else if (y == 2021) {
                if (d == 22) return "海の日";
                if (d == 23) return "スポーツの日";
            } else if (y >= 2003) {
                if (monday && nth == 3) return "海の日";
            } else if (y >= 1996 && d == 20) {
                return "海の日";
            }
            break;
        case 8:
            if (y == 2020) {
                if (d == 10) return "山の日";
            } else if (y == 2021) {
                if (d == 8) return "山の日";
            } else if (y >= 2016 && d == 11) {
                return "山の日";
            }
            break;
        case 9:
            if (y >= 2003 ? (monday && nth == 3) : (y >= 1966 && d == 15)) return "敬老の日";
            if (d == autumnEquinox(y)) return "秋分の日";
            break;
        case 10:
            if (d == 22 && y == 2019) return "即位礼正殿の儀";
            if (y >= 2000) {
                // 2020 and 2021 are excluded here because their sports day is set in case 7
                // instead.
                if (monday && nth == 2 && y != 2020 && y != 2021) {
                    return y >= 2020 ? "スポーツの日" : "体育の日";
                }
            } else if (y >= 1966 && d == 10) {
                return "体育の日";
            }
            break;
        case 11:
            if (d == 3) return "文化の日";
            if (d == 23) return "勤労感謝の日";
            if (d == 12 && y == 1990) return "即位礼正殿の儀";
            break;
        case 12:
            if (d == 23 && y >= 1989 && y <= 2018) return "天皇誕生日";
            break;
        }
        return null;
    }

    /**
     * 振替休日 (1973年4月12日施行)。
     * 2006年までは日曜の祝日の翌日、2007年からは日曜の祝日以降で最初の祝日でない日。
     */
    private static boolean isSubstitute(int y, int m, int d) {
        Calendar cal = new GregorianCalendar(y, m - 1, d);
        // Dates before 13 April 1973 return false; the day itself is never a holiday here, because
        // queryHoliday checks the holiday table first.
        if (cal.before(new GregorianCalendar(1973, Calendar.APRIL, 13))) {
            return false;
        }
        cal.add(Calendar.DATE, -1);
        if (y < 2007) {
            return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && nationalHoliday(cal) != null;
        }
        // From 2007 the walk goes back over consecutive holidays: for 6 May 2008, 5 May is a
        // Monday holiday and 4 May a Sunday holiday, so 6 May is a substitute day.
        while (nationalHoliday(cal) != null) {
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                return true;
            }
            cal.add(Calendar.DATE, -1);
        }
        return false;
    }

    /** 国民の休日 (1985年12月27日施行): 前日と翌日が祝日である日曜以外の日 */
    private static boolean isSandwiched(int y, int m, int d) {
        Calendar cal = new GregorianCalendar(y, m - 1, d);
        if (cal.before(new GregorianCalendar(1985, Calendar.DECEMBER, 27))
                || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            return false;
        }
        cal.add(Calendar.DATE, -1);
        // For 22 Sep 2009, the day before is 敬老の日 (21 Sep, the third Monday) and the day after is
        // 秋分の日 (23 Sep), so the day qualifies.
        if (nationalHoliday(cal) == null) {
            return false;
        }
        cal.add(Calendar.DATE, 2);
        return nationalHoliday(cal) != null;
    }

    private static String nationalHoliday(Calendar cal) {
        return nationalHoliday(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    /** 春分日 (3月の日)。範囲外は -1 */
    private static int springEquinox(int y) {
        // A fractional day, plus 0.242194 per year, less one day per leap-year step counted by
        // integer division, then truncated: 2024 gives 20.8431 + 10.6565 - 11 = 20.50, so 20
        // March.
        if (y <= 1979) return (int) (20.8357 + 0.242194 * (y - 1980) - (y - 1983) / 4);
        if (y <= 2099) return (int) (20.8431 + 0.242194 * (y - 1980) - (y - 1980) / 4);
        if (y <= 2150) return (int) (21.8510 + 0.242194 * (y - 1980) - (y - 1980) / 4);
        // Any year after 2150 gets -1, which matches no day, so no equinox holiday is returned.
        return -1;
    }

    /** 秋分日 (9月の日)。範囲外は -1 */
    private static int autumnEquinox(int y) {
        if (y <= 1979) return (int) (23.2588 + 0.242194 * (y - 1980) - (y - 1983) / 4);
        if (y <= 2099) return (int) (23.2488 + 0.242194 * (y - 1980) - (y - 1980) / 4);
        // Same scheme: 2024 gives 23.2488 + 10.6565 - 11 = 22.91, so 22 September.
        if (y <= 2150) return (int) (24.2488 + 0.242194 * (y - 1980) - (y - 1980) / 4);
        return -1;
    }
}
