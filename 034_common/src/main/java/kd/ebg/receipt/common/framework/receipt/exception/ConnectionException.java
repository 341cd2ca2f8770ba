/*
 * Always built with a cause; a ReceiptException handler also catches it.
 */
package kd.ebg.receipt.common.framework.receipt.exception;

/**
 * 回单获取时建立连接（如 SFTP）失败的异常，调用方据此区分连接类错误。
 */
public class ConnectionException extends ReceiptException {

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
