/*
 * Formats dates with the French locale. Each method builds its own SimpleDateFormat, which is not
 * thread-safe, so nothing is shared between calls. The one- and two-pattern methods that take a
 * millisecond or Date value render them in the Europe/Paris zone whatever the device's zone.
 */
package fr.galsavio.fr.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    public static String formatForDisplayFromTimeInMillis(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));

        return formatter.format(new Date(time));
    }

    public static String formatForDisplayFromDate(Date time) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));

        return formatter.format(time);
    }

    public static String format(String pattern, long time) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.FRANCE);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));

        return formatter.format(new Date(time));
    }

    public static String format(String pattern, Date time) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.FRANCE);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));

        return formatter.format(time);
    }

    /**
     * Parses with the input pattern and reformats with the output pattern, both in the device's
     * default zone, so the wall-clock fields carry over unchanged. A string that does not match
     * the input pattern logs the exception and yields "".
     */
    public static String format(String inputPattern, String outputPattern, String date) {
        SimpleDateFormat formatterInput = new SimpleDateFormat(inputPattern, Locale.FRANCE);
        Date inputDate;

        try {
            inputDate = formatterInput.parse(date);
            SimpleDateFormat formatterOutput = new SimpleDateFormat(outputPattern, Locale.FRANCE);

            return formatterOutput.format(inputDate);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
}
