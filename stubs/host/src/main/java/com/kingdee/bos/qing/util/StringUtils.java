/** Stand-in for the host platform's string utility (qing): null-safe emptiness checks. */
package com.kingdee.bos.qing.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
