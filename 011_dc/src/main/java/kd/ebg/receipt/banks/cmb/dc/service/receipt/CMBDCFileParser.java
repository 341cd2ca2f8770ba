/*
 * Reads fields from CMB_DC receipt file names split on "_": the first part is the account number,
 * the second the date via LocalDateUtil, and the last part the receipt number.
 */
package kd.ebg.receipt.banks.cmb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class CMBDCFileParser extends AbstractFileParser {
    public String getAccNo() {
        String accNo = getParsedString(0);
        return accNo;
    }

    public LocalDate getDate() {
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    public String getReceiptNo() {
        return getParsedString(getFileSplitLength() - 1);
    }

    public String getFileSplit() {
        return "_";
    }

    public String getBankVersion() {
        return "CMB_DC";
    }
}
