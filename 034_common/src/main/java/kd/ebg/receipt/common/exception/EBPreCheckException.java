/*
 * Unchecked pre-check failure exposing all six EBBaseException constructor forms publicly. The
 * three forms taking errorCode set it, and the rest keep base_error. It is usually built through
 * EBExceiptionUtil's preCheckException factories.
 */
package kd.ebg.receipt.common.exception;

/**
 * 银企预检异常
**/

public class EBPreCheckException extends EBBaseException {

    public EBPreCheckException() {
        super();
    }

    public EBPreCheckException(String message) {
        super(message);
    }

    public EBPreCheckException(String errorCode, String message) {
        super(errorCode, message);
    }

    public EBPreCheckException(Throwable cause) {
        super(cause);
    }

    public EBPreCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public EBPreCheckException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
