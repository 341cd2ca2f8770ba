/*
 * Unchecked connection failure built on EBBaseException. None of its four constructors takes a
 * code, so the code stays base_error.
 */
package kd.ebg.receipt.common.exception;

/**
 * 银企连接异常
 **/

public class EBConnection extends EBBaseException {

    public EBConnection() {

    }
    public EBConnection(String message) {
        super(message);
    }
    public EBConnection(Throwable cause) {
        super(cause);
    }
    protected EBConnection(String message, Throwable cause) {
        super(message, cause);
    }
}
