/*
 * Formats a Date with a pattern by delegating to DateUtil.
 */
package kd.ebg.receipt.common.core.utils;

import java.util.Date;

/**
 * 与 DateUtil.formatDate 相同。
 */
public class DateTimeUtils {

    public static String format(Date date, String pattern) {
        return DateUtil.formatDate(date, pattern);
    }
}
