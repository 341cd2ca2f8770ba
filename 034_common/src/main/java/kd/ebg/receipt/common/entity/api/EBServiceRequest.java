/*
 * Extends the base request with a business type and a millisecond request timestamp.
 */
package kd.ebg.receipt.common.entity.api;

/**
 * 银企业务服务请求，在公共字段外带业务类型和请求时间戳（毫秒）。
 */
public class EBServiceRequest extends EBBaseRequest {

    private String bizType;
    /**
     * Primitive long, so it reads 0 when never set.
     */
    private long timestamp;

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
