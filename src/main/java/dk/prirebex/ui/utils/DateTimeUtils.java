/*
 * Converts dates between text patterns and formats the current date and time as text, with each
 * call building its own SimpleDateFormat.
 */
package dk.prirebex.ui.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    public static final String PATTERN_INPUT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String PATTERN_DATE_FORMAT = "dd/MM-yyyy";
    public static final String PATTERN_TIME_FORMAT = "HH:mm";

    /**
     * Returns "" for null input and null when the text does not parse as year-month-day; otherwise
     * it reformats the date as day/month-year.
     */
    public static String formatDate(final String textdate) {
        if (textdate == null) {
            return "";
        }

        Date date = null;
        try {
            date = new SimpleDateFormat(PATTERN_INPUT_DATE_FORMAT, Locale.ENGLISH).parse(textdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date != null ? new SimpleDateFormat(PATTERN_DATE_FORMAT).format(date) : null;
    }

    /**
     * Both current-value methods use the device's default locale and time zone.
     */
    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATE_FORMAT);
        return sdf.format(new Date());
    }

    public static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_TIME_FORMAT);
        return sdf.format(new Date());
    }
}
