/*
 * Reads receipt metadata from file names split on "_", the shape the fetch-list step generates.
 * Field 0 is the account, field 1 the date and field 2 the transaction serial number, returned as
 * the receipt number.
 */
package kd.ebg.receipt.banks.crcb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class CrcbDcFileParser extends AbstractFileParser {
    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        // The date field is parsed with LocalDateUtil.parserDate, so it must be in the format
        // produced by LocalDateUtil.formatDate when the name was built.
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        String receiptNo = "";
        receiptNo=getParsedString(2);
        return receiptNo;
    }

    @Override
    public String getFileSplit() {
        return "_";
    }

    @Override
    public String getBankVersion() {
        return "CRCB_DC";
    }
}
