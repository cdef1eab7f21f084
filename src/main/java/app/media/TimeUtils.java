/*
 * Formatting helpers for durations and timestamps, plus a check for whether the app runs under
 * scoped storage.
 */
package app.media;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils
{
    /**
     * Truncates to whole seconds. Example: 65000 gives "01:05", and 3723000 gives " 1:02:03",
     * because the hour field is padded with a space to two characters.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        minutes %= 60L;
        seconds %= 60L;
        if (hours != 0L) {
            return String.format("%2d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }
    
    /**
     * Evaluates to "00:00".
     */
    public static String emptyDuration = formatDuration(0L);
    
    /**
     * Picks the detail level by comparing with now in the local time zone. A different year shows
     * the date with the year, another day in this year shows the date, and today shows only the
     * time.
     */
    public static String formatRelativeDate(Context context, long timeStamp) 
    {
        Time then = new Time();
        then.set(timeStamp);
        Time now = new Time();
        now.setToNow();
        
        int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL;
        if (then.year != now.year)
        {
            flags = flags | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        }
        else if (then.yearDay != now.yearDay)
        {
            flags = flags | DateUtils.FORMAT_SHOW_DATE;
        }
        else
        {
            flags = flags | DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, timeStamp, flags);
    }

    public static String formatDateTime(long timeStamp) 
    {
        Date date = new Date(timeStamp);
        // Uses the default locale and time zone, with a 24-hour clock and seconds.
        Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }


    /**
     * True on Q and later, unless the app is running with legacy external storage.
     */
    public static boolean isScopedStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
            return true;
        } else {
            return false;
        }
    }
}
