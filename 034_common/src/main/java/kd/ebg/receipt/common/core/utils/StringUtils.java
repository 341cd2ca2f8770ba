/*
 * Defines the common meaning of empty, blank and equal for strings, plus UTF-8 decoding of bytes.
 */
package kd.ebg.receipt.common.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * 字符串工具类。EBGStringUtils、front.api.boot.utils.StringUtils 和 StrUtil 的同名方法都委托到这里，
 * 保证各处对“空”的判断一致。
 */
public class StringUtils {

    /**
     * null 或长度为 0 时为空；只含空白的字符串不算空。
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * null、长度为 0 或只含空白字符时为空白。
     */
    public static boolean isBlank(CharSequence str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isWhitespace does not count non-breaking spaces, so a string of only
            // U+00A0 is not blank.
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 两个 null 相等，null 与任何非 null 值不等。
     */
    public static boolean equals(String str1, String str2) {
        return Objects.equals(str1, str2);
    }

    /**
     * 按 UTF-8 把字节转成字符串，null 返回 null。
     */
    public static String byteToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Malformed UTF-8 sequences become the replacement character U+FFFD; no exception is
        // thrown.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
