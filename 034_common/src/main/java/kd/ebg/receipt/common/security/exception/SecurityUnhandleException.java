/*
 * Unchecked exception for security work, built either with a message or by wrapping the underlying
 * cause, such as a GeneralSecurityException.
 */
package kd.ebg.receipt.common.security.exception;

import kd.ebg.receipt.common.exception.EBBaseException;

/**
 * 安全处理（证书、密钥、加解密）中无法处理的异常。
 */
public class SecurityUnhandleException extends EBBaseException {

    public SecurityUnhandleException(String message) {
        super(message);
    }

    public SecurityUnhandleException(Throwable cause) {
        super(cause);
    }
}
