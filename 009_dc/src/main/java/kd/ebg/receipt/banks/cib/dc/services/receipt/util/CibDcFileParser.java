/*
 * Reads a receipt's date, account number and serial number from positions 0, 1 and 2 of the parent
 * parser's parsed strings. It gives "_" as the split string and "CIB_DC" as the bank version.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt.util;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class CibDcFileParser extends AbstractFileParser {
    @Override
    public String getAccNo() {
        return getParsedString(1);
    }

    @Override
    public LocalDate getDate() {
        String date = getParsedString(0);
        // The date text at position 0 is turned into a LocalDate by LocalDateUtil.
        return LocalDateUtil.parserDate(date);
    }

    @Override
    public String getReceiptNo() {
        String serialNo = getParsedString(2);
        return serialNo;
    }

    @Override
    public String getFileSplit() {
        return "_";
    }

    @Override
    public String getBankVersion() {
        return "CIB_DC";
    }
}
