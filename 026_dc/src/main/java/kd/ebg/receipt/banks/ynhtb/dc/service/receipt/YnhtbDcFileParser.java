/*
 * Reads back the receipt names built by BankReceiptFetchListImpl. Each name is split on the
 * underscore separator, and each getter takes a fixed position. Position 1 is parsed as
 * yyyy-MM-dd, which matches how LocalDate prints inside that name. Positions 3 through 5 are
 * returned as raw strings.
 */
package kd.ebg.receipt.banks.ynhtb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.banks.ynhtb.dc.constants.YnhtbDcConstants;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class YnhtbDcFileParser extends AbstractFileParser {
    @Override
    public String getAccNo() {
        return this.getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        return LocalDateUtil.parserDate(this.getParsedString(1),"yyyy-MM-dd");
    }
    @Override
    public String getReceiptNo() {
        return this.getParsedString(2);
    }

    public String getAmount() {
        return this.getParsedString(3);
    }

    public String getCdFlag() {
        return this.getParsedString(4);
    }

    /**
     * In names built by BankReceiptFetchListImpl, position 5 holds the value of
     * DetailInfo.getReversed1.
     */
    public String getOppAccNo() {
        return this.getParsedString(5);
    }

    @Override
    public String getFileSplit() {
        return YnhtbDcConstants.RECEIPTSEPERATOR;
    }

    @Override
    public String getBankVersion() {
        return YnhtbDcConstants.VERSION_ID;
    }
}
