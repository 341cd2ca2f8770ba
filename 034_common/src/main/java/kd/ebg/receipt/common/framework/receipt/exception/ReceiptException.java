/*
 * Parent of ConnectionException and ReceiptDownLoadException; AbstractFileParser and
 * AttachServiceUtil throw it directly for bad file names and a missing API address.
 */
package kd.ebg.receipt.common.framework.receipt.exception;

import kd.ebg.receipt.common.exception.EBBaseException;

/**
 * 回单处理异常：回单查询、下载、解析、上传过程中的错误。
 */
public class ReceiptException extends EBBaseException {

    public ReceiptException(String message) {
        super(message);
    }

    public ReceiptException(Throwable cause) {
        super(cause);
    }

    public ReceiptException(String message, Throwable cause) {
        super(message, cause);
    }
}
