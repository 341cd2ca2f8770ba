/*
 * Gives the receipt code one set of string helpers. Empty checks follow StringUtils and
 * byte-length formatting follows StringFormater, while split and join are implemented here.
 */
package kd.ebg.receipt.common.core.utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 银企字符串工具：判空委托给 StringUtils，按字节定长委托给 StringFormater。
 */
public class EBGStringUtils {

    /**
     * Shared zero-length array, returned for empty input and used as the toArray type hint.
     */
    private static final String[] EMPTY_ARRAY = new String[0];

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }

    /**
     * 忽略大小写比较，两个 null 相等。
     */
    public static boolean equalsIgnoreCase(String str1, String str2) {
        if (str1 == null || str2 == null) {
            // When one side is null this is true only if both are null.
            return str1 == str2;
        }
        return str1.equalsIgnoreCase(str2);
    }

    /**
     * 按整个分隔串（不是正则，也不是字符集合）拆分，例如 "a|!b" 按 "|!" 拆成 a、b。
     * 空字段都保留，包括末尾的空字段："a#b#" 按 "#" 拆成 a、b、""。null 或空串返回空数组。
     */
    public static String[] split(String str, String separator) {
        if (isEmpty(str)) {
            return EMPTY_ARRAY;
        }
        // An empty separator cannot be searched for, so the string comes back as a single element.
        if (isEmpty(separator)) {
            return new String[]{str};
        }
        List<String> parts = new ArrayList<>(16);
        int start = 0;
        int index;
        // Matching resumes after the whole separator, so matches never overlap. For example, "aaa"
        // split by "aa" gives "" and "a", and a leading separator yields a leading "".
        while ((index = str.indexOf(separator, start)) >= 0) {
            parts.add(str.substring(start, index));
            start = index + separator.length();
        }
        // The remainder after the last match is always added, which is why a trailing separator
        // produces a final "".
        parts.add(str.substring(start));
        return parts.toArray(EMPTY_ARRAY);
    }

    /**
     * 用一个空格连接各段，null 段按空串处理。
     */
    public static String catWithSpace(String... strs) {
        // A null array and an empty argument list both give "".
        if (strs == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            // A null element still gets its separator. For example, ("a", null, "b") gives "a  b"
            // with two spaces.
            builder.append(strs[i] == null ? "" : strs[i]);
        }
        return builder.toString();
    }

    /**
     * 按 charSetName 的字节长度截取或补齐，见 StringFormater.formatLen。
     */
    public static String formatLen(String str, int length, boolean padLeft, char pad, String charSetName)
            throws UnsupportedEncodingException {
        // Throws UnsupportedEncodingException when charSetName is not a supported charset.
        return StringFormater.formatLen(str, length, padLeft, pad, charSetName);
    }
}
