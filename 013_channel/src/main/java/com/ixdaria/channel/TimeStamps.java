/*
 * Builds compact, zero-padded strings with no separators for the current local time and date,
 * using a new Calendar instance on each call.
 */
package com.ixdaria.channel;

import java.util.Calendar;

/**
 * Support class for DateTime processing.
 */
public class TimeStamps {
    /**
     * Provides formatted representation of the current time.
     * @return the current time formatted to string
     */
    public static String formatTime() {
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String hourString;
        // Each field below ten gets a leading zero, so 9:05:07 becomes "090507" and the result has
        // two digits per field.
        if (hour < 10) {
        	hourString = "0" + String.valueOf(hour);
        } else {
        	hourString = String.valueOf(hour);
        }

        int minute = calendar.get(Calendar.MINUTE);
        String minuteString;
        if (minute < 10) {
        	minuteString = "0" + String.valueOf(minute);
        } else {
        	minuteString = String.valueOf(minute);
        }

        int second = calendar.get(Calendar.SECOND);
        String secondString;
        if (second < 10) {
        	secondString = "0" + String.valueOf(second);
        } else {
        	secondString = String.valueOf(second);
        }

        return hourString + minuteString + secondString;
    }

    /**
     * Provides formatted representation of the current date.
     * @return the current date formatted to string
     */
    public static String formatDate() {
        Calendar calendar = Calendar.getInstance();

        // The year is used as is, with no padding.
        String yearString = String.valueOf(calendar.get(Calendar.YEAR));

        // Calendar.MONTH counts from zero, so a value of 2 becomes month 3 and then "03"; the day
        // is padded the same way, so the year is followed by exactly four digits.
        int month = calendar.get(Calendar.MONTH) + 1;
        String monthString;
        if (month < 10) {
        	monthString = "0" + String.valueOf(month);
        } else {
        	monthString = String.valueOf(month);
        }

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String dayString;
        if (day < 10) {
        	dayString = "0" + String.valueOf(day);
        } else {
        	dayString = String.valueOf(day);
        }

        return yearString + monthString + dayString;
    }
}
