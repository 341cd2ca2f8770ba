/*
 * Maps positional fields from AbstractFileParser's parsed values to a receipt's account number,
 * date, receipt number, debit/credit flag, amount and counterparty account, using this bank's
 * separator and version constants.
 */
package kd.ebg.receipt.banks.gzc.dc.services.receipt.info;

import java.time.LocalDate;

import kd.ebg.receipt.banks.gzc.dc.constants.Constants;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class GzcDcFileParser extends AbstractFileParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(GzcDcFileParser.class);
    @Override
    public String getAccNo() {
        return getParsedString(0);
    }
    @Override
    public LocalDate getDate() {
        logger.info("GzcDcFileParser-文件名：{}",fileName);
        // Field 1 is passed to LocalDateUtil.parserDate, and the file name is logged first so a
        // bad date can be traced to its file.
        return LocalDateUtil.parserDate(getParsedString(1));
    }
    @Override
    public String getReceiptNo() {
        String receiptNo = getParsedString(2);
        return receiptNo;
    }
    @Override
    public String getAmount() {
        // Amount is at position 4, after the debit/credit flag at position 3, so the getters are
        // not in field order.
        return getParsedString(4);
    }
    @Override
    public String getCdFlag() {
        return getParsedString(3);
    }
    @Override
    public String getOppAccNo() {
        return getParsedString(5);
    }
    @Override
    public String getFileSplit() {
        return Constants.RECEIPTSEPERATOR;
    }
    @Override
    public String getBankVersion() {
        return Constants.BANK_VERSION;
    }
}
