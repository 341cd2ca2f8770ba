/*
 * Reports the outcome of a reconciliation feedback. status gives the result, reconciliationNo and
 * reconciliationYearMonth echo the statement it was for, and the bank's own code and message are
 * kept alongside for diagnosis. All fields are strings set through plain setters with no defaults,
 * so any field not filled stays null.
 */
package kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation;

import kd.ebg.receipt.common.entity.EBBody;

/**
 * 余额对账反馈响应体。
 */
public class BalanceReconciliationResponseBody extends EBBody {

    /**
     * 反馈结果：success / fail
     */
    private String status;

    /**
     * 对账单编号
     */
    private String reconciliationNo;

    /**
     * 对账年月 yyyyMM
     */
    private String reconciliationYearMonth;

    /**
     * 银行返回码
     */
    private String bankResponseCode;

    /**
     * 银行返回信息
     */
    private String bankResponseMsg;

    /**
     * status is compared as text, so readers match the exact words in the field comment; it is not
     * a boolean.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReconciliationNo() {
        return reconciliationNo;
    }

    public void setReconciliationNo(String reconciliationNo) {
        this.reconciliationNo = reconciliationNo;
    }

    public String getReconciliationYearMonth() {
        return reconciliationYearMonth;
    }

    public void setReconciliationYearMonth(String reconciliationYearMonth) {
        this.reconciliationYearMonth = reconciliationYearMonth;
    }

    public String getBankResponseCode() {
        return bankResponseCode;
    }

    public void setBankResponseCode(String bankResponseCode) {
        this.bankResponseCode = bankResponseCode;
    }

    public String getBankResponseMsg() {
        return bankResponseMsg;
    }

    public void setBankResponseMsg(String bankResponseMsg) {
        this.bankResponseMsg = bankResponseMsg;
    }
}
