package kd.ebg.receipt.formplugin.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

/**
 * Turns the date values of list filters into "yyyy-MM-dd HH:mm:ss" text.
 */
public class CosmicDateUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * The filter value (a date, or its text) as "yyyy-MM-dd HH:mm:ss"; empty when there is none.
     */
    public static String timeTranslate(Object filterValue) {
        Date date = toDate(filterValue);
        return date == null ? "" : DateUtil.formatDate(date, DATE_TIME_PATTERN);
    }

    /**
     * The same, one day earlier. A date range filter ends before the start of the day after the
     * last day chosen, so this gives the last day chosen.
     */
    public static String timeTranslateBeforeDay(Object filterValue) {
        Date date = toDate(filterValue);
        // For example, a range ending at the start of day N+1 prints as day N, 00:00:00.
        return date == null ? "" : DateUtil.formatDate(DateUtil.getLastDay(date, 1), DATE_TIME_PATTERN);
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof LocalDate) {
            return LocalDateUtil.localDate2Date((LocalDate) value);
        }
        if (value instanceof LocalDateTime) {
            return LocalDateUtil.localDateTime2Date((LocalDateTime) value);
        }
        // Checked after the typed cases, so a Date is never turned into text. Blank or
        // whitespace-only text counts as no value.
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        String text = String.valueOf(value).trim();
        // Up to 10 characters is read as a bare "yyyy-MM-dd" date. Longer text is cut to the 19
        // characters of the pattern, so trailing milliseconds or zone text are dropped.
        if (text.length() <= 10) {
            return DateUtil.string2Date(text, "yyyy-MM-dd");
        }
        return DateUtil.string2Date(text.substring(0, Math.min(text.length(), DATE_TIME_PATTERN.length())), DATE_TIME_PATTERN);
    }
}
