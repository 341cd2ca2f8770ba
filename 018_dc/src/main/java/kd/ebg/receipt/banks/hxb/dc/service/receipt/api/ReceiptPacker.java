/*
 * Builds the two '#'-separated request messages for the detail-query and PDF-download exchanges.
 * Both start with the message code, end with the @@@@ terminator after a trailing separator, and
 * format dates as yyyy-MM-dd. Reserved slots are filled with text loaded through ResManager, so
 * their content follows the resource bundle for the current language.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt.api;

import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class ReceiptPacker {


    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptPacker.class);
    private static final String SEPARATOR = "#";
    private static final String END_STRING = "@@@@";
    /**
     * 电子回单明细查询
     */
    public static final String QUERY_RECEIPT = "xhj8035";
    /**
     * 电子回单PDF格式下载
     */
    public static final String DOWNLOAD_RECEIPT = "xhj8036";


    /**
     * Dates are formatted with the "yyyy-MM-dd" pattern passed to LocalDateUtil; start and end are
     * the same day.
     */
    public static String packXhj8035(String accNo, LocalDate transDate, int currentPage) {
        // Field order after the code: account, start and end date (both transDate), number range 0
        // to 99999999999, query flag 1, field 9, page field 1, start record, page size 100, then
        // the reserved slots.
        StringBuilder sbf = new StringBuilder();
        sbf.append(QUERY_RECEIPT).append(SEPARATOR);
        //帐号
        sbf.append(accNo).append(SEPARATOR);
        //开始日期
        sbf.append(LocalDateUtil.formatDate(transDate, "yyyy-MM-dd")).append(SEPARATOR);
        //结束日期
        sbf.append(LocalDateUtil.formatDate(transDate, "yyyy-MM-dd")).append(SEPARATOR);
        //起始单号 0
        sbf.append("0").append(SEPARATOR);
        //终止单号 99999999999
        sbf.append("99999999999").append(SEPARATOR);
        //查询标志
        sbf.append("1").append(SEPARATOR);
        //预留字段2
        sbf.append("9").append(SEPARATOR);
        //当前页数
        sbf.append("1").append(SEPARATOR);
        //起始记录号，每页100条
        Integer startPage = (currentPage - 1) * 100 + 1;
        // Paging is carried by the start record: page 1 starts at 1 and page 3 at (3-1)*100+1 =
        // 201; page 0 would give -99.
        sbf.append(startPage).append(SEPARATOR);
        //每页记录数
        sbf.append("100").append(SEPARATOR);
        // Five reserved slots follow, and the second and third are loaded from the same resource
        // key.
        sbf.append(ResManager.loadKDString("预留字段1", "ReceiptPacker_0", "ebg-receipt-banks-hxb-dc")).append(SEPARATOR);
        sbf.append(ResManager.loadKDString("预留字段3", "ReceiptPacker_1", "ebg-receipt-banks-hxb-dc")).append(SEPARATOR);
        sbf.append(ResManager.loadKDString("预留字段3", "ReceiptPacker_1", "ebg-receipt-banks-hxb-dc")).append(SEPARATOR);
        sbf.append(ResManager.loadKDString("预留字段4", "ReceiptPacker_2", "ebg-receipt-banks-hxb-dc")).append(SEPARATOR);
        sbf.append(ResManager.loadKDString("预留字段5", "ReceiptPacker_3", "ebg-receipt-banks-hxb-dc")).append(SEPARATOR);
        // E.g. account 123 on page 2 ends "...#1#9#1#101#100#<reserved slots>#@@@@".
        sbf.append(END_STRING);
        return sbf.toString();
    }

    /**
     * 请求电子回单PDF格式下载
     *
     * @param accNo     银行账号
     * @param transDate 交易日期
     * @param billCode  电子回单流水号
     * @return 请求报文
     */
    public static String packXhj8036(String accNo, LocalDate transDate, String billCode) {
        // Field order after the code: bill code, operation flag 1, account, transaction date,
        // account-group count 1, then the same five reserved slots as the detail query.
        StringBuilder sbf = new StringBuilder();
        sbf.append(DOWNLOAD_RECEIPT).append(SEPARATOR);
        //电子回单唯一标识
        sbf.append(billCode).append(SEPARATOR);
        //操作标志 1 下载打印
        sbf.append("1").append(SEPARATOR);
        //账号
        sbf.append(accNo).append(SEPARATOR);
        //交易日期
        sbf.append(LocalDateUtil.formatDate(transDate, "yyyy-MM-dd")).append(SEPARATOR);
        //账号组个数
        sbf.append("1").append(SEPARATOR);
        //预留字段1
        sbf.append(ResManager.loadKDString("预留字段1", "ReceiptPacker_0", "ebg-receipt-banks-hxb-dc")).append(SEPARATOR);
        sbf.append(ResManager.loadKDString("预留字段3", "ReceiptPacker_1", "ebg-receipt-banks-hxb-dc")).append(SEPARATOR);
        sbf.append(ResManager.loadKDString("预留字段3", "ReceiptPacker_1", "ebg-receipt-banks-hxb-dc")).append(SEPARATOR);
        sbf.append(ResManager.loadKDString("预留字段4", "ReceiptPacker_2", "ebg-receipt-banks-hxb-dc")).append(SEPARATOR);
        sbf.append(ResManager.loadKDString("预留字段5", "ReceiptPacker_3", "ebg-receipt-banks-hxb-dc")).append(SEPARATOR);
        sbf.append(END_STRING);
        return sbf.toString();
    }
}
