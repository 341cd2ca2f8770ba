/*
 * Plain bean for the front proxy's reply, with data, signature, errorCode and an exception flag,
 * each set individually when the reply is mapped onto it.
 */
package kd.ebg.receipt.common.framework.communication.bean;

/**
 * 前置代理的应答（与 OTRequest 对应），由 JSON 解析得到。
 */
public class OTResponse {

    private String data;
    private String signature;
    private String errorCode;
    /**
     * A primitive boolean, so a reply that omits the flag reads as false.
     */
    private boolean exception;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isException() {
        return exception;
    }

    public void setException(boolean exception) {
        this.exception = exception;
    }

}
