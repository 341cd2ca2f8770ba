/*
 * Reads account, date, receipt number, amount, debit/credit flag and opposite account back out of
 * a receipt file name, taken by position after splitting on "_" in the order
 * BankReceiptFetchListImpl writes them.
 */
package kd.ebg.receipt.banks.zyb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class ZYBDcFileParser extends AbstractFileParser {
    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        // The date is parsed from field 1 with LocalDateUtil, the same utility that formatted it
        // into the name.
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        return getParsedString(2);
    }

    public String getAmount() {
        return getParsedString(3);
    }

    public String getCdFlag() {
        return getParsedString(4);
    }

    public String getOppAccNo() {
        return getParsedString(5);
    }

    @Override
    public String getFileSplit() {
        return "_";
    }

    @Override
    public String getBankVersion() {
        return "ZYB_DC";
    }
}
