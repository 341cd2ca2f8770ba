/*
 * Parses receipt file names split on an underscore into account, date and receipt number, in that
 * order. The names built by the download handler follow this same account_date_serial layout.
 */
package kd.ebg.receipt.banks.cabc.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.banks.cabc.dc.constants.CabcDcConstants;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

/**
 * 文件命名
 * 帐号_日期_流水号
 */

public class CabcDcDcFileParser extends AbstractFileParser {

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        // The second segment is turned into a LocalDate by LocalDateUtil, so it must be in a form
        // that utility accepts.
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        return getParsedString(2);
    }

    @Override
    public String getFileSplit() {
        return CabcDcConstants.RECEIPTSEPERATOR;
    }

    @Override
    public String getBankVersion() {
        return CabcDcConstants.VERSION_ID;
    }


}
