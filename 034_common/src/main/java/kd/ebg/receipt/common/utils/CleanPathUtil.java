/*
 * Sanitises a path string: null, or a path with a ".." segment, becomes the empty string;
 * otherwise only letters, digits and the listed punctuation are kept.
 */
package kd.ebg.receipt.common.utils;

import java.util.regex.Pattern;

/**
 * 路径清洗：含有 ".." 目录段（向上跳转）的路径视为非法，返回空串；
 * 其余路径只保留字母、数字（含中文等文字）和常见的路径字符，其他字符去掉。
 */
public class CleanPathUtil {

    /**
     * Matches ".." only as a whole segment, so "a/../b" and "..\x" are rejected while "a..b"
     * passes and keeps its dots.
     */
    private static final Pattern PARENT_SEGMENT = Pattern.compile("(^|[/\\\\])\\.\\.([/\\\\]|$)");

    private static final String ALLOWED_CHARS = "/\\:._-~@#+=,()[] ";

    public static String cleanString(String path) {
        if (path == null || PARENT_SEGMENT.matcher(path).find()) {
            return "";
        }
        StringBuilder cleaned = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (Character.isLetterOrDigit(c) || ALLOWED_CHARS.indexOf(c) >= 0) {
                cleaned.append(c);
            }
        }
        return cleaned.toString();
    }
}
