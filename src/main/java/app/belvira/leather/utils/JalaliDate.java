/*
 * Converts a Gregorian date to Jalali year, month and day once, in the constructor, by counting
 * days and splitting them into 33-year cycles, 4-year groups, years and months. format() only
 * reads the results.
 */
package app.belvira.leather.utils;

/**
 * A Gregorian date converted to the Jalali (Solar Hijri) calendar. The conversion happens in the
 * constructor; format() gives "yyyy/MM/dd" with ASCII digits, e.g. 2024-03-20 gives "1403/01/01".
 */
public class JalaliDate {

    /**
     * Days in the Gregorian months before each month of a common year, indexed by month - 1; a
     * month outside 1 to 12 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private final int gregorianYear;
    private final int gregorianMonth;
    private final int gregorianDay;
    private int year;
    private int month;
    private int day;

    /**
     * @param gYear  Gregorian year
     * @param gMonth Gregorian month, 1 to 12
     * @param gDay   Gregorian day of the month
     */
    public JalaliDate(int gYear, int gMonth, int gDay) {
        gregorianYear = gYear;
        gregorianMonth = gMonth;
        gregorianDay = gDay;
        toJalali();
    }

    /**
     * Converts the Gregorian date given to the constructor. The constructor already calls it.
     */
    public void toJalali() {
        // Days since a fixed epoch, counted so that 33-year Jalali cycles start on it.
        int leapYearBase = gregorianMonth > 2 ? gregorianYear + 1 : gregorianYear;
        // From March on, the year's own 29 February has passed, so leap days are counted through
        // the following year.
        long days = 355666L + 365L * gregorianYear
                + (leapYearBase + 3) / 4 - (leapYearBase + 99) / 100 + (leapYearBase + 399) / 400
                + gregorianDay + DAYS_BEFORE_MONTH[gregorianMonth - 1];
        // 12053 days are 33 years of 365 days plus 8 leap days; 1461 are four years with one. For
        // 2024-03-20, days is 1094997: 90 cycles give 1375, and the remainder 10227 is exactly 7
        // groups, giving 1403 with day 0.
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        year = (int) jy;
        // The first six months have 31 days (186 in all) and the later ones 30; day 0 becomes
        // month 1, day 1.
        if (days < 186) {
            month = 1 + (int) (days / 31);
            day = 1 + (int) (days % 31);
        } else {
            month = 7 + (int) ((days - 186) / 30);
            day = 1 + (int) ((days - 186) % 30);
        }
    }

    /** The Jalali date as "yyyy/MM/dd", zero-padded, with ASCII digits whatever the locale. */
    public String format() {
        return pad(year, 4) + "/" + pad(month, 2) + "/" + pad(day, 2);
    }

    private static String pad(int value, int width) {
        StringBuilder text = new StringBuilder(Integer.toString(value));
        while (text.length() < width) {
            text.insert(0, '0');
        }
        return text.toString();
    }
}
