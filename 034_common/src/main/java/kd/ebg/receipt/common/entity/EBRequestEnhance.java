/*
 * Extends the base request with an EBBody and three id strings used for log and custom tracking.
 * It carries the inherited header and extData unchanged.
 */
package kd.ebg.receipt.common.entity;

public class EBRequestEnhance extends EBRequest {
    /**
     * Public as well as reachable through getBody and setBody, so a direct write and a setter call
     * change the same field.
     */
    public EBBody body;
    private String logRequestSeqId;
    private String logBizSeqId;
    private String customId;

    public EBBody getBody() {
        return body;
    }

    public void setBody(EBBody body) {
        this.body = body;
    }

    public String getLogRequestSeqId() {
        return logRequestSeqId;
    }

    public void setLogRequestSeqId(String logRequestSeqId) {
        this.logRequestSeqId = logRequestSeqId;
    }

    public String getLogBizSeqId() {
        return logBizSeqId;
    }

    public void setLogBizSeqId(String logBizSeqId) {
        this.logBizSeqId = logBizSeqId;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }
}
