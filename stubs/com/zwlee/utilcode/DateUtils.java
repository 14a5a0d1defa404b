// Stand-in for the com.zwlee utilcode DateUtils: formats dates and shortens the server's
// "yyyy-MM-dd HH:mm:ss" times for display.
package com.zwlee.utilcode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    private DateUtils() {
    }

    public static String dateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** "MM-dd HH:mm" within the current year, else "yyyy-MM-dd"; "" for null, the input itself when unparsable. */
    public static String formatStringDateToString(String time) {
        if (time == null) return "";
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time.trim());
        } catch (ParseException e) {
            return time;
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean thisYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        return dateToString(date, thisYear ? "MM-dd HH:mm" : "yyyy-MM-dd");
    }
}
