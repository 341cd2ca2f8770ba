package kd.ebg.receipt.common.exception;

/**
 * 银企业务处理异常（银行报文组装、解析、通讯等服务过程中的错误）。
 * Keeps its own errorCode, which starts at the base default "base_error" and can be replaced
 * through setErrorCode.
 */
public class EBServiceException extends EBBaseException {

    /**
     * This field shadows the base code. getErrorCode returns it, and setErrorCode(null) makes
     * getErrorCode return null.
     */
    private String errorCode = ERROR_CODE;

    public EBServiceException(String message) {
        super(message);
    }

    public EBServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
