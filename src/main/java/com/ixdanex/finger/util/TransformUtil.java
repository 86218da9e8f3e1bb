/*
 * Converts a Date into a Calendar and into year or year-month-day strings, each returning null for
 * a null date.
 */
package com.ixdanex.finger.util;

import android.support.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TransformUtil {

    @Nullable
    public static Calendar calendarValueOf(@Nullable Date date) {
        Calendar result = null;
        if (date != null) {
            // Uses the default time zone, so the fields read below are local calendar values.
            result = Calendar.getInstance();
            result.setTime(date);
        }

        return result;
    }

    @Nullable
    public static String dateToYearString(@Nullable Date date) {
        String result = null;
        Calendar calendar = calendarValueOf(date);
        if (calendar != null) {
            result = calendar.get(Calendar.YEAR) + "";
        }

        return result;
    }

    @Nullable
    public static String dateToOldUserDate(@Nullable Date date) {
        String result = null;
        Calendar calendar = calendarValueOf(date);
        if (calendar != null) {
            // Calendar months start at zero, hence the +1; month and day are zero-padded, so the
            // seventh day of the first month prints as -01-07.
            result = String.format(Locale.getDefault(), "%d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));
        }

        return result;
    }

    @Nullable
    public static String dateToOldUserDate(@Nullable Date date, String defaultValue) {
        String result = dateToOldUserDate(date);

        return result != null ? result : defaultValue;
    }
}
