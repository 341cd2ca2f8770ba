/*
 * Reads receipt file names split on "-" for bank version PSBC_SRDC. The first field is the account
 * and the second is a yyyyMMdd date, parsed strictly, so a date field that is not in that form
 * throws. The third field is the receipt number, and the fourth is returned as the amount.
 */
package kd.ebg.receipt.banks.psbc.srdc.service.receipt;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

/**
 * @description Post Offices Direct Connect
 * 账号-日期-回单号-流水
 */
public class PsbcdcFileParser extends AbstractFileParser {

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        return LocalDate.parse(getParsedString(1), DateTimeFormatter.BASIC_ISO_DATE);
    }

    @Override
    public String getReceiptNo() {
        return getParsedString(2);
    }

    @Override
    public String getAmount() {
        return getParsedString(3);
    }

    @Override
    public String getFileSplit() {
        return "-";
    }

    @Override
    public String getBankVersion() {
        return "PSBC_SRDC";
    }
}
