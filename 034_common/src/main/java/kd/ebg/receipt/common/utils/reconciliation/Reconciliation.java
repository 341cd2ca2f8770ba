/*
 * Plain data holder with getters and setters only: account and customer numbers, credit and debit
 * counts with their amounts, a total, and the list of ReconciliationRecord details.
 */
package kd.ebg.receipt.common.utils.reconciliation;

import java.math.BigDecimal;
import java.util.List;

/**
 * OFD 对账单：账号、客户、借贷笔数与金额、合计及交易记录。
 */
public class Reconciliation {

    private String accNo;
    private String customNo;
    /**
     * The counts are ints and default to 0 until set.
     */
    private int creditCount;
    private int debitCount;
    /**
     * BigDecimal keeps the amounts exact; unlike the counts, these stay null until set.
     */
    private BigDecimal creditCountAmount;
    private BigDecimal debitCountAmount;
    /**
     * Set on its own; nothing here checks it against creditCount plus debitCount or against the
     * size of details.
     */
    private int total;
    /**
     * The list reference is stored and returned as given, with no copy.
     */
    private List<ReconciliationRecord> details;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getCustomNo() {
        return customNo;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }

    public int getCreditCount() {
        return creditCount;
    }

    public void setCreditCount(int creditCount) {
        this.creditCount = creditCount;
    }

    public int getDebitCount() {
        return debitCount;
    }

    public void setDebitCount(int debitCount) {
        this.debitCount = debitCount;
    }

    public BigDecimal getCreditCountAmount() {
        return creditCountAmount;
    }

    public void setCreditCountAmount(BigDecimal creditCountAmount) {
        this.creditCountAmount = creditCountAmount;
    }

    public BigDecimal getDebitCountAmount() {
        return debitCountAmount;
    }

    public void setDebitCountAmount(BigDecimal debitCountAmount) {
        this.debitCountAmount = debitCountAmount;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<ReconciliationRecord> getDetails() {
        return details;
    }

    public void setDetails(List<ReconciliationRecord> details) {
        this.details = details;
    }

}
