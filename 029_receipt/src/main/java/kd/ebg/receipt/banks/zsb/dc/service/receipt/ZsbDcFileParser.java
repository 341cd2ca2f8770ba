package kd.ebg.receipt.banks.zsb.dc.service.receipt;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

/**
 * Reads the names BankReceiptFetchListImpl gives the files: account-yyyyMMdd-bankFileName, split
 * on "-"; the bank's file name serves as the receipt number.
 */
public class ZsbDcFileParser extends AbstractFileParser {

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        // Field 1 must be yyyyMMdd, optionally followed by an offset; other text throws
        // DateTimeParseException.
        return LocalDate.parse(getParsedString(1), DateTimeFormatter.BASIC_ISO_DATE);
    }

    @Override
    public String getReceiptNo() {
        // The bank's own file name, in field 2, is the receipt number.
        return getParsedString(2);
    }

    @Override
    public String getFileSplit() {
        return "-";
    }

    @Override
    public String getBankVersion() {
        return "ZSB_DC";
    }
}
