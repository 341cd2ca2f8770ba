/*
 * Reads receipt details back out of the PDF file names written by the fetch-list stage. It splits
 * each name on the underscore separator and takes fields by position, and it also reports the bank
 * version ID.
 */
package kd.ebg.receipt.banks.ghb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.banks.ghb.dc.constants.GhbDcConstants;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

// File names are laid out as accNo_yyyyMMdd_hostSeqNo_amount.pdf
public class GhbDcFileParser extends AbstractFileParser {

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        // Field 1 holds the date written in yyyyMMdd form, so this parse depends on
        // LocalDateUtil.parserDate accepting that form.
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        // The receipt number is the bank's host sequence number, stored as field 2 of the name.
        return getParsedString(2);
    }

    @Override
    public String getFileSplit() {
        return GhbDcConstants.RECEIPTSEPERATOR;
    }

    @Override
    public String getAmount() {
        return getParsedString(3);
    }

    @Override
    public String getBankVersion() {
        return GhbDcConstants.VERSION_ID;
    }

}
