/*
 * Mutable bean for one log record, with one property per business and bank context key plus trace
 * ID, message and time. It holds no logic; its property names mirror the key strings in MDCUtil.
 */
package kd.ebg.receipt.common.framework.log;

/**
 * 写入 aqap_new_log 的一条日志；属性名沿用日志 MDC 键名（含下划线）。
 */
public class LogInfo {

    /**
     * Spelled exactly like the MDCUtil.BUSSINESS_TYPE key; renaming this field or its accessors
     * without changing the key breaks the name correspondence the class comment relies on.
     */
    private String bussiness_type;
    private String bizName;
    private String subBizName;
    private String account;
    /**
     * bankVersionID, bankLoginID and account equal the three MDCUtil bank keys, which clearBankMDC
     * removes together.
     */
    private String bankVersionID;
    private String bankLoginID;
    private String customerID;
    private String cloudAppName;
    /**
     * The three logger_* fields match MDCUtil's logger number keys, which initMDC copies from the
     * context only when non-empty, so their values may be absent.
     */
    private String logger_bank_no;
    private String logger_batch_no;
    private String logger_detail_no;
    /**
     * traceID is not one of the keys MDCUtil sets or clears.
     */
    private String traceID;
    private String msg;
    /**
     * A primitive, so a record whose time was never set reads 0 rather than null.
     */
    private long time;

    public String getBussiness_type() {
        return bussiness_type;
    }

    public void setBussiness_type(String bussiness_type) {
        this.bussiness_type = bussiness_type;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public void setSubBizName(String subBizName) {
        this.subBizName = subBizName;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public void setCloudAppName(String cloudAppName) {
        this.cloudAppName = cloudAppName;
    }

    public String getLogger_bank_no() {
        return logger_bank_no;
    }

    public void setLogger_bank_no(String logger_bank_no) {
        this.logger_bank_no = logger_bank_no;
    }

    public String getLogger_batch_no() {
        return logger_batch_no;
    }

    public void setLogger_batch_no(String logger_batch_no) {
        this.logger_batch_no = logger_batch_no;
    }

    public String getLogger_detail_no() {
        return logger_detail_no;
    }

    public void setLogger_detail_no(String logger_detail_no) {
        this.logger_detail_no = logger_detail_no;
    }

    public String getTraceID() {
        return traceID;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
