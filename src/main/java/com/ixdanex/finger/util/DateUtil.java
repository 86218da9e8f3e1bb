/*
 * Pulls year, month and day from the start of a free-form date string with one regex and range
 * checks, and returns a value that prints back as zero-padded yyyy-MM-dd.
 */
package com.ixdanex.finger.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {
    /**
     * 年月日，可带分隔符，如 19990815、1999-08-15、1999/8/15，后面可以跟时间
     */
    private static final Pattern DATE_PATTERN = Pattern
            .compile("^\\s*(\\d{4})[-/.年]?(\\d{1,2})[-/.月]?(\\d{1,2})");

    public static class YearMonthDay {
        public final int year;
        public final int month;
        public final int day;

        public YearMonthDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * 数据库中生日的格式 yyyy-MM-dd
         */
        @Override
        public String toString() {
            // Locale.US keeps the digits ASCII; %04d pads year 999 to 0999.
            return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
        }
    }

    /**
     * 无法解析或日期不存在时返回null
     */
    public static YearMonthDay parser(String date) {
        if (date == null) {
            return null;
        }
        Matcher m = DATE_PATTERN.matcher(date);
        if (!m.find()) {
            return null;
        }
        // The ^ anchor lets leading blanks through but nothing else before the year; \d{1,2} is
        // greedy, so 19990815 splits into 1999, 08 and 15, and any text after the day is ignored.
        int year = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2));
        int day = Integer.parseInt(m.group(3));
        // Month must be 1-12 and day 1-31, e.g. 1999-13-01 returns null.
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            return null;
        }
        return new YearMonthDay(year, month, day);
    }
}
