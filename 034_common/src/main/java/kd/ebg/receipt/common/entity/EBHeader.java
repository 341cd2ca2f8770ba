/*
 * A serializable header bean holding the business type and subtype, operation, customer, account,
 * bank version, currency and extension data. It also carries the two log sequence IDs, request and
 * response times, and client identification. Every field is set and read through plain accessors
 * with no validation.
 */
package kd.ebg.receipt.common.entity;

import java.io.Serializable;

/**
 * 请求/响应报文头：业务类型、客户、账号、日志序号、请求与响应时间等。
 */
public class EBHeader implements Serializable {

    /**
     * Fixed so serialized headers stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String bizType;
    private String subBizType;
    private String operationName;
    private String customId;
    private String accNo;
    private String bankVersion;
    private String currency;
    /**
     * Free-form extension text. This class neither parses nor checks it.
     */
    private String extData;
    /**
     * Kept apart from logRequestSeqID so that several requests can be logged under one business
     * sequence.
     */
    private String logBizSeqID;
    private String logRequestSeqID;
    /**
     * Primitive long, so an unset time reads as 0 rather than null.
     */
    private long requestTime;
    /**
     * Also 0 until set. Nothing here checks that it is not earlier than requestTime.
     */
    private long responseTime;
    private String identificationCode;
    private String clientName;
    private String clientVersion;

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

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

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

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public String getIdentificationCode() {
        return identificationCode;
    }

    public void setIdentificationCode(String identificationCode) {
        this.identificationCode = identificationCode;
    }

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

}
