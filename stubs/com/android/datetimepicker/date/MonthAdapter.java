// Stand-in for com.android.datetimepicker.date.MonthAdapter (the AOSP date picker library is not served).
package com.android.datetimepicker.date;

/**
 * Only the day value type of the library's month adapter is used by the app.
 */
public class MonthAdapter {

    private MonthAdapter() {
    }

    /**
     * A calendar day; the month is zero-based, as in java.util.Calendar.
     */
    public static class CalendarDay {

        private final int year;
        private final int month;
        private final int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }
    }
}
