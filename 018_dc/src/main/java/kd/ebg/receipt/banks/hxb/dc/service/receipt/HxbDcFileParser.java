/*
 * Reads receipt metadata from file names split on "-", taking fields by position: account, date,
 * receipt number, amount and debit/credit flag. This is the same order BankReceiptFetchListImpl
 * uses when it builds those names.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class HxbDcFileParser extends AbstractFileParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HxbDcFileParser.class);

    public String getAccNo() {
        return getParsedString(0);
    }

    public LocalDate getDate() {
        // Field 1 holds the date text, turned back into a LocalDate by LocalDateUtil.parserDate.
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    //匹配码
    public String getReceiptNo() {
        String receiptNo = "";
        receiptNo = getParsedString(2);
        return receiptNo;
    }

    //交易金额
    public String getAmount() {
        return getParsedString(3);
    }

    //借贷方向
    public String getCdFlag() {
        return getParsedString(4);
    }


    public String getFileSplit() {
        return "-";
    }

    public String getBankVersion() {
        return "HXB_DC";
    }
}
