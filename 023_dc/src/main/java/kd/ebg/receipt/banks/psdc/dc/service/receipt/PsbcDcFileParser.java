/*
 * Splits a receipt file name on "-" into three parts and maps them to account number, date and
 * receipt number for the PSBC_DC version. getFileSplit gives the separator, and each getter picks
 * one part by its index through the inherited getParsedString.
 */
package kd.ebg.receipt.banks.psdc.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

/**
 * Reads the receipt file names BankReceiptFetchListImpl gives: accNo-yyyyMMdd-EnterpriseID.pdf.
 */
public class PsbcDcFileParser extends AbstractFileParser {

    /**
     * Part 0. For a name like 6222-yyyyMMdd-E01.pdf this is 6222.
     */
    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    /**
     * Part 1 is the yyyyMMdd text, which LocalDateUtil turns into a LocalDate.
     */
    @Override
    public LocalDate getDate() {
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        return getParsedString(2);
    }

    @Override
    public String getFileSplit() {
        return "-";
    }

    @Override
    public String getBankVersion() {
        return "PSBC_DC";
    }
}
