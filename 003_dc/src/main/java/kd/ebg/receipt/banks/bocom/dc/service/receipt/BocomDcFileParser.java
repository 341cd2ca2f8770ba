/*
 * Turns the positional fields parsed from a BOCOM_DC receipt file name into receipt attributes:
 * field 0 is the account, 1 the date and 4 the amount. File names are split on underscores.
 */
package kd.ebg.receipt.banks.bocom.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class BocomDcFileParser extends AbstractFileParser {

    public String getAccNo() {
        return getParsedString(0);
    }

    public LocalDate getDate() {
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    /**
     * Example: parsed fields X and Y give receipt number X@Y.
     */
    public String getReceiptNo() {
        // 第三、四个解析字段以@拼接
        StringBuilder sb = new StringBuilder();
        sb.append(getParsedString(2));
        sb.append("@");
        sb.append(getParsedString(3));
        return sb.toString();
    }

    public String getFileSplit() {
        return "_";
    }

    public String getAmount() {
        return getParsedString(4);
    }

    public String getBankVersion() {
        return "BOCOM_DC";
    }
}
