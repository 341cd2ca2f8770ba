/*
 * Reads receipt details back from renamed PDF names split on '_': account at position 0, a
 * yyyy-MM-dd date at 1, receipt number at 2 and amount at 3, matching the names
 * BankReceiptDownloadImpl builds.
 */
package kd.ebg.receipt.banks.nbcb.dc.services.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class NBCBDcFileParser extends AbstractFileParser {

    public String getAccNo() {
        return getParsedString(0);
    }

    public LocalDate getDate() {
        return LocalDateUtil.parserDate(getParsedString(1), "yyyy-MM-dd");
    }


    public String getReceiptNo() {
        return getParsedString(2);
    }

    public String getAmount() {
        return getParsedString(3);
    }

    public String getFileSplit() {
        return "_";
    }

    public String getBankVersion() {
        return "NBCB_DC";
    }
}
