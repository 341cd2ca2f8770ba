/*
 * Unchecked failure type with message and cause constructors only. None of them takes a code, and
 * nothing overrides getErrorCode, so it always returns base_error.
 */
package kd.ebg.receipt.common.exception;

/**
 * 银企SSL证书异常
 **/

public class EBSSLConnection extends EBBaseException {

    public EBSSLConnection() {

    }

    public EBSSLConnection(String message) {
        super(message);
    }

    public EBSSLConnection(Throwable cause) {
        super(cause);
    }

    public EBSSLConnection(String message, Throwable cause) {
        super(message, cause);
    }
}
