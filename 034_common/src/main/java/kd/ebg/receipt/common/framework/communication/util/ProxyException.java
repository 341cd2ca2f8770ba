/*
 * Wraps only a cause, passed unchanged to ProxyBaseException; it adds no message.
 */
package kd.ebg.receipt.common.framework.communication.util;

import kd.ebg.receipt.common.framework.receipt.exception.ProxyBaseException;

/**
 * 前置代理签名处理异常。
 */
public class ProxyException extends ProxyBaseException {

    public ProxyException(Throwable cause) {
        super(cause);
    }
}
