// Stand-in for the Persian calendar of the persian date picker library
// (ir.smartlab.persiandatepicker), which no registry serves. Only the members the app and the
// picker stand-in call.
package persiancalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A Gregorian calendar in the default zone, starting at now, that can be set to a Persian date.
 * It keeps the Persian date last given to setDate, which getDateText and the picker read.
 */
public class ConfigHolder extends GregorianCalendar {

    // 1 Farvardin of year 1 in days from 1970-01-01.
    private static final long EPOCH_DAY = -492268;

    private int persianYear;
    private int persianMonth;
    private int persianDay;

    /**
     * Takes a Persian date with a 1-based month. The Gregorian fields become the same local day;
     * the time of day stays as it was.
     */
    public void setDate(int year, int month, int day) {
        persianYear = year;
        persianMonth = month;
        persianDay = day;
        // The first six months have 31 days, the rest 30.
        long days = yearStart(year) + (month <= 7 ? 31 * (month - 1) : 30 * (month - 1) + 6) + day - 1;
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis((EPOCH_DAY + days) * 86400000L);
        set(utc.get(YEAR), utc.get(MONTH), utc.get(DAY_OF_MONTH));
    }

    // Days from 1 Farvardin 1 to 1 Farvardin of the year: 8 leap years in every 33.
    private static long yearStart(int year) {
        return 365L * (year - 1) + (8 * year + 21) / 33;
    }

    /** True when Esfand of the Persian year has 30 days. */
    public static boolean isPersianLeapYear(int year) {
        return yearStart(year + 1) - yearStart(year) == 366;
    }

    public int getPersianYear() {
        return persianYear;
    }

    public int getPersianMonth() {
        return persianMonth;
    }

    public int getPersianDay() {
        return persianDay;
    }

    /** The Persian date as "yyyy/MM/dd" with ASCII digits, e.g. "1403/01/01". */
    public String getDateText() {
        return persianYear + "/" + (persianMonth < 10 ? "0" : "") + persianMonth + "/"
                + (persianDay < 10 ? "0" : "") + persianDay;
    }
}
