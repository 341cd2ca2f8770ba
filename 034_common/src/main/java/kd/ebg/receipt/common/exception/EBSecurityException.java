/*
 * Security-check failure carrying only a message, passed straight to the base exception.
 */
package kd.ebg.receipt.common.exception;

/**
 * 银企安全校验异常（限流、签名、请求时效等校验不通过）
 **/
public class EBSecurityException extends EBBaseException {

    public EBSecurityException(String message) {
        super(message);
    }
}
