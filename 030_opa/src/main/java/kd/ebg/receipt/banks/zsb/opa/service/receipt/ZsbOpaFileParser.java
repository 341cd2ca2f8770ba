/*
 * Reads back the fields of a receipt file name of the form account_date_serial_amount_flag.pdf,
 * split on the underscore that getFileSplit returns. Position 0 is the account, 1 the date parsed
 * by LocalDateUtil, 2 the serial used as receipt number, 3 the amount and 4 the debit/credit flag.
 */
package kd.ebg.receipt.banks.zsb.opa.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

/**
 * 账号_日期_流水号_金额_收/付.pdf
 */
public class ZsbOpaFileParser extends AbstractFileParser {

    public String getAccNo() {
        return getParsedString(0);
    }
    
    public LocalDate getDate() {
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    public String getReceiptNo() {
        return getParsedString(2);
    }

    public String getAmount() {
        return getParsedString(3);
    }
    
    public String getCdFlag() {
        return getParsedString(4);
    }

    public String getFileSplit() {
        return "_";
    }

    public String getBankVersion() {
        return "ZSB_OPA";

    }

}
