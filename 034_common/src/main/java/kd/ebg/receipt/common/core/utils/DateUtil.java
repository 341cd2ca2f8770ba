/*
 * Formats, parses and shifts java.util.Date values. Parse failures are turned into a service
 * exception with a localized message.
 */
package kd.ebg.receipt.common.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

/**
 * java.util.Date 工具。每次调用新建 SimpleDateFormat，可在多线程中使用。
 */
public class DateUtil {

    /**
     * formatDateTime 的默认格式，例如 20240305143015。
     */
    public static final String DEFAULT_DATE_TIME_PATTERN = "yyyyMMddHHmmss";

    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            // A null date gives null rather than an exception.
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDateTime(Date date) {
        return formatDate(date, DEFAULT_DATE_TIME_PATTERN);
    }

    /**
     * 按模式解析，解析失败抛出业务异常。
     */
    public static Date string2Date(String dateStr, String pattern) {
        if (dateStr == null) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default and parse(String) stops at the end of the
            // pattern. Out-of-range fields roll over and trailing text is ignored rather than
            // rejected.
            return new SimpleDateFormat(pattern).parse(dateStr);
        } catch (ParseException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("日期[%1$s]不符合格式[%2$s]",
                    "DateUtil_0", "ebg-receipt-common"), dateStr, pattern), e);
        }
    }

    /**
     * date 之前 days 天，时分秒不变。
     */
    public static Date getLastDay(Date date, int days) {
        return addDays(date, -days);
    }

    /**
     * date 之后 days 天，时分秒不变。
     */
    public static Date getNextDay(Date date, int days) {
        return addDays(date, days);
    }

    private static Date addDays(Date date, int days) {
        // Uses the default time zone. Adding DAY_OF_MONTH keeps the wall-clock time, and month and
        // year borders roll over automatically. The date must not be null.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 从 start 到 end 相隔的自然日数，不看时分秒；end 在 start 之前时为负数。
     */
    public static long getDayDiff(Date start, Date end) {
        // Both instants become local dates in the system zone before counting. For example, 23:59
        // on one day to 00:01 on the next gives 1, while 00:01 to 23:59 on the same day gives 0.
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.DAYS.between(start.toInstant().atZone(zone).toLocalDate(),
                end.toInstant().atZone(zone).toLocalDate());
    }

    /**
     * date 是否早于 when。
     */
    public static boolean isBefore(Date date, Date when) {
        return date.before(when);
    }
}
