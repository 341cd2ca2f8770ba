/*
 * Mutable record of one statement download task for a tenant, bank version, bank login, account
 * and transaction date, with no logic of its own. Every field has a getter and a setter except
 * createtime and modifytime, which are write-only here. It carries the task's status, redo and
 * upload state, an error text, two counts and a completion time.
 */
package kd.ebg.receipt.common.model.reconciliation;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * 对账单下载任务。
 */
public class ReconciliationInfo {

    private long id;
    private String customNo;
    private String bankVersionId;
    private String bankLoginId;
    private String accNo;
    /**
     * Free error text; null until set.
     */
    private String expmsg;
    private LocalDate transDate;
    /**
     * status, redo and uploadFlag are boxed Integer and stay null when unset; auto-unboxing them
     * into int throws NullPointerException.
     */
    private Integer status;
    private Integer redo;
    private Integer uploadFlag;
    /**
     * uploadNum and reconciliationNum are primitive int counters that read as 0 when never set, so
     * zero cannot be told apart from missing.
     */
    private int uploadNum;
    private int reconciliationNum;
    /**
     * Null until set.
     */
    private LocalDateTime completeTime;
    /**
     * createtime and modifytime have setters only; no getter in this class reads them.
     */
    private LocalDateTime createtime;
    private LocalDateTime modifytime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCustomNo() {
        return customNo;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getExpmsg() {
        return expmsg;
    }

    public void setExpmsg(String expmsg) {
        this.expmsg = expmsg;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getRedo() {
        return redo;
    }

    public void setRedo(Integer redo) {
        this.redo = redo;
    }

    public Integer getUploadFlag() {
        return uploadFlag;
    }

    public void setUploadFlag(Integer uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    public int getUploadNum() {
        return uploadNum;
    }

    public void setUploadNum(int uploadNum) {
        this.uploadNum = uploadNum;
    }

    public int getReconciliationNum() {
        return reconciliationNum;
    }

    public void setReconciliationNum(int reconciliationNum) {
        this.reconciliationNum = reconciliationNum;
    }

    public LocalDateTime getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(LocalDateTime completeTime) {
        this.completeTime = completeTime;
    }

    public void setCreatetime(LocalDateTime createtime) {
        this.createtime = createtime;
    }

    public void setModifytime(LocalDateTime modifytime) {
        this.modifytime = modifytime;
    }

}
