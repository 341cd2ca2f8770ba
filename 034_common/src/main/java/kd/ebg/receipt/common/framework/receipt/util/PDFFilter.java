/*
 * Accepts a file whose name contains both the account number and the transaction date as formatted
 * by LocalDateUtil.formatDate, which runs on every call.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.File;
import java.io.FileFilter;
import java.time.LocalDate;

import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class PDFFilter implements FileFilter {

    private LocalDate transDate;
    private String accNo;

    public PDFFilter(String accNo, LocalDate transDate) {
        this.accNo = accNo;
        this.transDate = transDate;
    }

    @Override
    public boolean accept(File file) {
        String transDateStr = LocalDateUtil.formatDate(transDate);
        return file.getName().contains(transDateStr) && file.getName().contains(accNo);
    }
}
