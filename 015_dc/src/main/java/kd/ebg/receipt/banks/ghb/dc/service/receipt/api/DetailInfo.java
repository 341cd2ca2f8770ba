/*
 * Holds one transaction row from the ZTSA63Q03 detail reply as five raw strings, filled by
 * ReponsePars.detailParser. Its trade date, host sequence and counterpart account fields share
 * their names with the paramMap keys that ReceiptFileDownloadImpl.pack reads.
 */
package kd.ebg.receipt.banks.ghb.dc.service.receipt.api;

/**
 * Values are kept as the exact text the bank returned, so amount and date are never parsed or
 * checked here.
 */
public class DetailInfo {
    /**
     * 借贷标志
     */
    private String DRCRFLAG;
    /**
     * 交易日期
     */
    private String TRNDT;
    /**
     * 交易流水
     */
    private String HOSTSEQNO;
    /**
     * 对方账号
     */
    private String OPPOACCTNO;
    /**
     * 交易金额
     */
    private String TRNAMT;

    public String getDRCRFLAG() {
        return DRCRFLAG;
    }

    public void setDRCRFLAG(String DRCRFLAG) {
        this.DRCRFLAG = DRCRFLAG;
    }

    public String getTRNDT() {
        return TRNDT;
    }

    public void setTRNDT(String TRNDT) {
        this.TRNDT = TRNDT;
    }

    public String getHOSTSEQNO() {
        return HOSTSEQNO;
    }

    public void setHOSTSEQNO(String HOSTSEQNO) {
        this.HOSTSEQNO = HOSTSEQNO;
    }

    public String getOPPOACCTNO() {
        return OPPOACCTNO;
    }

    public void setOPPOACCTNO(String OPPOACCTNO) {
        this.OPPOACCTNO = OPPOACCTNO;
    }

    public String getTRNAMT() {
        return TRNAMT;
    }

    public void setTRNAMT(String TRNAMT) {
        this.TRNAMT = TRNAMT;
    }
}
