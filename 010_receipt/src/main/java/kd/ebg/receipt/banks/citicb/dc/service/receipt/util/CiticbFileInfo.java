/*
 * Mutable holder pairing a receipt file's name with its receipt number and credit/debit flag.
 */
package kd.ebg.receipt.banks.citicb.dc.service.receipt.util;

public class CiticbFileInfo {
    /**
     * Name of the file that holds this receipt.
     */
    private String fileName;
    /**
     * Receipt number tied to that file.
     */
    private String receiptNo;
    // 收付标识
    private String creditDebitFlag;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getCreditDebitFlag() {
        return creditDebitFlag;
    }

    public void setCreditDebitFlag(String creditDebitFlag) {
        this.creditDebitFlag = creditDebitFlag;
    }
}
