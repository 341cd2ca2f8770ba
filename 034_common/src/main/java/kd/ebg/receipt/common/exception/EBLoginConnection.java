/*
 * Login connection failure that keeps its own errorCode field, hiding the base field. getErrorCode
 * is overridden to read this field. No constructor sets it, so the result is null until
 * setErrorCode is called, whatever the base field holds.
 */
package kd.ebg.receipt.common.exception;

public class EBLoginConnection extends EBBaseException {


    private String errorCode;

    public EBLoginConnection() {
    }

    public EBLoginConnection(String message) {
        super(message);
    }

    public EBLoginConnection(Throwable cause) {
        super(cause);
    }

    protected EBLoginConnection(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * Two code strings callers can pass to setErrorCode. Nothing here assigns them automatically.
     */
    public static final String LOGIN_CREATE_CONNECTION = "ProxyCreateConnectionException";
    public static final String LOGIN_COMMUNICATION = "ProxyConnectionException";


    /**
     * Reads only this class's field, never the inherited base_error.
     */
    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
