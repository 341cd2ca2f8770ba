/*
 * Turns amount text from bank messages into BigDecimal yuan. Blank text gives null, and text that
 * is not a number becomes a service exception that carries the original text.
 */
package kd.ebg.receipt.common.framework.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

/**
 * 银行报文解析的数值转换。
 */
public class ParserUtils {

    /**
     * 两位小数的 0。
     */
    public static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2, RoundingMode.UNNECESSARY);

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 以分为单位的金额转成元（两位小数），例如 "12345" 得到 123.45。空值返回 null，不是数字时抛出业务异常。
     */
    public static BigDecimal convertCentStr2Yuan(String cent) {
        if (StringUtils.isBlank(cent)) {
            return null;
        }
        try {
            // trim lets surrounding spaces through. Dividing by 100 at scale 2 with HALF_UP turns
            // "5" into 0.05, and "1.5" into 0.015, which rounds to 0.02.
            return new BigDecimal(cent.trim()).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金额[%s]不是数字",
                    "ParserUtils_0", "ebg-receipt-common"), cent), e);
        }
    }
}
