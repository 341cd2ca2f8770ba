/*
 * Reads receipt file names split on "_". Part 0 is the date, part 1 the account number, part 2 the
 * receipt number and part 3 the amount, all for bank version ZJRC_DC.
 */
package kd.ebg.receipt.banks.zjrc.dc.service.api;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class ZjrcDcFileParser extends AbstractFileParser {
    @Override
    public String getAccNo() {
        return getParsedString(1);
    }

    @Override
    public LocalDate getDate() {
        // Part 0 is parsed with LocalDateUtil, so the date must come first in the file name.
        return LocalDateUtil.parserDate(getParsedString(0));
    }

    @Override
    public String getReceiptNo() {
        return getParsedString(2);
    }

    @Override
    public String getFileSplit() {
        return "_";
    }

    @Override
    public String getAmount() {
        return getParsedString(3);
    }

    @Override
    public String getBankVersion() {
        return "ZJRC_DC";
    }
}
