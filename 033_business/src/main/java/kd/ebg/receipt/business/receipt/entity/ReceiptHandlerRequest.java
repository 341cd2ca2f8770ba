/*
 * A plain holder filled field by field with no checks; TaskFactory reads type to choose the task,
 * and the task constructors receive the whole request.
 */
package kd.ebg.receipt.business.receipt.entity;

/**
 * One unit of scheduled work handed to a task: the handler type and the bank, bank login, tenant,
 * batch, date (LocalDateUtil format), task and account it concerns.
 */
public class ReceiptHandlerRequest {

    /**
     * TaskFactory matches this with Objects.equals against the HandlerType and
     * ReconciliationHandlerType names, and a value matching neither makes getTask throw.
     */
    private String type;

    private String bankVersion;

    private String bankLoginId;

    private String customId;

    private String batchSeqId;

    /**
     * Kept as text rather than a LocalDate, and nothing here parses or checks it.
     */
    private String transDate;

    /**
     * A boxed Long, so it is null until set.
     */
    private Long taskId;

    private String accNo;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }
}
