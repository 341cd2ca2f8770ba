/*
 * Static string helpers for null checks, comparison, splitting, joining, formatting and padding.
 * isBlank and isNotBlank delegate to StringUtils.isBlank, format relies on SLF4J's
 * MessageFormatter, and padEnd relies on Guava's Strings.
 */
package kd.ebg.receipt.common.utils;

import com.google.common.base.Strings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ebg.receipt.common.core.utils.StringUtils;

import org.slf4j.helpers.MessageFormatter;

/**
 * 常用字符串操作。判空/判空白与 core.utils.StringUtils 共用实现。
 */
public class StrUtil {

    /**
     * 任一参数为 null 或空串即为 true；不传参数（或传 null 数组）也为 true。
     */
    public static boolean isEmpty(CharSequence... strs) {
        if (strs == null || strs.length == 0) {
            return true;
        }
        for (CharSequence str : strs) {
            if (str == null || str.length() == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBlank(CharSequence str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(CharSequence str) {
        return !StringUtils.isBlank(str);
    }

    /**
     * 按内容比较，两个 null 相等。
     */
    public static boolean equals(CharSequence str1, CharSequence str2) {
        if (str1 == null || str2 == null) {
            // Reached when at least one argument is null: the result is true only if both are
            // null.
            return str1 == str2;
        }
        // Comparing toString results lets a StringBuilder equal a String with the same characters.
        return Objects.equals(str1.toString(), str2.toString());
    }

    /**
     * 去掉首尾空白，null 返回 null。
     */
    public static String trim(String str) {
        return str == null ? null : str.trim();
    }

    /**
     * 按字符拆分，保留空字段，不去空白。null 返回空列表。
     */
    public static List<String> split(String str, char separator) {
        List<String> result = new ArrayList<>(16);
        if (str == null) {
            return result;
        }
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == separator) {
                result.add(str.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separator is always added, so "a,,b" gives ["a", "", "b"], "a,"
        // gives ["a", ""], and "" gives [""].
        result.add(str.substring(start));
        return result;
    }

    /**
     * 用 conjunction 连接各部分，null 部分按空串处理。
     */
    public static String join(CharSequence conjunction, Object... parts) {
        StringBuilder builder = new StringBuilder();
        if (parts == null) {
            // A null array yields "". Null parts still get separators, so join("-", "a", null,
            // "b") gives "a--b".
            return "";
        }
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(conjunction);
            }
            builder.append(parts[i] == null ? "" : parts[i]);
        }
        return builder.toString();
    }

    /**
     * 依次用参数替换模板中的 "{}"，例如 format("a{}b{}", 1, 2) 得到 "a1b2"。
     */
    public static String format(String template, Object... params) {
        if (template == null) {
            return null;
        }
        // A "{}" left without an argument stays in the text, so format("a{}b{}", 1) gives "a1b{}".
        return MessageFormatter.arrayFormat(template, params).getMessage();
    }

    public static StringBuilder builder() {
        return new StringBuilder();
    }

    /**
     * 按指定字符集取字节，null 返回 null。
     */
    public static byte[] bytes(String str, String charset) {
        if (str == null) {
            return null;
        }
        // An unknown charset name makes Charset.forName throw an unchecked exception.
        return str.getBytes(Charset.forName(charset));
    }

    /**
     * 在右边补 padChar 到 length 个字符，已够长时原样返回。
     */
    public static String padEnd(String str, int length, char padChar) {
        // Null is treated as "", so padEnd(null, 3, '0') gives "000", and padEnd("ab", 4, ' ')
        // gives "ab" followed by two spaces.
        return Strings.padEnd(Strings.nullToEmpty(str), length, padChar);
    }
}
