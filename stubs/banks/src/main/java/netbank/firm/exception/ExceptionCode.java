/** Stand-in for the CIB_DC bank's file-transfer SDK (netbank.firm): the error codes of a file transfer. */
package netbank.firm.exception;

public enum ExceptionCode {
    /** connecting to the file server failed */
    B001("B001", "connect failed"),
    /** the transfer ended without the whole file */
    B214("B214", "file transfer failed"),
    /** downloading the file failed (the server refused it, or the connection broke) */
    C002("C002", "download failed"),
    /** a transfer setting is invalid */
    C004("C004", "invalid parameter");

    private final String code;
    private final String message;

    ExceptionCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
