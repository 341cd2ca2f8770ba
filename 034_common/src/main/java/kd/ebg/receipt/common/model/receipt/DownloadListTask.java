/*
 * Mutable record of one receipt download task keyed by a long id, with a getter and setter for
 * every field and no logic of its own. It ties a tenant, bank version, bank login and account to
 * one transaction date, and carries the task's batch number, error text, defect type, state flags,
 * counts and completion time.
 */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * 回单下载任务（receipt_download_task 一行）。
 */
public class DownloadListTask {

    private long id;
    private String customNo;
    private String bankVersionId;
    private String bankLoginId;
    private String accNo;
    private String batchNo;
    /**
     * Free error text; stays null until something sets it.
     */
    private String expmsg;
    private String defectType;
    private LocalDate transDate;
    /**
     * status, redo and uploadFlag are boxed Integer, so an unset value stays null and
     * auto-unboxing it into an int throws NullPointerException; check for null before comparing.
     */
    private Integer status;
    private Integer redo;
    private Integer uploadFlag;
    /**
     * todaysFlag and detailFlag are primitive int and read as 0 when never set, so an explicit 0
     * cannot be told apart from a missing value.
     */
    private int todaysFlag;
    private int detailFlag;
    /**
     * Primitive counters that start at 0; a freshly built task reports zero transaction details
     * and zero receipts until they are set.
     */
    private int txDetailNum;
    private int receiptNum;
    /**
     * Null until the task is marked complete by whoever sets it.
     */
    private LocalDateTime completeTime;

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

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getExpmsg() {
        return expmsg;
    }

    public void setExpmsg(String expmsg) {
        this.expmsg = expmsg;
    }

    public String getDefectType() {
        return defectType;
    }

    public void setDefectType(String defectType) {
        this.defectType = defectType;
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

    public int getTodaysFlag() {
        return todaysFlag;
    }

    public void setTodaysFlag(int todaysFlag) {
        this.todaysFlag = todaysFlag;
    }

    public int getDetailFlag() {
        return detailFlag;
    }

    public void setDetailFlag(int detailFlag) {
        this.detailFlag = detailFlag;
    }

    public int getTxDetailNum() {
        return txDetailNum;
    }

    public void setTxDetailNum(int txDetailNum) {
        this.txDetailNum = txDetailNum;
    }

    public int getReceiptNum() {
        return receiptNum;
    }

    public void setReceiptNum(int receiptNum) {
        this.receiptNum = receiptNum;
    }

    public LocalDateTime getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(LocalDateTime completeTime) {
        this.completeTime = completeTime;
    }

}
