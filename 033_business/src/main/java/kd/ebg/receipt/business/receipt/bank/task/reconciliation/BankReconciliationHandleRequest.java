/*
 * Carries what one statement task step needs: identifiers as plain fields, plus the stored task
 * record and its statement rows, all set one by one without checks.
 */
package kd.ebg.receipt.business.receipt.bank.task.reconciliation;

import java.time.LocalDate;
import java.util.List;

import kd.ebg.receipt.common.framework.bank.info.BankRequest;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

/**
 * Request of one statement task step: the task and its stored statement rows, its current status
 * (which picks the bank step) and the account, date, bank login and bank version it concerns.
 */
public class BankReconciliationHandleRequest extends BankRequest {

    /**
     * An Integer, so an unset status is null, and unboxing it to int without a check throws
     * NullPointerException.
     */
    private Integer taskStatus;

    private String accNo;

    /**
     * A LocalDate here, while ReceiptHandlerRequest keeps its date as text.
     */
    private LocalDate transDate;

    private String bankLoginId;

    private String bankVersionId;

    /**
     * The task record and its detail rows are held by reference, so changes made through them
     * reach anyone else holding the same objects.
     */
    private ReconciliationInfo task;

    /**
     * Nothing here fills this list or replaces a null with an empty list.
     */
    private List<ReconciliationDetail> details;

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

    public ReconciliationInfo getTask() {
        return task;
    }

    public void setTask(ReconciliationInfo task) {
        this.task = task;
    }

    public List<ReconciliationDetail> getDetails() {
        return details;
    }

    public void setDetails(List<ReconciliationDetail> details) {
        this.details = details;
    }
}
