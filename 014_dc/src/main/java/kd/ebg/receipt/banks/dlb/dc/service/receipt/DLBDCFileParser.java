/*
 * Reads receipt metadata back from generated file names split on the underscore separator:
 * position 0 is the account, 1 the transaction date, 2 the receipt number, 3 the amount and 4 the
 * debit/credit flag, the order the fetch-list handler joins them in.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.banks.dlb.dc.constants.DlbConstants;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class DLBDCFileParser extends AbstractFileParser {

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        return getParsedString(2);
    }

    @Override
    public String getCdFlag() {
        return getParsedString(4);
    }

    @Override
    public String getAmount() {
        return getParsedString(3);
    }

    @Override
    public String getFileSplit() {
        return DlbConstants.RECEIPTSEPERATOR;
    }

    @Override
    public String getBankVersion() {
        return DlbConstants.VERSION_ID;
    }
}
