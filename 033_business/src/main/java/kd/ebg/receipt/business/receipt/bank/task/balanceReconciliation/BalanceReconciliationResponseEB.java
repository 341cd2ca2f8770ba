/*
 * Reports the outcome of one balance-statement feedback: the statement number and year-month it
 * concerns, the bank's return code and message, and a status text. The success and fail factories
 * differ only in the status they pass to the shared private build, so each factory sets every
 * field in one call.
 */
package kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation;

import kd.ebg.receipt.common.framework.bank.info.EBBankResponse;

/**
 * 余额对账反馈结果：对账单、银行返回码和信息，以及反馈是否成功
 */
public class BalanceReconciliationResponseEB extends EBBankResponse {

    /**
     * getStatus returns SUCCESS or FAIL only when a factory built the object, since setStatus
     * accepts any text.
     */
    public static final String SUCCESS = "success";

    public static final String FAIL = "fail";

    private String status;

    private String reconciliationNo;

    private String reconciliationYearMonth;

    private String bankResponseCode;

    private String bankResponseMsg;

    /**
     * Sets the status to SUCCESS, and the four arguments are stored as passed, nulls included.
     */
    public static BalanceReconciliationResponseEB success(String reconciliationNo, String reconciliationYearMonth, String bankResponseCode, String bankResponseMsg) {
        return build(SUCCESS, reconciliationNo, reconciliationYearMonth, bankResponseCode, bankResponseMsg);
    }

    /**
     * Same as success but with the status FAIL, so a failed feedback still carries the statement
     * number and the bank's code and message.
     */
    public static BalanceReconciliationResponseEB fail(String reconciliationNo, String reconciliationYearMonth, String bankResponseCode, String bankResponseMsg) {
        return build(FAIL, reconciliationNo, reconciliationYearMonth, bankResponseCode, bankResponseMsg);
    }

    /**
     * Private, so the status comes only from the two factories; the setters stay public, so fields
     * can still be changed afterwards.
     */
    private static BalanceReconciliationResponseEB build(String status, String reconciliationNo, String reconciliationYearMonth, String bankResponseCode, String bankResponseMsg) {
        BalanceReconciliationResponseEB response = new BalanceReconciliationResponseEB();
        response.setStatus(status);
        response.setReconciliationNo(reconciliationNo);
        response.setReconciliationYearMonth(reconciliationYearMonth);
        response.setBankResponseCode(bankResponseCode);
        response.setBankResponseMsg(bankResponseMsg);
        return response;
    }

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
