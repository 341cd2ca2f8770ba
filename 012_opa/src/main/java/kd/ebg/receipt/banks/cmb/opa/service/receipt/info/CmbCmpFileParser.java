/*
 * Maps receipt file names to account number, receipt number and date for the CMB_OPA bank version,
 * by giving the inherited parser the "_" separator and the segment positions to read.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.info;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

/**
 * 招商银行回单文件名解析，文件名各段以"_"分隔：
 * 第0段为账号，第4段为回单号，最后一段为日期
 */
public class CmbCmpFileParser extends AbstractFileParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(CmbCmpFileParser.class);

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        logger.info("CmbCmpFileParser-文件名：{}", fileName);
        // The date always comes from the last segment, however many segments the name has. The
        // file name is logged first, so a date that fails to parse can be traced back to its name.
        return LocalDateUtil.parserDate(getParsedString(this.getFileSplitLength() - 1));
    }

    @Override
    public String getReceiptNo() {
        String receiptNo = "";
        receiptNo = getParsedString(4);
        return receiptNo;
    }

    @Override
    public String getFileSplit() {
        return "_";
    }

    @Override
    public String getBankVersion() {
        return "CMB_OPA";
    }
}
