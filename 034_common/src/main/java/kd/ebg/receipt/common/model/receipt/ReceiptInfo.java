package kd.ebg.receipt.common.model.receipt;

/**
 * 回单信息。
 */
public class ReceiptInfo {
}
