/*
 * Holds the fields of one balance-statement feedback as text, each with a getter and a setter and
 * no checks, so formats such as yyyyMM and the Y/N status depend on the caller.
 */
package kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation;

import kd.ebg.receipt.common.framework.bank.info.BankRequest;

/**
 * 余额对账反馈请求
 */
public class BalanceReconciliationRequestEB extends BankRequest {

    /**
     * 账号
     */
    private String accNo;

    /**
     * 对账单编号（对账通知流水号）
     */
    private String reconciliationNo;

    /**
     * 对账年月 yyyyMM
     */
    private String reconciliationYearMonth;

    /**
     * 余额是否相符：Y 相符，N 不符
     */
    private String balanceStatus;

    /**
     * 账面余额
     */
    private String balance;

    /**
     * 差额
     */
    private String differenceBalance;

    /**
     * 调节原因
     */
    private String adjustCause;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getReconciliationNo() {
        return reconciliationNo;
    }

    public void setReconciliationNo(String reconciliationNo) {
        this.reconciliationNo = reconciliationNo;
    }

    /**
     * Stored as given, because the year-month text is not parsed or checked here.
     */
    public String getReconciliationYearMonth() {
        return reconciliationYearMonth;
    }

    public void setReconciliationYearMonth(String reconciliationYearMonth) {
        this.reconciliationYearMonth = reconciliationYearMonth;
    }

    /**
     * Compared as text, so a lowercase "y" or any other value is stored unchanged, since nothing
     * here normalises it.
     */
    public String getBalanceStatus() {
        return balanceStatus;
    }

    public void setBalanceStatus(String balanceStatus) {
        this.balanceStatus = balanceStatus;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * balance and differenceBalance are separate strings, and nothing here computes the difference
     * from the balance, so the caller sets both itself.
     */
    public String getDifferenceBalance() {
        return differenceBalance;
    }

    public void setDifferenceBalance(String differenceBalance) {
        this.differenceBalance = differenceBalance;
    }

    /**
     * Free text; empty or null is accepted whatever balanceStatus says.
     */
    public String getAdjustCause() {
        return adjustCause;
    }

    public void setAdjustCause(String adjustCause) {
        this.adjustCause = adjustCause;
    }
}
