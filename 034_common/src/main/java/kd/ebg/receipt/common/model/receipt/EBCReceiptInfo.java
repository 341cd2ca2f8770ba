/*
 * Mutable summary for one tenant, bank version and transaction date, holding a batch number, three
 * counts and a completion flag. Every field has a getter and a setter except modifytime, which can
 * only be set; there is no logic beyond field access.
 */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * 客户按日期、银行版本汇总的回单下载情况。
 */
public class EBCReceiptInfo {

    private long id;
    private String customNo;
    private String bankVersionId;
    private String batchNo;
    private LocalDate ebcTransDate;
    /**
     * The three counts are primitive int and start at 0, so an unset summary reads as zero
     * accounts, tasks and files.
     */
    private int receiptAcntNum;
    private int taskNum;
    private int fileNum;
    /**
     * Boxed Integer: null when unset, and auto-unboxing it throws NullPointerException.
     */
    private Integer compeletedFlag;
    /**
     * Write-only in this class; no getter reads it back.
     */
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

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public LocalDate getEbcTransDate() {
        return ebcTransDate;
    }

    public void setEbcTransDate(LocalDate ebcTransDate) {
        this.ebcTransDate = ebcTransDate;
    }

    public int getReceiptAcntNum() {
        return receiptAcntNum;
    }

    public void setReceiptAcntNum(int receiptAcntNum) {
        this.receiptAcntNum = receiptAcntNum;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public int getFileNum() {
        return fileNum;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public Integer getCompeletedFlag() {
        return compeletedFlag;
    }

    public void setCompeletedFlag(Integer compeletedFlag) {
        this.compeletedFlag = compeletedFlag;
    }

    public void setModifytime(LocalDateTime modifytime) {
        this.modifytime = modifytime;
    }

}
