/*
 * Builds the xhj5003 receipt query message as '#'-separated fields: the code, the account, the
 * start and end dates as yyyyMMdd, a fixed number range of 0 to 99999999999, then the @@@@
 * terminator.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt;

import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class ReceiptPacker {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptPacker.class);
    private static final String SEPARATOR = "#";
    private static final String END_STRING = "@@@@";
    /**
     * 回单查询
     */
    public static final String QUERY_RECEIPT = "xhj5003";

    /**
     * Start and end dates must be non-null; they are formatted with no dashes.
     */
    public static String pack(ReceiptRequest request) {
        StringBuilder sbf = new StringBuilder();
        sbf.append(QUERY_RECEIPT).append(SEPARATOR);
        //帐号
        sbf.append(request.getAccNo()).append(SEPARATOR);
        //开始日期
        sbf.append(request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"))).append(SEPARATOR);
        //结束日期
        sbf.append(request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"))).append(SEPARATOR);
        //起始单号 0 保留字段
        sbf.append("0").append(SEPARATOR);
        //终止单号 99999999999 保留字段
        sbf.append("99999999999").append(SEPARATOR);
        // The terminator follows a trailing separator, e.g. account 123 gives
        // "xhj5003#123#<start>#<end>#0#99999999999#@@@@".
        sbf.append(END_STRING);
        logger.info("华夏银行回单查询接口请求报文：{}", sbf.toString());
        return sbf.toString();
    }
}
