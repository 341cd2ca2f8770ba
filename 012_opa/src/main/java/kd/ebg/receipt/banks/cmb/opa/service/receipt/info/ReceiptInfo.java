/*
 * Holds one receipt entry read from the bank's receipt list reply: the file name, length and data,
 * each kept as the raw string the parser read.
 */
package kd.ebg.receipt.banks.cmb.opa.service.receipt.info;

public class ReceiptInfo {
    private String FILNAM;
    private String FILLEN;
    private String FILDAT;

    public String getFILNAM() {
        return FILNAM;
    }

    public void setFILNAM(String FILNAM) {
        this.FILNAM = FILNAM;
    }

    public String getFILLEN() {
        return FILLEN;
    }

    public void setFILLEN(String FILLEN) {
        this.FILLEN = FILLEN;
    }

    public String getFILDAT() {
        return FILDAT;
    }

    public void setFILDAT(String FILDAT) {
        this.FILDAT = FILDAT;
    }
}
