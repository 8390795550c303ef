/*
 * Formats dates and durations: a strict ISO-8601 UTC text form in both directions, clock-style and
 * rounded human lengths, and relative "ago" texts. The human texts come from the string and plural
 * resources of the given Context. The relative date is measured against the main-thread
 * scheduler's clock. Each ISO call builds a fresh SimpleDateFormat, so no instance is shared
 * between threads.
 */
package com.telmezo.data.util;

import android.content.Context;
import android.content.res.Resources;

import com.telmezo.data.R;
import com.telmezo.data.rx.RxSchedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class FormatUtil {

    private static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private FormatUtil() {}

    /**
     * Fixed-width ISO-8601 UTC, e.g. "2019-06-17T10:00:00Z" (so dates compare as text).
     */
    public static String formatISODateTimeUTC(Date date) {
        return date == null ? null : _isoFormat().format(date);
    }

    /**
     * Null on null or malformed input.
     */
    public static Date parseISODateTimeUTC(String value) {
        if (value == null) {
            return null;
        }
        try {
            return _isoFormat().parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatMinutesMillis(long millis) {
        // Negative input counts as 0. For example, 3 725 000 ms is 3725 s, which gives "1:02:05",
        // and 65 000 ms gives "01:05".
        long seconds = Math.max(0, millis) / SECOND;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * How long ago the date was: "Just now", "5 minutes ago", "Yesterday", "3 months ago"...
     * Empty for a null date.
     */
    public static CharSequence formatHumanLongDate(Context context, Date date) {
        if (date == null) {
            return "";
        }
        Resources res = context.getResources();
        long diff = RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS) - date.getTime();
        // Whole days, truncated, so 47 hours counts as 1 day and reads as yesterday.
        long days = diff / DAY;

        if (diff < MINUTE) {
            return res.getString(R.string.dateformatter_ago_seconds);
        } else if (diff < HOUR) {
            return _quantity(res, R.plurals.dateformatter_ago_minutes, diff / MINUTE);
        } else if (diff < DAY) {
            return _quantity(res, R.plurals.dateformatter_ago_hours, diff / HOUR);
        } else if (days == 1) {
            return res.getString(R.string.dateformatter_yesterday);
        } else if (days < 30) {
            return _quantity(res, R.plurals.dateformatter_ago_days, days);
        } else if (days < 365) {
            // A month is taken as 30 days and a year as 365, so 75 days gives 2 months and 400
            // days gives 1 year.
            return _quantity(res, R.plurals.dateformatter_ago_months, days / 30);
        }
        return _quantity(res, R.plurals.dateformatter_ago_years, days / 365);
    }

    /**
     * A duration rounded to minutes ("1 h 5 min", "42 min"), or seconds under a minute.
     */
    public static CharSequence formatRoundedHumanLength(Context context, long millis) {
        Resources res = context.getResources();
        if (millis < MINUTE) {
            return res.getString(R.string.lengthformatter_seconds, Math.max(0, millis) / SECOND);
        }
        // Rounds half up to whole minutes: (89 500 + 30 000) / 60 000 gives 1 minute, while 90 000
        // ms gives 2.
        long minutes = (millis + MINUTE / 2) / MINUTE;
        // The minute text is left out on a whole hour, so 3 600 000 ms gives only the hours text,
        // and 3 900 000 ms (65 min) gives the 1-hour text, a space, then 5 min.
        String text = minutes % 60 > 0 ? res.getString(R.string.lengthformatter_minutes, minutes % 60) : "";
        if (minutes >= 60) {
            text = res.getString(R.string.lengthformatter_hours, minutes / 60) + (text.isEmpty() ? "" : " " + text);
        }
        return text;
    }

    private static String _quantity(Resources res, int pluralsId, long count) {
        // The count both picks the plural form and fills the format argument; it is narrowed to
        // int.
        return res.getQuantityString(pluralsId, (int) count, (int) count);
    }

    private static SimpleDateFormat _isoFormat() {
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over. The quoted Z means input must end in a literal Z, not an offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}
