/*
 * Converts between strings and byte arrays in a named charset and logs each success. Any failure,
 * such as an unknown charset name or a null argument, becomes a service exception with a localized
 * message that includes the charset and the cause.
 */
package kd.ebg.receipt.banks.nbcb.dc.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class EncodingUtil {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(EncodingUtil.class);

    /**
     * 根据字符集类型解码字节
     */
    public static String decode(byte[] bytes, String encoding) throws EBServiceException {
        String str = "";
        try {
            // A null byte array makes this constructor throw, and the catch below turns that into
            // a service exception like any other failure.
            str = new String(bytes, encoding);
            logger.info("解码成" + encoding + "字符集类型字符成功");
        } catch (Exception e) {
            EBServiceException ex = EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("解码成%s",
                            "EncodingUtil_4", "ebg-receipt-banks-nbcb-dc"), encoding) +
                            String.format(ResManager.loadKDString("字符集类型字符失败:%s",
                                    "EncodingUtil_5", "ebg-receipt-banks-nbcb-dc"), e.getMessage()), e);
            logger.error("", ex);
            throw ex;
        }
        // The decoded text is trimmed, so characters up to U+0020 at either end are removed: "
        // abc\n" becomes "abc".
        return str.trim();
    }

    /**
     * 根据字符集编码成字节
     */
    public static byte[] encode(String str, String encoding) throws EBServiceException {
        // The empty initial array is never returned, because every failure path throws; a null str
        // fails in getBytes and is converted the same way.
        byte[] bytes = new byte[0];
        try {
            bytes = str.getBytes(encoding);
            logger.info("编码成" + encoding + "字符集类型字节成功");
        } catch (Exception e) {
            EBServiceException ex = EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("编码成%s",
                            "EncodingUtil_6", "ebg-receipt-banks-nbcb-dc"), encoding)
                            + String.format(ResManager.loadKDString("字符集类型字节失败:%s",
                            "EncodingUtil_7", "ebg-receipt-banks-nbcb-dc"),e.getMessage()), e);
            logger.error("", ex);
            throw ex;
        }
        return bytes;
    }

}
