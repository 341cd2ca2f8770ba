/*
 * Parses date-time text of the form yyyy-MM-dd HH:mm:ss, optionally followed by a dot and
 * fractional seconds. It picks a pattern whose count of S letters equals the number of digits
 * after the dot.
 */
package kd.ebg.receipt.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DTFactoryUtil {
    final static String MODE = "yyyy-MM-dd HH:mm:ss";
    final static String MODE1 = "yyyy-MM-dd HH:mm:ss.S";
    final static String MODE2 = "yyyy-MM-dd HH:mm:ss.SS";
    final static String MODE3 = "yyyy-MM-dd HH:mm:ss.SSS";

    public static DateTimeFormatter getDateTimeFormatter(String timeString) {
        DateTimeFormatter dtf = null;
        // A fraction of four digits, as in ...:30.1234, splits into two parts and gives a pattern
        // ending in .SSSS. Text with no dot, or with more than one, falls back to the plain
        // pattern.
        String[] splits = timeString.split("\\.");
        if (splits.length == 2) {
            int len = splits[1].length();
            if (len == 1) {
                dtf = DateTimeFormatter.ofPattern(MODE1);
            } else if (len == 2) {
                dtf = DateTimeFormatter.ofPattern(MODE2);
            } else if (len == 3) {
                dtf = DateTimeFormatter.ofPattern(MODE3);
            } else {
                StringBuilder pattern = new StringBuilder(MODE).append('.');
                for (int i = 0; i < len; i++) {
                    pattern.append('S');
                }
                dtf = DateTimeFormatter.ofPattern(pattern.toString());
            }
        } else {
            dtf = DateTimeFormatter.ofPattern(MODE);
        }
        return dtf;
    }

    public static LocalDateTime parseDateTime(String time) {
        return LocalDateTime.parse(time, getDateTimeFormatter(time));
    }

    /**
     * The text must still carry the time part, because the pattern includes it; date-only text
     * fails, and the parsed time is dropped.
     */
    public static LocalDate  parseDate(String time) {
        return LocalDate.parse(time, getDateTimeFormatter(time));
    }
}
