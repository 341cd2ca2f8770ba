/*
 * Message-only subtype; catching ReceiptException also catches it.
 */
package kd.ebg.receipt.common.framework.receipt.exception;

/**
 * 回单文件下载异常（文件不存在、重命名失败、文件未生成等）。
 */
public class ReceiptDownLoadException extends ReceiptException {

    public ReceiptDownLoadException(String message) {
        super(message);
    }
}
