/*
 * Each method only delegates to core.utils.StringUtils, so null and whitespace handling is
 * whatever that class defines. FrontCheckUtil in this package calls isBlank through this class.
 */
package kd.ebg.receipt.common.front.api.boot.utils;

/**
 * 前置接口用的字符串工具，委托给 core.utils.StringUtils。
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return kd.ebg.receipt.common.core.utils.StringUtils.isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return kd.ebg.receipt.common.core.utils.StringUtils.isBlank(str);
    }

    /**
     * 解密后的请求数据转字符串（UTF-8），同 core.utils.StringUtils.byteToString。
     */
    public static String byte2String(byte[] bytes) {
        return kd.ebg.receipt.common.core.utils.StringUtils.byteToString(bytes);
    }
}
