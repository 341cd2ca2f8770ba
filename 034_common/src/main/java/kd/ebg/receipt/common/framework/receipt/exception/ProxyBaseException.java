/*
 * A sibling of ReceiptException under EBBaseException, so a ReceiptException handler does not
 * catch it.
 */
package kd.ebg.receipt.common.framework.receipt.exception;

import kd.ebg.receipt.common.exception.EBBaseException;

/**
 * 前置代理相关处理（报文节点、签名等）异常的基类。
 */
public class ProxyBaseException extends EBBaseException {

    public ProxyBaseException(String message) {
        super(message);
    }

    public ProxyBaseException(Throwable cause) {
        super(cause);
    }
}
