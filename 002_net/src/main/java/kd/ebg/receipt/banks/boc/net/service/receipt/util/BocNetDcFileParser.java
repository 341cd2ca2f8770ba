/*
 * Maps the fields of one plus-separated envelope file line to receipt data for the BOC_NET
 * version, using the parent's getParsedString. Column 0 is the date, column 1 the account number
 * and column 2 the receipt number.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.util;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class BocNetDcFileParser extends AbstractFileParser {
    public BocNetDcFileParser() {
    }

    @Override
    public String getAccNo() {
        return getParsedString(1);// 附加信封文件第二列为账号

    }

    @Override
    public LocalDate getDate() {
        String date = getParsedString(0);
        return LocalDateUtil.parserDate(date);// 附加信封文件第一列为日期
    }

    @Override
    public String getReceiptNo() {
        String serialNo = getParsedString(2);
        return serialNo;// 附加信封文件第三列为回单编号
    }

    public String getFileSplit() {
        return "+";// 文件分隔符
    }

    @Override
    public String getBankVersion() {
        return "BOC_NET";
    }

}
