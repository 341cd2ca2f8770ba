/*
 * A plain serializable bean carrying error details in a response. It holds a message, an error
 * code, an innerException marker and message parameters, each set and read through its accessors.
 */
package kd.ebg.receipt.common.entity;

import java.io.Serializable;

/**
 * 响应中携带的异常信息（不是 Throwable），随 EBResponse 序列化为 JSON。
 * innerException 为 "preException"/"serviceException" 时决定网关的响应码。
 */
public class EBException implements Serializable {

    /**
     * Fixed so serialized instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String message;
    private String errorCode;
    private String innerException;
    /**
     * Extra values for the message. The array is stored and returned as the same reference.
     */
    private String[] params;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getInnerException() {
        return innerException;
    }

    public void setInnerException(String innerException) {
        this.innerException = innerException;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

}
