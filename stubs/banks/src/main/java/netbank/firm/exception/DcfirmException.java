/** Stand-in for the CIB_DC bank's file-transfer SDK (netbank.firm): the exception of a failed file transfer. */
package netbank.firm.exception;

public class DcfirmException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    public DcfirmException(String code, String message) {
        super("[" + code + "]" + message);
        this.code = code;
    }

    public DcfirmException(ExceptionCode code, Throwable cause) {
        super("[" + code.getCode() + "]" + code.getMessage() + (cause == null ? "" : ": " + cause.getMessage()), cause);
        this.code = code.getCode();
    }

    public String getCode() {
        return code;
    }
}
