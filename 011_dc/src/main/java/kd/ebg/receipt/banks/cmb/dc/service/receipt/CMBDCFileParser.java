package kd.ebg.receipt.banks.cmb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

public class CMBDCFileParser extends AbstractFileParser {
    public String getAccNo() {
        String accNo = getParsedString(0);
        return accNo;
    }

    public LocalDate getDate() {
        // Always returns today's date, whatever date the file name carries.
        return LocalDate.now();
    }

    /**
     * Takes the last '_'-separated part of the file name.
     */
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
