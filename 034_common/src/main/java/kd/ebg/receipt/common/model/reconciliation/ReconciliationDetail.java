/*
 * Mutable record of one downloaded statement file with no logic of its own. Every field has a
 * getter and a setter except createtime and modifytime, which are write-only here. Besides tenant,
 * bank version, login, account and date it carries the file's name, link, bank-side path and
 * upload name, the statement and protocol numbers, a year-month string, two separate error texts,
 * a feedback result, and download and upload state.
 */
package kd.ebg.receipt.common.model.reconciliation;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * 对账单文件明细（对应回单的 DownloadListDetail）。
 */
public class ReconciliationDetail {

    private long id;
    /**
     * Boxed Long, so it stays null when unset, unlike the primitive id which defaults to 0.
     */
    private Long refid;
    private String customNo;
    private String bankVersionId;
    private String bankLoginId;
    private String accNo;
    /**
     * fileName, fileLink, bankFilePath and uploadFileName are independent strings; setting one
     * does not derive or update any other.
     */
    private String fileName;
    private String fileLink;
    private String bankFilePath;
    private String uploadFileName;
    private String reconciliationNo;
    private String reconciliationProtocolNo;
    /**
     * Kept as a plain String, so no format is checked here; whatever the caller sets is stored as
     * is.
     */
    private String yearMonth;
    /**
     * expmsg and uploadExpMsg are separate fields; setting one leaves the other untouched, so two
     * error texts can be held at once.
     */
    private String expmsg;
    private String uploadExpMsg;
    /**
     * Free text stored as given; null until set.
     */
    private String feedResult;
    /**
     * LocalDate with no time part, unlike the LocalDateTime stamps below.
     */
    private LocalDate transDate;
    /**
     * status and uploadFlag are boxed Integer and stay null when unset; unboxing them without a
     * null check throws NullPointerException.
     */
    private Integer status;
    private Integer uploadFlag;
    /**
     * Primitive int, so it starts at 0 and cannot be null, unlike status and uploadFlag.
     */
    private int uploadRedo;
    /**
     * Null until set.
     */
    private LocalDateTime completeTime;
    /**
     * createtime and modifytime have setters only; nothing in this class reads them back.
     */
    private LocalDateTime createtime;
    private LocalDateTime modifytime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getRefid() {
        return refid;
    }

    public void setRefid(Long refid) {
        this.refid = refid;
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLink() {
        return fileLink;
    }

    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }

    public String getBankFilePath() {
        return bankFilePath;
    }

    public void setBankFilePath(String bankFilePath) {
        this.bankFilePath = bankFilePath;
    }

    public String getUploadFileName() {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }

    public String getReconciliationNo() {
        return reconciliationNo;
    }

    public void setReconciliationNo(String reconciliationNo) {
        this.reconciliationNo = reconciliationNo;
    }

    public String getReconciliationProtocolNo() {
        return reconciliationProtocolNo;
    }

    public void setReconciliationProtocolNo(String reconciliationProtocolNo) {
        this.reconciliationProtocolNo = reconciliationProtocolNo;
    }

    public String getYearMonth() {
        return yearMonth;
    }

    public void setYearMonth(String yearMonth) {
        this.yearMonth = yearMonth;
    }

    public String getExpmsg() {
        return expmsg;
    }

    public void setExpmsg(String expmsg) {
        this.expmsg = expmsg;
    }

    public String getUploadExpMsg() {
        return uploadExpMsg;
    }

    public void setUploadExpMsg(String uploadExpMsg) {
        this.uploadExpMsg = uploadExpMsg;
    }

    public String getFeedResult() {
        return feedResult;
    }

    public void setFeedResult(String feedResult) {
        this.feedResult = feedResult;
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

    public Integer getUploadFlag() {
        return uploadFlag;
    }

    public void setUploadFlag(Integer uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    public int getUploadRedo() {
        return uploadRedo;
    }

    public void setUploadRedo(int uploadRedo) {
        this.uploadRedo = uploadRedo;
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
