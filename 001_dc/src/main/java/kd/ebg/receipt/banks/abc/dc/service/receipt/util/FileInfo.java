/*
 * Mutable holder for seven text fields, each with a plain getter and setter and no validation,
 * trimming or conversion.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt.util;

public class FileInfo {
    private String prov;
    private String cur;
    private String trJrn;
    /**
     * The opp-prefixed fields mirror prov, the account number and cur for the other party. trJrn
     * has no opp counterpart.
     */
    private String oppProv;
    private String oppAccNo;
    private String oppCur;
    /**
     * The amount is kept as text in whatever form it was set, so any numeric parsing or formatting
     * falls to the caller.
     */
    private String amt;

    public String getProv() {
        return prov;
    }

    public void setProv(String prov) {
        this.prov = prov;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    public String getTrJrn() {
        return trJrn;
    }

    public void setTrJrn(String trJrn) {
        this.trJrn = trJrn;
    }

    public String getOppProv() {
        return oppProv;
    }

    public void setOppProv(String oppProv) {
        this.oppProv = oppProv;
    }

    public String getOppAccNo() {
        return oppAccNo;
    }

    public void setOppAccNo(String oppAccNo) {
        this.oppAccNo = oppAccNo;
    }

    public String getOppCur() {
        return oppCur;
    }

    public void setOppCur(String oppCur) {
        this.oppCur = oppCur;
    }

    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }
}
