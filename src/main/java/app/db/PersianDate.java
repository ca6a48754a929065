/*
 * Turns a Gregorian date into a Julian Day Number and counts the days from the Persian epoch. It
 * finds the start of the year with an 8-in-33 leap rule and splits what is left into month and
 * day. The three fields stay 0 until the first set, so toString() then gives "0-00-00".
 */
package app.db;

/**
 * The Persian (Solar Hijri) date of a Gregorian day, as text for display. One instance can be set
 * again and again; toString() gives the date last set, e.g. "1403-01-01" for 2024-03-20.
 */
public class PersianDate {

    // Julian Day Number of 1 Farvardin of year 1.
    private static final int EPOCH_JULIAN_DAY = 1948320;

    private int year;
    private int month;
    private int day;

    /**
     * Takes a Gregorian date with a 1-based month, e.g. (2024, 3, 20), and keeps its Persian date.
     */
    public void setGregorianDate(int gregorianYear, int gregorianMonth, int gregorianDay) {
        // Julian Day Number, counting months from March so that the leap day ends the year.
        int a = (14 - gregorianMonth) / 12;
        int y = gregorianYear + 4800 - a;
        int m = gregorianMonth + 12 * a - 3;
        int julianDay = gregorianDay + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
        // 2024-03-20 gives Julian day 2460390, which is 512070 days from the epoch.
        int days = julianDay - EPOCH_JULIAN_DAY;
        // Nowruz falls in March of (Persian year + 621), so before it the year is one less.
        year = gregorianYear - 621;
        // yearStart(1403) is 512070, so 2024-03-20 stays in 1403; 2024-03-19, at 512069, falls
        // back to 1402.
        if (days < yearStart(year)) {
            year--;
        }
        // Zero-based: 2024-03-19 gives 512069 - 511705 = 364 in year 1402.
        int dayOfYear = days - yearStart(year);
        // Farvardin to Shahrivar have 31 days (186 in all); Mehr to Esfand have 30, Esfand 29 in
        // a common year.
        if (dayOfYear < 186) {
            month = dayOfYear / 31 + 1;
            day = dayOfYear % 31 + 1;
        } else {
            // For day 364: (364 - 186) / 30 + 7 = 12 and 178 % 30 + 1 = 29, so 1402-12-29.
            month = (dayOfYear - 186) / 30 + 7;
            day = (dayOfYear - 186) % 30 + 1;
        }
    }

    // Days from 1 Farvardin 1 to 1 Farvardin of the year: 8 leap years in every 33.
    private static int yearStart(int persianYear) {
        // For 1403: 365 * 1402 + (11224 + 21) / 33 = 511730 + 340 = 512070. The second term grows
        // by one eight times in every 33 years, which adds the leap days.
        return 365 * (persianYear - 1) + (8 * persianYear + 21) / 33;
    }

    /**
     * The date as "yyyy-MM-dd" with ASCII digits, e.g. "1402-12-29".
     */
    @Override
    public String toString() {
        // Month and day get a leading zero below 10; the year is not padded.
        return year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
    }
}
