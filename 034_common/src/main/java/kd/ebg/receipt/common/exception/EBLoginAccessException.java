/*
 * Unchecked login-access failure that mirrors all six EBBaseException constructor forms publicly.
 * The three forms taking errorCode replace the base_error default, and the rest keep it.
 * EBExceiptionUtil.loginAccessException builds it.
 */
package kd.ebg.receipt.common.exception;

/**
 * 银企登录类接入异常
**/

public class EBLoginAccessException extends EBBaseException {

    public EBLoginAccessException() {

    }

    public EBLoginAccessException(String message) {
        super(message);
    }

    public EBLoginAccessException(String errorCode, String message) {
        super(errorCode, message);
    }

    public EBLoginAccessException(Throwable cause) {
        super(cause);
    }

    public EBLoginAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public EBLoginAccessException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
