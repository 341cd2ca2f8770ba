/*
 * Normalizes account numbers taken from receipt files to a 19-character form or a trailing
 * 15-character form, depending on their trimmed length.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt.util;

/**
 * 文件转换工具类
 */
public class ReceiptFileConvertUtils {
    /**
     * 修正文件中的账号：19位的保持不变，21位的去掉前两位，其余的保留最后15位
     */
    public static String fixAccNoTo15Or19(final String accNo) {
        String retAccNo = null;
        // A null account number gives null back.
        if (null != accNo) {
            String trimmedAccNo = accNo.trim();
            if (trimmedAccNo.length() == 19) {
                retAccNo = accNo;
            } else if (trimmedAccNo.length() == 21) {
                retAccNo = trimmedAccNo.substring(2);
            } else {
                // For example, a 17-character number keeps only its last 15 characters, while a
                // 12-character number is returned as is.
                retAccNo = getLastNString(trimmedAccNo, 15);

            }
        }
        return retAccNo;
    }

    /**
     * Returns the input unchanged when it is no longer than count. Otherwise it returns the last
     * count characters.
     */
    private static  String getLastNString(String accNo, int count){
        String result = accNo;
        if (accNo.length() > count){
            int startIndex = accNo.length() - count;
            result = accNo.substring(startIndex);
        }
        return result;
    }
}
