/*
 * Filters receipt files by name in two stages. First a cheap substring test on the date, the
 * account number and the type. Then it parses the account out of the file name with
 * ABCDCFileParser and requires that the configured account contains it.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

import kd.ebg.receipt.banks.abc.dc.service.receipt.ABCDCFileParser;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

public class PDFFilter implements FileFilter {
    private String transDate;
    private String accNo;
    private String type;

    public PDFFilter(String accNo, String transDate, String type) {
        this.accNo = accNo;
        this.transDate = transDate;
        this.type = type;
    }

    @Override
    public boolean accept(File file) {
        String fileName = file.getName();
        // Only the file name is lower-cased, so the type must be passed in lower case or nothing
        // will match.
        if (fileName.contains(transDate) && fileName.contains(accNo) && fileName.toLowerCase(Locale.ENGLISH).contains(type)) {
            AbstractFileParser abcdcFileParser = new ABCDCFileParser();
            abcdcFileParser.setFileName(fileName);
            String accNoStr = abcdcFileParser.getAccNo();
            // Because this is a contains test, a shorter account taken from the name, such as its
            // last digits, still matches the full configured account number.
            return accNo.contains(accNoStr);
        }
        return false;
    }
}
