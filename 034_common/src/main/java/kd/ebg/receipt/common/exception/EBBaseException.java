/*
 * Unchecked root of the receipt exception types, pairing the usual message and cause with an error
 * code string. The code starts as ERROR_CODE, and only the constructors that take an errorCode
 * replace it. There is no setter here, and EBLoginConnection hides this field with one of its own.
 */
package kd.ebg.receipt.common.exception;

public class EBBaseException extends RuntimeException{

    public final static String ERROR_CODE="base_error";

    /**
     * Passing null as errorCode to a code-taking constructor stores null here, not the default.
     */
    private String errorCode=ERROR_CODE;
    public EBBaseException() {
        super();
    }

    public EBBaseException(String message) {
        super(message);
    }

    public EBBaseException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public EBBaseException(Throwable cause) {
        super(cause);
    }

    protected EBBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    protected EBBaseException(String errorCode, String message, Throwable cause){
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode(){
        return this.errorCode;
    }

}
