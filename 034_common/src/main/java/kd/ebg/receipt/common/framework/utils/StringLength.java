package kd.ebg.receipt.common.framework.utils;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

public class StringLength {
    /**
     * 将指定的字符串全表达成指定的长度
     * 如果src字符串超过指定长度则截断
     * 默认向左对齐，空格填充
     *
     * @param src    需要填充的字符串
     * @param length 填充之后的长度
     * @return 返回填充之后的字符串
     */
    public static String fixedLength(String src, int length) {
        return fixed(src, " ", length, true);
    }

    /**
     * 域长度定长左对齐
     *
     * @param src    字符串
     * @param pad    不足位填充的字符
     * @param length 域长度
     * @return 域字符串
     */
    public static String fixedLength(String src, String pad, int length) {
        return fixed(src, pad, length, true);
    }

    /**
     * 将指定的字符串全表达成指定的长度
     * 如果src字符串超过指定长度则截断
     *
     * @param src         需要填充的字符串
     * @param pad         填充字符
     * @param length      填充之后的长度
     * @param isLeftAlign 是否向左对齐
     * @return 返回填充之后的字符串
     */
    public static String fixed(String src, String pad, int length, boolean isLeftAlign) {
        // 对参数的合法性进行验证
        if (null == src) {
            throw new RuntimeException(String.format(ResManager.loadKDString("源字符串%s不能为null", "StringLength_6", "ebg-receipt-common", new Object[0]), src));
        }
        if (null == pad) {
            throw new RuntimeException(String.format(ResManager.loadKDString("填充字符%s不能为null", "StringLength_7", "ebg-receipt-common", new Object[0]), pad));
        }
        if (length < 0) {
            throw new RuntimeException(String.format(ResManager.loadKDString("长度%s不能小于零", "StringLength_8", "ebg-receipt-common", new Object[0]), length));
        }

        int srcLength = src.length();
        if (srcLength == length) {
            // 相等就直接返回原来的字符串
            return src;
        } else if (srcLength > length) {
            // src的长度大于length就直接截断返回
            return src.substring(0, length);
        }
        // 循环出已经填充的字符串
        String appended = loopAppend(pad, (length - srcLength));
        StringBuilder buffer = new StringBuilder();
        if (true == isLeftAlign) {
            buffer.append(src).append(appended);
        } else {
            buffer.append(appended).append(src);
        }

        return buffer.toString();
    }

    /**
     * 指定字符串和需要填充的次数
     * 最后会返回填充之后的字符串
     *
     * @param append 填充的字符串
     * @param count  填充的次数
     * @return 填充之后的字符串
     */
    private static String loopAppend(String append, int count) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < count; i++) {
            buffer.append(append);
        }
        return buffer.toString();
    }

    /**
     * <pre>获得签名数据长度</pre>
     *
     * @param msg      数据报文
     * @param encoding 字符集编码
     * @return 签名数据长度
     */
    public static int getLength4DataWithEncoding(String msg, String encoding) {
        // 当字符编码为GB2312时，取字节长度使用String.getBytes(encoding)而不能使用String.length()
        try {
            byte[] bytes = msg.getBytes(encoding);
            return bytes.length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("获得签名数据长度异常,请检查是否支持字符集%s", "StringLength_9", "ebg-receipt-common", new Object[0]), encoding), e);
        }
    }
}
