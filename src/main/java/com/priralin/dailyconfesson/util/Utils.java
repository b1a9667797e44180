/*
 * Formats today's date as "dd-MMM-yyyy" text with English month abbreviations and counts whole
 * days between two such strings. Both methods read the same DATE_FORMAT field, so output from
 * getCurrentDate always parses in getDaysDiff.
 */
package com.priralin.dailyconfesson.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {


    public static String DATE_FORMAT = "dd-MMM-yyyy";

    public static String getCurrentDate() {
        Date currentTime = Calendar.getInstance().getTime();
        // English month names, as getDaysDiff parses them.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        String date = sdf.format(currentTime);
        System.out.println("Current time => " + date);

        return date;
    }

    public static long getDaysDiff(String start_date, String end_date){

        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        Date startDate = null;
        Date endDate = null;
        try {

            startDate = format.parse(start_date);
            endDate = format.parse(end_date);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // If either string fails to parse, diff stays 0 and 0 is returned, the same as for equal
        // dates.
        long diff = 0;
        if (startDate != null && endDate != null) {
            diff = endDate.getTime() - startDate.getTime();
        }

        // Integer division truncates toward zero: 36 hours gives 1, and an end before the start
        // gives a negative count.
        long diffDays = diff / (24 * 60 * 60 * 1000);

        return diffDays;

    }
}
