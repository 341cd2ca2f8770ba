/*
 * Reads the account number, date, receipt number and credit/debit flag for bank version CITIC_DC
 * from parts 0 to 3 returned by getParsedString, with "-" given as the split string.
 */
package kd.ebg.receipt.banks.citicb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class CITICBDCFileParser extends AbstractFileParser {

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        String transNo = "";
        // Takes 14 characters: positions 8 to 21 when the part is shorter than 30, else 22 to 35;
        // a part shorter than 22, or 30 to 35 long, makes substring throw.
        if(getParsedString(2).length() < 30){
            transNo = getParsedString(2).substring(8,22);
        }else{
            transNo = getParsedString(2).substring(22,36);
        }
        return transNo;
    }

    @Override
    public String getCdFlag() {
        return getParsedString(3);
    }

    @Override
    public String getFileSplit() {
        return "-";
    }

    @Override
    public String getBankVersion() {
        return "CITIC_DC";
    }
}
