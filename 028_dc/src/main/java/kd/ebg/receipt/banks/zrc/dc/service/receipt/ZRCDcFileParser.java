/*
 * Maps the parts of a parsed receipt file name to the account number, date and receipt number by
 * position 0, 1 and 2, using the underscore separator from Constants and version ZRC_DC.
 */
package kd.ebg.receipt.banks.zrc.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.banks.zrc.dc.constants.Constants;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class ZRCDcFileParser extends AbstractFileParser {
    public String getAccNo() {
        return super.getParsedString(0);
    }

    public LocalDate getDate() {
        // The second part goes through LocalDateUtil.parserDate, so its text must be in a format
        // that helper accepts.
        return LocalDateUtil.parserDate(super.getParsedString(1));
    }

    public String getReceiptNo() {
        return super.getParsedString(2);
    }

    public String getFileSplit() {
        return Constants.RECEIPTSEPERATOR;
    }

    public String getBankVersion() {
        return Constants.BANK_VERSION_ID;
    }
}
