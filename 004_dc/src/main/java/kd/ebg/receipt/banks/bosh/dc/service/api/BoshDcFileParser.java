package kd.ebg.receipt.banks.bosh.dc.service.api;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

/**
 * The getters read fixed positions of the parsed receipt file name, with "_" as the separator:
 * ApsNo_accNo_date_Opp_Amount_Balance_Flag. The receipt number is the ApsNo (0); the balance (5)
 * is never read, so keep each index tied to its getter if the naming changes.
 */
public class BoshDcFileParser extends AbstractFileParser {

    public BoshDcFileParser() {
    }

    public String getAccNo() {
        return this.getParsedString(1);
    }

    public LocalDate getDate() {
        return LocalDateUtil.parserDate(this.getParsedString(2), "yyyy-MM-dd");
    }

    public String getReceiptNo() {
        return this.getParsedString(0);
    }

    public String getAmount() {
        return this.getParsedString(4);
    }

    public String getCdFlag() {
        return this.getParsedString(6);
    }

    public String getOppAccNo() {
        return this.getParsedString(3);
    }

    public String getFileSplit() {
        return "_";
    }

    public String getBankVersion() {
        return "BOSH_DC";
    }

}
