/*
 * Checks that a string is one or more ASCII letters, digits or underscores; null input throws.
 */
package kd.ebg.receipt.common.utils;

/**
 * 校验数据
 */
public class CheckUtil {
    private static final String NUMBER_WORD = "^\\w+$";

    /**
     * 校验数字、字母和下划线
     */
    public static boolean checkNumberWord(String str) {
        return str.matches(NUMBER_WORD);
    }
}
