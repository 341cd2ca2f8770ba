/*
 * Converts between LocalDate, LocalDateTime and Date, and formats and parses dates as text. Every
 * Date conversion uses ZoneId.systemDefault(), so one instant can fall on different days on JVMs
 * with different default zones. getFirstTimeByDate and getLastTimeByDate chain date2LocalDate with
 * localDate2Date or localDateTime2Date to clamp a Date to its day. getMonthsBetweenDate answers
 * null input with an empty list, not null.
 */
package kd.ebg.receipt.common.framework.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * java.time 日期工具。不带格式的 formatDate/parserDate 使用 yyyyMMdd，
 * 与回单备份目录（BASIC_ISO_DATE）和 "账号-日期" 形式的键保持一致。
 * 传入 null 时返回 null。Date 与 LocalDate 之间按系统默认时区转换。
 */
public class LocalDateUtil {

    public static final String DEFAULT_DATE_PATTERN = "yyyyMMdd";

    /**
     * Built once and shared, which is fine because a DateTimeFormatter is immutable and
     * thread-safe.
     */
    private static final DateTimeFormatter DEFAULT_FORMATTER = DateTimeFormatter.ofPattern(DEFAULT_DATE_PATTERN);

    private static final DateTimeFormatter MONTH_FORMATTER = DateTimeFormatter.ofPattern("yyyyMM");

    public static String formatDate(LocalDate date) {
        if (date == null) {
            return null;
        }
        return date.format(DEFAULT_FORMATTER);
    }

    /**
     * 模式按 DateTimeFormatter 解释，例如 "YYYY" 是基于周的年份，"DD" 是一年中的第几天。
     */
    public static String formatDate(LocalDate date, String pattern) {
        return format(date, pattern);
    }

    public static String formatDate(LocalDateTime dateTime, String pattern) {
        return format(dateTime, pattern);
    }

    /**
     * A new formatter is built on each call. A bad pattern throws IllegalArgumentException, and a
     * time field such as "HH" applied to a LocalDate throws UnsupportedTemporalTypeException.
     */
    private static String format(TemporalAccessor temporal, String pattern) {
        if (temporal == null) {
            return null;
        }
        return DateTimeFormatter.ofPattern(pattern).format(temporal);
    }

    /**
     * 解析 yyyyMMdd 格式的日期，格式不符时抛出 DateTimeParseException。
     */
    public static LocalDate parserDate(String date) {
        if (date == null) {
            return null;
        }
        return LocalDate.parse(date, DEFAULT_FORMATTER);
    }

    public static LocalDate parserDate(String date, String pattern) {
        if (date == null) {
            return null;
        }
        return LocalDate.parse(date, DateTimeFormatter.ofPattern(pattern));
    }

    public static LocalDate date2LocalDate(Date date) {
        if (date == null) {
            return null;
        }
        return date2LocalDateTime(date).toLocalDate();
    }

    public static LocalDateTime date2LocalDateTime(Date date) {
        if (date == null) {
            return null;
        }
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /**
     * 当天 00:00:00.000 的 Date，同一天转换得到的值用 Date.equals 比较相等。
     */
    public static Date localDate2Date(LocalDate date) {
        if (date == null) {
            return null;
        }
        // If midnight falls in a daylight-saving gap in the default zone, atStartOfDay returns the
        // first valid time of that day instead.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date localDateTime2Date(LocalDateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * start 到 end 之间（两端都含）每个月的 "yyyyMM"，按时间顺序；end 早于 start 时为空列表。
     */
    public static List<String> getMonthsBetweenDate(LocalDate start, LocalDate end) {
        List<String> months = new ArrayList<>(16);
        if (start == null || end == null) {
            return months;
        }
        // YearMonth.from drops the day, so only months count: a start on the 31st and an end on
        // the 1st of the next month give two entries.
        YearMonth month = YearMonth.from(start);
        YearMonth endMonth = YearMonth.from(end);
        // !isAfter keeps the end month itself, and an end before the start never enters the loop.
        while (!month.isAfter(endMonth)) {
            months.add(month.format(MONTH_FORMATTER));
            month = month.plusMonths(1);
        }
        return months;
    }

    /**
     * date 之后第 days 天，days 为负数时向前。
     */
    public static LocalDate getDayAfter(LocalDate date, long days) {
        if (date == null) {
            return null;
        }
        return date.plusDays(days);
    }

    /**
     * 同一天的 00:00:00.000。
     */
    public static Date getFirstTimeByDate(Date date) {
        if (date == null) {
            return null;
        }
        // The time of day is dropped by reading the Date as a local day in the default zone, which
        // is then turned back into that day's first instant.
        return localDate2Date(date2LocalDate(date));
    }

    /**
     * 同一天的 23:59:59.999。
     */
    public static Date getLastTimeByDate(Date date) {
        if (date == null) {
            return null;
        }
        // Date keeps only milliseconds, so the 999999999 nanoseconds of LocalTime.MAX are set to
        // 999000000, the last millisecond of the day.
        return localDateTime2Date(LocalDateTime.of(date2LocalDate(date), LocalTime.MAX.withNano(999_000_000)));
    }
}
