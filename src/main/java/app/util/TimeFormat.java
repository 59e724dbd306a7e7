/*
 * Formats epoch milliseconds as a date and time text. One overload uses Java's medium style for
 * the default locale; the other joins the device's Android date and time formats with a space.
 */
package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/**
 * Date and time of a break-in, in the user's locale.
 */
public class TimeFormat {
    public static String formatTime(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(time));
    }

    public static String formatTime(Context context, long time) {
        return android.text.format.DateFormat.getDateFormat(context).format(new Date(time)) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(new Date(time));
    }
}
