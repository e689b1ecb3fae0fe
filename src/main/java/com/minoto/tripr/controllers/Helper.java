/*
 * Static date and text helpers: parsing and formatting dates in fixed patterns, reading day, month
 * and year through a default Calendar, a relative post-age label, time-zone shifting, blank checks
 * and delayed work on the main thread. Each method builds its own formatter or Calendar, so the
 * only shared state is the month-name table filled once in the static block. The String getters
 * wrap the Integer ones, and getPostTime reuses getHourString and getFriendlyDayFromDate.
 */
package com.minoto.tripr.controllers;

import android.os.Handler;

import com.android.datetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Helper {

    /**
     * Three-letter names indexed from zero, so month number m maps to index m - 1.
     */
    private static String[] shortMonths;

    static {
        Helper.shortMonths = new String[] {
                "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
        };
    }

    /**
     * Takes a one-based month: 3 gives Mar, while 0, 13 or any value outside 1 to 12 gives N/A
     * rather than an index error.
     */
    public static String getMediumMonth(int month) {
        return month >= 1 && month <= 12 ?
                Helper.shortMonths[month - 1] :
                "N/A";
    }

    /**
     * Tries date with time first, then date alone; every parse failure, including a null argument,
     * is swallowed, so null comes back when neither pattern matches.
     */
    public static Date dateFromString(String dateString) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = null;
        try {
            date = df.parse(dateString);
        } catch (Exception e) { }

        if (date == null) {
            df = new SimpleDateFormat("yyyy-MM-dd");

            date = null;
            try {
                date = df.parse(dateString);
            } catch (Exception e) { }
        }

        return date;
    }

    public static String stringFromDate(Date date) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = df.format(date);

        return dateString;
    }

    public static String getHourString(Date date) {
        DateFormat df = new SimpleDateFormat("HH:mm");
        String dateString = df.format(date);

        return dateString;
    }

    public static String getFriendlyDayFromDate(Date date) {
        String dayOfTheWeek = new SimpleDateFormat("EEEE").format(date.getTime());
        return dayOfTheWeek;
    }

    public static Integer getShortDay(Date date) {
        if (date == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * A null date yields the text null, because String.valueOf receives the null Integer as an
     * Object.
     */
    public static String getShortDayString(Date date) {
        return String.valueOf(Helper.getShortDay(date));
    }

    public static Integer getShortMonth(Date date) {
        if (date == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.MONTH counts from zero, so one is added to give 1 for January through 12 for
        // December.
        int zeroIndexMonth = calendar.get(Calendar.MONTH);

        return zeroIndexMonth + 1;
    }

    public static String getShortMonthString(Date date) {
        return String.valueOf(Helper.getShortMonth(date));
    }

    public static String getMediumMonthString(Date date) {
        if (date == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int zeroIndexMonth = calendar.get(Calendar.MONTH);

        return Helper.getMediumMonth(zeroIndexMonth + 1);
    }

    public static Integer getLongYear(Date date) {
        if (date == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.YEAR);
    }

    public static String getLongYearString(Date date) {
        return String.valueOf(Helper.getLongYear(date));
    }

    /**
     * Only day, month and year are set, so the result keeps the current time of day; the picker's
     * month goes unchanged into Calendar.MONTH, which counts January as zero.
     */
    public static Date getDateFromDatePickerDialog(DatePickerDialog datePickerDialog) {
        int day = datePickerDialog.getSelectedDay().getDay();
        int month = datePickerDialog.getSelectedDay().getMonth();
        int year = datePickerDialog.getSelectedDay().getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);

        return calendar.getTime();
    }

    /**
     * True for null, the empty string or whitespace only.
     */
    public static boolean empty(String string) {
        if (string == null) return true;

        return string.trim().equals("");
    }

    public interface DelayCallback {
        void job();
    }
    /**
     * Posts to the main looper, so job runs on the main thread after at least the given delay,
     * whichever thread called.
     */
    public static void delay(long milliseconds, DelayCallback job) {
        new Handler(TriprApplication.getMainLooperStatic()).postDelayed(() -> job.job(), milliseconds);
    }

    public interface SimpleLambda {
        void execute();
    }

    /**
     * Only the first character is upper-cased; an empty string throws because substring(0, 1) is
     * out of range.
     */
    public static String capitalizeString(String string) {
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    public static Date convertUtcToLocalTime(Date utcDate) {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        destFormat.setTimeZone(tz);

        // The instant is written as wall-clock text in the default zone and read back as UTC, so
        // it moves by the zone offset: two hours ahead of UTC, 10:00 UTC returns as 12:00 UTC.
        // Milliseconds are dropped, and a parse failure gives null.
        String result = destFormat.format(utcDate);
        Date date = null;

        try {
            date = sourceFormat.parse(result);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Under six hours the label is relative: 90 seconds gives A minute ago, 3 hours 20 minutes
     * gives 3 hours ago; a time later than now gives In the future.
     */
    public static String getPostTime(Date postDate) {
        Date currentDate = new Date();
        double timeSincePost = (currentDate.getTime() - postDate.getTime()) / 1000.0;

        String postTimeDescription;
        if (timeSincePost < 0) {
            postTimeDescription  = "In the future";
        } else {
            int seconds = (int)timeSincePost;

            final int MINUTE = 60;
            final int HOUR = MINUTE * 60;
            final int DAY = HOUR * 24;

            if (seconds < 5) {
                postTimeDescription = "A moment ago";
            } else if (seconds < MINUTE) {
                postTimeDescription = seconds + " seconds ago";
            } else if (seconds < MINUTE * 2) {
                postTimeDescription = "A minute ago";
            } else if (seconds < HOUR) {
                postTimeDescription = seconds / MINUTE + " minutes ago";
            } else if (seconds < HOUR * 2) {
                postTimeDescription = "An hour ago";
            } else if (seconds < HOUR * 6) {
                postTimeDescription = seconds / HOUR + " hours ago";
            } else {
                Calendar calendar = Calendar.getInstance();
                long now = calendar.getTimeInMillis();

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                long timeToday = calendar.getTimeInMillis();
                double secondsToday = (now - timeToday) / 1000.0;

                // Adding the seconds left until midnight makes the division count calendar days:
                // at 10:00, 50400 remain, so a post 7 hours old gives (25200 + 50400) / 86400 = 0,
                // today, and one 14 hours old gives 100800 / 86400 = 1, yesterday.
                double remainingSeconds = DAY - secondsToday;
                double secondsSincePost = seconds + remainingSeconds;

                int daysSincePost = (int)(secondsSincePost / DAY);

                if (daysSincePost == 0) {
                    postTimeDescription = getHourString(postDate) + " today";
                } else if (daysSincePost == 1) {
                    postTimeDescription = getHourString(postDate) + " yesterday";
                } else if (daysSincePost < 7) {
                    // Two to six days back shows the weekday name; seven or more uses the full
                    // date.
                    postTimeDescription = getHourString(postDate) + " " + getFriendlyDayFromDate(postDate);
                } else {
                    DateFormat df = new SimpleDateFormat("HH:mm dd/MM/yyyy");
                    postTimeDescription = df.format(postDate);
                }
            }
        }

        return postTimeDescription;
    }

    /**
     * Formats and parses with the same UTC formatter, so the result is the current instant with
     * milliseconds cut off, or null if parsing fails.
     */
    public static Date getUTCDate() {
        Date localDate  = new Date();
        SimpleDateFormat outgoingFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        outgoingFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String formattedDate = outgoingFormat.format(localDate);
        Date utcDate = null;

        try {
            utcDate = outgoingFormat.parse(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return utcDate;
    }

}
