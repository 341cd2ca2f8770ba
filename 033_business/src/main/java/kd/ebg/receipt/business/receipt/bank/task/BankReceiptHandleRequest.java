/*
 * Carries the identifiers that one receipt task step needs, as plain fields set one by one with no
 * checks.
 */
package kd.ebg.receipt.business.receipt.bank.task;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.bank.info.BankRequest;

/**
 * Request of one receipt task step: the task, its current status (which picks the bank step) and
 * the account, date, bank login and bank version it concerns.
 */
public class BankReceiptHandleRequest extends BankRequest {

    /**
     * Boxed Long and Integer, so taskId and taskStatus are null when unset, and unboxing them
     * without a check throws NullPointerException.
     */
    private Long taskId;

    private Integer taskStatus;

    private String accNo;

    /**
     * A LocalDate here, while ReceiptHandlerRequest holds its date as text.
     */
    private LocalDate transDate;

    /**
     * bankLoginId and bankVersionId are plain strings, and nothing here checks that they belong
     * together.
     */
    private String bankLoginId;

    private String bankVersionId;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Integer getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(Integer taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }
}
