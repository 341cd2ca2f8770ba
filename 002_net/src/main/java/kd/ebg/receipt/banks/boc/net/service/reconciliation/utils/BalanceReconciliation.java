/*
 * Holds one balance-feedback entry as plain mutable fields; ReconciliationPacker.packB2e0360
 * copies the account number, balance, amount and reason of each entry into its own confirmdata
 * element.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.utils;

/**
 * @desc: 余额反馈
 */
public class BalanceReconciliation {
    /**
     * 是否相同 0代表相同
     */
    private boolean isSame;

    /**
     * 银行账号
     */
    private String accNo;

    /**
     * 反馈余额
     */
    private String bokbal;
    /**
     *流水号
     */
    private String vchnum;

    /**
     * 反馈不同金额
     */
    private String amount;

    /**
     * 原因
     */
    private String opreason;

    /**
     * packB2e0360 takes its own isSame argument and never reads this flag.
     */
    public boolean isSame() {
        return isSame;
    }

    public void setSame(boolean same) {
        isSame = same;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBokbal() {
        return bokbal;
    }

    public void setBokbal(String bokbal) {
        this.bokbal = bokbal;
    }

    /**
     * packB2e0360 does not read this value; it generates a fresh vchnum for every row it writes.
     */
    public String getVchnum() {
        return vchnum;
    }

    public void setVchnum(String vchnum) {
        this.vchnum = vchnum;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOpreason() {
        return opreason;
    }

    public void setOpreason(String opreason) {
        this.opreason = opreason;
    }
}
