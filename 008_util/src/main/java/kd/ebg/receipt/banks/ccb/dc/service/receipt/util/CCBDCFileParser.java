/*
 * Maps positional fields from the inherited parser to an account number, date, receipt number and
 * amount, and supplies "_" as the split string and "CCB_DC" as the bank version.
 */
package kd.ebg.receipt.banks.ccb.dc.service.receipt.util;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class CCBDCFileParser extends AbstractFileParser {
    public String getAccNo() {
        return getParsedString(0);
    }

    public LocalDate getDate() {
        String date = getParsedString(1);
        // Only the first eight characters go to the date parser; a field shorter than eight throws
        // StringIndexOutOfBoundsException.
        date = date.substring(0, 8);
        return LocalDateUtil.parserDate(date);
    }

    public String getReceiptNo() {
        String receiptNo = getParsedString(2);
        return receiptNo;
    }

    public String getAmount() {
        String amount = getParsedString(3);
        return amount;
    }

    public String getFileSplit() {
        return "_";
    }

    public String getBankVersion() {
        return "CCB_DC";
    }
}
