/*
 * Mutable bean carrying the context of one bank exchange: client identity, bank version and login,
 * business purpose, currency, account, customer, extension data and serial numbers. BankRequest
 * and EBBankResponse each reference one of these. Every field starts as null, and the setters
 * neither validate nor copy, so the account object is shared with whoever set it.
 */
package kd.ebg.receipt.common.framework.bank.info;

import kd.ebg.receipt.common.model.BankAcnt;

public class BankHeader {
    /**
     * 客户端名称
     */
    private String clientName;

    /**
     * 客户端版本
     */
    private String clientVersion;

    /**
     * 银行版本ID
     */
    private String bankVersionID;

    /**
     * 银行登陆ID
     */
    private String bankLoginID;

    /**
     * 交易目的
     */
    private String bizType;
    /**
     * 子交易目的
     */
    private String subBizType;

    /**
     * 币种
     */
    private String bankCurrency;

    /**
     * 帐号
     */
    private BankAcnt acnt;

    /**
     * 扩展字段
     */
    private String extData;

    /**
     * 客户号
     */
    private String customerID;

    /**
     * 业务流水号
     */
    private String bizSeqID;

    /**
     * 请求流水号
     */
    private String requestSeqID;

    /**
     * 日志用业务流水号
     */
    private String logBizSeqID;
    /**
     * 日志用请求流水号
     */
    private String logRequestSeqID;

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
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

    /**
     * bizType and subBizType are stored independently; nothing here ties a subtype to its type.
     */
    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getSubBizType() {
        return subBizType;
    }

    public void setSubBizType(String subBizType) {
        this.subBizType = subBizType;
    }

    public String getBankCurrency() {
        return bankCurrency;
    }

    public void setBankCurrency(String bankCurrency) {
        this.bankCurrency = bankCurrency;
    }

    /**
     * Returns the stored BankAcnt reference itself, so changes made through it are seen by every
     * holder of this header.
     */
    public BankAcnt getAcnt() {
        return acnt;
    }

    public void setAcnt(BankAcnt acnt) {
        this.acnt = acnt;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public String getBizSeqID() {
        return bizSeqID;
    }

    public void setBizSeqID(String bizSeqID) {
        this.bizSeqID = bizSeqID;
    }

    public String getRequestSeqID() {
        return requestSeqID;
    }

    public void setRequestSeqID(String requestSeqID) {
        this.requestSeqID = requestSeqID;
    }

    /**
     * The log serial numbers are kept apart from bizSeqID and requestSeqID; setting one pair
     * leaves the other unchanged, so both must be set if both are needed.
     */
    public String getLogBizSeqID() {
        return logBizSeqID;
    }

    public void setLogBizSeqID(String logBizSeqID) {
        this.logBizSeqID = logBizSeqID;
    }

    public String getLogRequestSeqID() {
        return logRequestSeqID;
    }

    public void setLogRequestSeqID(String logRequestSeqID) {
        this.logRequestSeqID = logRequestSeqID;
    }
}
