/** Stand-in for the host platform's unchecked business exception carrying an ErrorCode. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    /**
     * The args are ignored here; the host fills them into the error code's message.
     */
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : errorCode.getMessage(), cause);
    }
}
