/*
 * Parses dates by pattern and shifts dates by calendar fields.
 */
package com.quadenor.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date stringToDate(String date, String pattern) {
        try {
            // Parsing is lenient by default, so 2020-02-30 with yyyy-MM-dd rolls over to March 1.
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date: " + date, e);
        }
    }

    public static Date addToDate(Date date, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // add clamps the day: adding 1 to MONTH on January 31 gives February 28, or 29 in a leap
        // year.
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }
}
