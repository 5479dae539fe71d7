/*
 * Formats the current moment as year-month-day and 24-hour hour:minute, in the default locale and
 * time zone, with a new formatter on each call.
 */
package com.evrovex.screensync.demo.doodle.util.patch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间文本
 */
public class DateUtil {

    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
    }
}
