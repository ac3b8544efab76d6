/*
 * Static helpers that convert between server date strings, Date, Calendar and epoch millis.
 * parseDate is the common parser: formatDate and parseTimeMillis both go through it. Most methods
 * catch their own exceptions and return a fallback value instead of throwing.
 */
package com.fenritec.user.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Returns the input unchanged when it is null or empty, or when parsing fails, since a null
     * Date makes format throw and the catch keeps the original string.
     */
    public static String formatDate(String dateString, String dateFormat) {
        if (TextUtils.isEmpty(dateString)) {
            return dateString;
        }
        if (TextUtils.isEmpty(dateFormat)) {
            dateFormat = "dd MMM, yyyy";
        }
        try {
            Date date = parseDate(dateString);
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
            dateString =  sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateString;
    }

    public static Date parseDate(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        Date date = null;
        try {
            // Keeps only the first 19 characters, dropping any zone or fraction, then turns 'T'
            // into a space and every '-' into '/'. Input shorter than 19 characters throws, which
            // is caught, so the method returns null.
            String newTime = new StringBuilder().append(dateTime)
                .substring(0, 19)
                .replace("T", " ")
                .replaceAll("-", "/");
            SimpleDateFormat parser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            date = parser.parse(newTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getCurrentTimestamp() {
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        return iso8601Format.format(Calendar.getInstance().getTime());
    }

    public static long getCurrentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static String toIsoString(Calendar date) {
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        return iso8601Format.format(date.getTime());
    }

    public static long daysBetween(Calendar startDate, Calendar endDate) {
        long daysBetween = 0;
        try {

            long startMillis = startDate.getTimeInMillis();
            long endMillis = endDate.getTimeInMillis();
            // Integer division truncates toward zero, so 36 hours gives 1 and a negative span
            // gives a negative count; a null Calendar throws, which is caught, so the result is 0.
            daysBetween = (endMillis - startMillis) / (24 * 60 * 60 * 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return daysBetween;
    }

    public static String toServerDate(Calendar selectedCalendar) {
        if(selectedCalendar == null) {
            return "";
        }
        int year = selectedCalendar.get(Calendar.YEAR);
        int month = selectedCalendar.get(Calendar.MONTH);
        int day = selectedCalendar.get(Calendar.DATE);

        // Calendar.MONTH is zero-based, so index 2 becomes "03", and day 5 becomes "05".
        String selectedMonth = ((month + 1) < 10) ? "0" + (month + 1) : "" + (month + 1);
        String selectedDate = (day < 10) ? "0" + day : "" + day;

        return year + "-" + selectedMonth + "-" + selectedDate + "T00:00:00";
    }

    public static long parseTimeMillis(String dateTime) {
        try {
            Date date = parseDate(dateTime);
            // A failed parse leaves date null, so getTime throws and the method returns -1.
            return date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
